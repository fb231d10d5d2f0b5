/*
 * Stand-in for the platform class android.app.wallpaper.WallpaperDescription: Robolectric 4.18.1's
 * wallpaper shadow names it, and the SDK 35 android-all jar lacks it. Empty on purpose.
 */
package android.app.wallpaper;

/**
 * Empty, unlike the platform class.
 */
public final class WallpaperDescription {
}
