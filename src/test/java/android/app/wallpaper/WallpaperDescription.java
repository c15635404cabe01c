// Test-side only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its fields and
// methods, so WallpaperManager cannot load on SDK 35 without it. Nothing on the SDK 35 path uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
