/*
 * Stand-in for the phone's wallpaper service in one respect Robolectric lacks: getDrawable()
 * returns the home screen bitmap set with setBitmap, as a phone's WallpaperManager does.
 */
package phone;

import android.app.WallpaperManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerDrawable extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
