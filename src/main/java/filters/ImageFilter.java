/*
 * apply copies the pixels out row by row with stride width, lets filter change them in place, and
 * writes them back, so the bitmap must be mutable.
 */
package filters;

import android.graphics.Bitmap;

/**
 * A picture filter that works on the ARGB pixels of a bitmap.
 */
public abstract class ImageFilter {

    /**
     * Filters a mutable bitmap in place.
     */
    public void apply(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        filter(pixels, w, h);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    protected abstract void filter(int[] pixels, int width, int height);

    /**
     * Clamps first, then rounds to the nearest value: -3 gives 0, 254.6 gives 255 and 300 gives
     * 255.
     */
    static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }
}
