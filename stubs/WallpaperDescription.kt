// Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which the pinned SDK 35 host
// lacks: Robolectric's ShadowWallpaperManager names it in its method signatures, so it must load.
package android.app.wallpaper

/**
 * Empty body; the platform class has members.
 */
class WallpaperDescription
