package com.normemex.foodstafuj

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.common.data.Preferences
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.PlayStoreStandIn

/**
 * NATIVE graphics mode decodes real pixels. The getPixel and sameAs comparisons depend on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The order matches adapter positions, so tap(n) selects pic_(n+1), as in the download and
     * share file names.
     */
    private val pictures = listOf(R.drawable.pic_1, R.drawable.pic_2, R.drawable.pic_3, R.drawable.pic_4, R.drawable.pic_5, R.drawable.pic_6)
    /**
     * The assertions compare for equality, so the activity must set exactly these flags, with none
     * extra and none missing.
     */
    private val immersive = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun MainActivity.menu() = listOf(R.id.backgroundMenuImage, R.id.downloadButton, R.id.shareButton, R.id.setWallpaperButton)
        .map { findViewById<View>(it).visibility }.distinct().single()
    private fun MainActivity.tap(position: Int): Boolean {
        // Scrolling and idling the looper lay out the row first. Otherwise
        // findViewHolderForAdapterPosition gives null, and !! throws.
        list().scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
    private fun MainActivity.click(button: Int) = findViewById<View>(button).performClick()
    private fun bytes(picture: Int) = app.resources.openRawResource(picture).use { it.readBytes() }
    private fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }

    @Test
    fun launchShowsTheSixPicturesFullScreenWithTheMenuHidden() {
        val activity = start().get()
        val list = activity.list()
        val adapter = list.adapter as ImageAdapter
        // A fresh holder is bound per picture because only the first rows are laid out. Each
        // holder's top-left pixel is compared with the decoded resource.
        val shown = pictures.indices.map { i ->
            val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }
            (holder.imageView.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        }
        assertEquals(pictures.map { BitmapFactory.decodeResource(app.resources, it).getPixel(0, 0) }, shown)
        assertEquals(RecyclerView.VERTICAL, (list.layoutManager as LinearLayoutManager).orientation)
        assertTrue(list.childCount > 0)
        assertEquals(View.INVISIBLE, activity.menu())
        assertEquals(immersive, activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun tapTogglesTheMenuAndScrollingHidesIt() {
        val activity = start().get()
        activity.tap(0)
        assertEquals(View.VISIBLE, activity.menu())
        // A tap on a different picture still toggles the menu, so the position does not matter.
        activity.tap(1)
        assertEquals(View.INVISIBLE, activity.menu())
        activity.tap(0)
        // Scrolling hides a shown menu without a tap.
        activity.list().scrollBy(0, 100)
        assertEquals(View.INVISIBLE, activity.menu())
    }

    @Test
    fun downloadAsksForPermissionFirstThenCopiesThePictureAndConfirms() {
        val activity = start().get()
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pic_3.jpg")
        activity.tap(2)
        activity.click(R.id.downloadButton)
        // The first click only requests the permission: nothing is written and no dialog appears.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(file.exists())
        assertNull(dialogTitle())

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.downloadButton)
        // The file holds the raw resource bytes unchanged, not a re-encoded bitmap.
        assertArrayEquals(bytes(R.drawable.pic_3), file.readBytes())
        assertEquals("Картинка загружена", dialogTitle())
    }

    @Test
    fun shareOffersTheSavedPictureThroughTheFileProvider() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Permission is granted before start, so share saves at once instead of asking.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = start().get()
        activity.tap(3)
        activity.click(R.id.shareButton)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs API 33 or later.
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, inner.action)
        val uri = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.normemex.foodstafuj.provider", uri.authority)
        assertEquals("pic_4.jpg", uri.lastPathSegment)
        assertEquals("image/jpeg", inner.type)
        assertTrue(inner.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver proves the provider URI opens the saved copy.
        assertArrayEquals(bytes(R.drawable.pic_4), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Sharing shows no confirmation dialog, unlike download and set-wallpaper.
        assertNull(dialogTitle())
    }

    @Test
    fun setWallpaperPutsTheCurrentPictureOnTheWallpaperManager() {
        val activity = start().get()
        activity.tap(4)
        activity.click(R.id.setWallpaperButton)
        // FLAG_SYSTEM is the home-screen wallpaper.
        val wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertTrue(BitmapFactory.decodeResource(app.resources, R.drawable.pic_5).sameAs(wallpaper))
        assertEquals("Обои установлено", dialogTitle())
    }

    @Test
    fun immersiveFlagsComeBackWhenTheBarsShowAndOnFocus() {
        val controller = start()
        val decor = controller.get().window.decorView
        decor.systemUiVisibility = 0
        // A visibility change to 0 mimics the bars being shown. The listener must restore every
        // flag.
        decor.dispatchSystemUiVisibilityChanged(0)
        assertEquals(immersive, decor.systemUiVisibility)
        decor.systemUiVisibility = 0
        // Losing focus must not reapply the flags. Only regaining focus does.
        controller.windowFocusChanged(false)
        assertEquals(0, decor.systemUiVisibility)
        controller.windowFocusChanged(true)
        assertEquals(immersive, decor.systemUiVisibility)
    }

    @Test
    fun startRecordsTheInstallReferrerFromThePlayStore() {
        PlayStoreStandIn.register(app, "utm_source=ads&x=1")
        start()
        // The referrer answer arrives through a service binding, so the looper must run before
        // Preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        val preferences = Preferences(app)
        assertEquals("ads", preferences.utmSource)
        assertEquals("utm_source=ads&x=1", preferences.installReferrer)
    }

    @Test
    fun startWithoutAPlayStoreRecordsNoReferrer() {
        // Without register no Play Store package exists, so both values must stay null.
        start()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Preferences(app).utmSource)
        assertNull(Preferences(app).installReferrer)
    }
}
