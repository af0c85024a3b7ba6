/*
 * Shows six bundled drawables in a full-screen vertical list. Tapping an item records its index
 * and toggles an overlay with download, share and wallpaper buttons, and any scroll hides that
 * overlay. The buttons act on the last tapped item: download copies the resource into the public
 * Downloads directory, share makes the same copy silently and then offers it through a content
 * URI, and wallpaper decodes and sets the resource. onCreate must fill the dataset before building
 * the adapter, and the immersive flags are set again when the system clears them or focus returns.
 */
package com.normemex.foodstafuj

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.common.ui.BaseActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class MainActivity : BaseActivity() {
    /**
     * Filled by loadImages; it is lateinit, so reading it before that call throws.
     */
    private lateinit var dataset: Array<ImageItem>
    /**
     * Starts at 0 and keeps the last tapped index after the overlay hides.
     */
    private var currentIndex: Int = 0
    /**
     * Every change must be followed by updateButtonVisibility for the views to follow.
     */
    private var menuVisible: Boolean = false

    /**
     * Installs a new LinearLayoutManager but keeps the scroll place: the first visible position is
     * read from the old manager if there is one, otherwise it stays 0 and the list starts at the
     * top.
     */
    private fun setupRecyclerView() {
        var firstVisiblePosition = 0
        // lets remember the visible position for restoring
        if (findViewById<RecyclerView>(R.id.recyclerView).layoutManager != null) {
            firstVisiblePosition =
                (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
                    .findFirstVisibleItemPosition()
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // use a linear layout manager
            layoutManager = LinearLayoutManager(context)

            // A new manager starts at position 0, so this restores the remembered place; if item 3
            // was first visible, the list reopens at item 3.
            scrollToPosition(firstVisiblePosition)
        }
    }

    /**
     * Create imageItems and add them to the dataset array.
     */
    private fun loadImages() {
        dataset = arrayOf(
            ImageItem(R.drawable.pic_1),
            ImageItem(R.drawable.pic_2),
            ImageItem(R.drawable.pic_3),
            ImageItem(R.drawable.pic_4),
            ImageItem(R.drawable.pic_5),
            ImageItem(R.drawable.pic_6))

    }

    /**
     * Returns true when writing to shared storage is allowed now. On API 23 and up without the
     * grant, it starts the system request and returns false at once without waiting, so the
     * caller's action is skipped and must be repeated after the user allows it.
     */
    private fun ensureStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Only ask for these permissions on runtime when running Android 6.0 or higher
            when (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PackageManager.PERMISSION_GRANTED ->
                    return true

                else -> ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            }
            return false
        } else
        {
            return true
        }
    }

    /**
     * Set only by hideSystemUi; while it is 0, onWindowFocusChanged does nothing.
     */
    private var sdkVersion: Int = 0
    private fun hideSystemUi() {
        sdkVersion = Build.VERSION.SDK_INT
        //hide android device navigation bar && notification bar
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            // Set the IMMERSIVE flag.
            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            val decorView = window.decorView
            // Hides the status and navigation bars and lays content out as if they were absent, so
            // nothing resizes when they briefly reappear.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            // When the system clears the full-screen flag, such as after the user swipes the bars
            // in, the same flags are applied again.
            window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's space, so toggling it does not move other
     * views.
     */
    private fun updateButtonVisibility() {
        if (menuVisible) {
            findViewById<ImageView>(R.id.backgroundMenuImage).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.downloadButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.shareButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.setWallpaperButton).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.backgroundMenuImage).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.downloadButton).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.shareButton).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.setWallpaperButton).visibility = View.INVISIBLE
        }
    }

    /**
     * Copies the image without a dialog, then rebuilds the Downloads path from the returned bare
     * name; if permission is missing or the copy fails, no chooser appears.
     */
    private fun shareImage(image: ImageItem) {
        saveImage(image, false){fileName ->
            val intentBuilder = ShareCompat.IntentBuilder.from(this)
            intentBuilder.setChooserTitle(resources.getString(R.string.app_name))

            val myIntent = intentBuilder.intent

            val imgFile = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                fileName
            )
            // A FileProvider with this authority, the package name plus .provider, and a path
            // covering Downloads must be declared, or this throws IllegalArgumentException.
            val imgUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", imgFile)
            myIntent.putExtra(Intent.EXTRA_STREAM, imgUri)
            myIntent.type = "image/jpeg"
            // Lets the app chosen in the chooser read the content URI without its own storage
            // permission.
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(myIntent, "Share"))
        }
    }

    private fun setWallpaper(image: ImageItem) {
        // Decodes the full bitmap on the main thread; the dialog appears only after setBitmap
        // returns.
        val bm = BitmapFactory.decodeResource(resources, image.drawableRes)
        val wpm = WallpaperManager.getInstance(this)
        wpm.setBitmap(bm)

        val myAlertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        myAlertDialog.setTitle("Обои установлено")
        myAlertDialog.setPositiveButton("ок", null)
        myAlertDialog.create().show()
    }

    /**
     * onSaved receives only the bare file name, not a path. When permission is not granted or the
     * copy fails, neither the dialog nor the callback runs.
     */
    private fun saveImage(image: ImageItem, showMsg: Boolean = true, onSaved: ((String) -> Unit)? = null) {
        if (ensureStoragePermission()) {
            val filename = try {
                // Any IOException from opening, reading or writing ends the method silently.
                copyResourceToFile(resources, image.drawableRes, Environment.DIRECTORY_DOWNLOADS)
            } catch (e: IOException) {
                return
            }
            if (showMsg) {
                val myAlertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                myAlertDialog.setTitle("Картинка загружена")
                myAlertDialog.setPositiveButton("ок", null)
                myAlertDialog.create().show()
            }

            if (onSaved != null) {
                // Runs right after the dialog is shown, not after it is dismissed, because show
                // does not block.
                onSaved.invoke(filename)
            }
        }
    }

    /** Called when the activity is first created. */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below can find their views.
        setContentView(R.layout.recycler_view_frag)
        hideSystemUi()

        // Must precede the adapter creation, which reads dataset.
        loadImages()
        // menuVisible starts false, so the overlay is hidden from the start.
        updateButtonVisibility()

        setupRecyclerView()

        // Each tap stores the position and flips the overlay: tapping item 2 while hidden shows it
        // for item 2, then tapping item 4 hides it while currentIndex becomes 4.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = ImageAdapter(dataset) { i: Int ->
            currentIndex = i
            menuVisible = !menuVisible
            updateButtonVisibility()
        }

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The check skips view updates while the overlay is already hidden.
                if (menuVisible) {
                    menuVisible = false
                    updateButtonVisibility()
                }
            }
        })

        findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
            shareImage(dataset[currentIndex])
        }
        findViewById<ImageButton>(R.id.downloadButton).setOnClickListener {
            saveImage(dataset[currentIndex])
        }
        findViewById<ImageButton>(R.id.setWallpaperButton).setOnClickListener {
            setWallpaper(dataset[currentIndex])
        }
    }

    /**
     * make the activity fullscreen again when it regains focus
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Restores the same flags as hideSystemUi when focus returns, for example after a dialog
        // or the share chooser closes.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            val decorView = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    companion object ImageSaver {
        /**
         * Copies a resource's bytes into a public external directory under the resource's own file
         * name and returns that name. The resolved TypedValue holds the resource path, and a value
         * such as a/b/pic_1.jpg split on / keeps pic_1.jpg.
         */
        private fun copyResourceToFile(resources: Resources, rawId: Int, location: String): String {
            val rawFile = TypedValue()

            resources.getValue(rawId, rawFile, true)
            val fileNameSegments = rawFile.string.toString().split("/")
            val fileName = fileNameSegments[fileNameSegments.size - 1]

            // Target file in the public directory
            val myFile = File(Environment.getExternalStoragePublicDirectory(location), fileName)

            // Copy
            val out = FileOutputStream(myFile)
            val inputStream = resources.openRawResource(rawId)

            // Copies in 512-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            val buf = ByteArray(512)
            var len: Int = inputStream.read(buf)
            try {
                while (len > 0) {
                    out.write(buf, 0, len)
                    len = inputStream.read(buf)
                }
            } finally {
                inputStream.close()
                out.close()
            }

            return fileName
        }
    }
}
