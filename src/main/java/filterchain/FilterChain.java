/*
 * Holds one ImageFilter and one source bitmap, which can be set in either order. getFilteredBitmap
 * needs an image: it copies it to a mutable ARGB_8888 bitmap, lets ImageFilter.apply change the
 * copy in place, and returns it. release clears both references.
 */
package filterchain;

import android.content.Context;
import android.graphics.Bitmap;

import filters.ImageFilter;

/**
 * Runs one picture filter on a copy of an image, on the CPU.
 */
public class FilterChain {
    private ImageFilter filter;
    private Bitmap image;

    public FilterChain(Context context) {
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * A new bitmap; the input is left as it is. With no filter set, an unchanged copy.
     */
    public Bitmap getFilteredBitmap() {
        Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
        if (filter != null)
            filter.apply(out);
        return out;
    }

    public void release() {
        filter = null;
        image = null;
    }
}
