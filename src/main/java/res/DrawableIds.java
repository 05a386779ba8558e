package res;

import com.selsara.CozyMagPlus.R;

/**
 * Drawables, under the names the code reads them by.
 */
public final class DrawableIds {
    public static final int captured_magnifier_mode_off = R.drawable.captured_magnifier_mode_off;
    public static final int captured_black_white_mode_off = R.drawable.captured_black_white_mode_off;
    public static final int captured_reverse_mode_off = R.drawable.captured_reverse_mode_off;
    public static final int captured_night_view_off = R.drawable.captured_night_view_off;
    public static final int captured_color_inversion = R.drawable.captured_color_inversion;
    public static final int captured_dichromacy_off = R.drawable.captured_dichromacy_off;
    public static final int captured_enhanced_colorvision_off = R.drawable.captured_enhanced_colorvision_off;
    public static final int captured_normal_colorvision_off = R.drawable.captured_normal_colorvision_off;
    public static final int my_rounded_button = R.drawable.my_rounded_button;
    public static final int seekThumbNormal = R.drawable.seek_thumb_normal;
    public static final int seekThumbHighlighted = R.drawable.seek_thumb_highlighted;
    public static final int filterModeIcon = R.drawable.filter_mode_icon;
    public static final int sharpenOnIcon = R.drawable.sharpen_on_icon;
    public static final int sharpenOffIcon = R.drawable.sharpen_off_icon;
    public static final int emptyGalleryIcon = R.drawable.empty_gallery_icon;
    public static final int deleteIcon = R.drawable.delete_icon;
    public static final int gifOverlay = R.drawable.gif_overlay;
    public static final int lightOnIcon = R.drawable.light_on_icon;
    public static final int lightOffIcon = R.drawable.light_off_icon;
}
