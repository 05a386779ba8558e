/*
 * Adds no behaviour to Gallery; the context-and-attributes constructor is the one that layout
 * inflation calls.
 */
package com.selsara.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal thumbnail strip of the image screens.
 */
@SuppressWarnings("deprecation")
public class HGallery extends Gallery {
    public HGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
