package res;

import com.selsara.CozyMagPlus.R;

/**
 * Strings, under the names the code reads them by.
 */
public final class StringIds {
    public static final int about_title = R.string.about_title;
    public static final int mode_magnifier = R.string.mode_magnifier;
    public static final int mode_bw = R.string.mode_bw;
    public static final int mode_reverse = R.string.mode_reverse;
    public static final int mode_night = R.string.mode_night;
    public static final int mode_color_inversion = R.string.mode_color_inversion;
    public static final int mode_dichromacy_p = R.string.mode_dichromacy_p;
    public static final int mode_dichromacy_d = R.string.mode_dichromacy_d;
    public static final int mode_dichromacy_t = R.string.mode_dichromacy_t;
    public static final int shaking_info = R.string.shaking_info;
    public static final int photo_action_share_failed = R.string.photo_action_share_failed;
    public static final int galleryEmpty = R.string.galleryEmpty;
    public static final int noFileSelected = R.string.noFileSelected;
    public static final int deleteConfirm = R.string.deleteConfirm;
    public static final int imageSaved = R.string.imageSaved;
    public static final int saveFailed = R.string.saveFailed;
    public static final int sharpenOn = R.string.sharpenOn;
    public static final int cameraFailed = R.string.cameraFailed;
}
