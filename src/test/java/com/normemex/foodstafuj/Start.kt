package com.normemex.foodstafuj

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import app.core.common.data.Preferences
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import stubs.PlayStoreStandIn

/**
 * The app's start under Robolectric: `mvn test -Dtest=Start [-Dreferrer=...]`. It opens the launcher
 * activity as a device's launcher finds it, writes the screen to target/screen.png and prints what
 * Preferences hold. With a referrer, the Play Store stand-in answers with it; without, there is no Play Store.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("referrer")?.let { PlayStoreStandIn.register(app, it) }
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The launcher activity comes from the manifest, not a fixed class. The !! throws if no
        // activity is declared as the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs the activity through to visible, so the decor view has a size. createBitmap
        // throws on a zero width or height.
        val decor = Robolectric.buildActivity(launcher, launch).setup().get().window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        // The relative path resolves against the working directory, which under Maven is the
        // module root.
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val preferences = Preferences(app)
        println("utmSource=${preferences.utmSource} installReferrer=${preferences.installReferrer}")
    }
}
