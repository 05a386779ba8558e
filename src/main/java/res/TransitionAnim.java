package res;

import com.selsara.CozyMagPlus.R;

/**
 * Screen transitions, under the names the code reads them by.
 */
public final class TransitionAnim {
    public static final int enterAnim = R.anim.activity_open_enter;
    public static final int exitAnim = R.anim.activity_close_exit;
}
