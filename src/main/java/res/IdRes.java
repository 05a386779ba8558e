package res;

import com.selsara.CozyMagPlus.R;

/**
 * View ids, under the names the code reads them by.
 */
public final class IdRes {
    public static final int splashRoot = R.id.splashRoot;
    public static final int popupTextView = R.id.popupTextView;
    public static final int popup_imageview = R.id.popup_imageview;
    public static final int popup_prev_button = R.id.popup_prev_button;
    public static final int popup_next_button = R.id.popup_next_button;
    public static final int mode_close = R.id.mode_close;
    public static final int mode_magnifier = R.id.mode_magnifier;
    public static final int mode_bw = R.id.mode_bw;
    public static final int mode_reverse = R.id.mode_reverse;
    public static final int mode_night = R.id.mode_night;
    public static final int mode_color_inversion = R.id.mode_color_inversion;
    public static final int mode_dichromacy_p = R.id.mode_dichromacy_p;
    public static final int mode_dichromacy_d = R.id.mode_dichromacy_d;
    public static final int mode_dichromacy_t = R.id.mode_dichromacy_t;
    public static final int mode_magnifier_text = R.id.mode_magnifier_text;
    public static final int mode_bw_text = R.id.mode_bw_text;
    public static final int mode_reverse_text = R.id.mode_reverse_text;
    public static final int mode_night_text = R.id.mode_night_text;
    public static final int mode_color_inversion_text = R.id.mode_color_inversion_text;
    public static final int mode_dichromacy_p_text = R.id.mode_dichromacy_p_text;
    public static final int mode_dichromacy_d_text = R.id.mode_dichromacy_d_text;
    public static final int mode_dichromacy_t_text = R.id.mode_dichromacy_t_text;
    public static final int toolsContainer = R.id.toolsContainer;
    public static final int topPanel = R.id.topPanel;
    public static final int bottomPanel = R.id.bottomPanel;
    public static final int previewView = R.id.previewView;
    public static final int gallery = R.id.gallery;
    public static final int emptyGalleryImage = R.id.emptyGalleryImage;
    public static final int closeButton = R.id.closeButton;
    public static final int detailsButton = R.id.detailsButton;
    public static final int shareButton = R.id.shareButton;
    public static final int orientationButton = R.id.orientationButton;
    public static final int exportButton = R.id.exportButton;
    public static final int rotateButton = R.id.rotateButton;
    public static final int filterButton = R.id.filterButton;
    public static final int brightnessBar = R.id.brightnessBar;
    public static final int contrastBar = R.id.contrastBar;
    public static final int sharpnessBar = R.id.sharpnessBar;
    public static final int messageView = R.id.messageView;
    public static final int magRoot = R.id.magRoot;
    public static final int modeButton = R.id.modeButton;
    public static final int lightButton = R.id.lightButton;
    public static final int captureButton = R.id.captureButton;
    public static final int galleryButton = R.id.galleryButton;
    public static final int zoomBar = R.id.zoomBar;
    public static final int magMessage = R.id.magMessage;
}
