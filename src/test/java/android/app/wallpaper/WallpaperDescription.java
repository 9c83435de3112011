package android.app.wallpaper;

/**
 * Part of the host: Robolectric 4.18.1's WallpaperManager shadow names this class of Android 16,
 * which the SDK 35 jar lacks; without it WallpaperManager can't load.
 */
public final class WallpaperDescription {
}
