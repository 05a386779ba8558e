package res;

import com.selsara.CozyMagPlus.R;

/**
 * Layouts, under the names the code reads them by.
 */
public final class LayoutRes {
    public static final int splashLayout = R.layout.splash;
    public static final int selection_magnifier_layout = R.layout.selection_magnifier_layout;
    public static final int selection_magnifier_layout_landscape = R.layout.selection_magnifier_layout_landscape;
    public static final int filterOverlay = R.layout.filter_overlay;
    public static final int imageViewer = R.layout.image_viewer;
    public static final int magnifier = R.layout.magnifier;
}
