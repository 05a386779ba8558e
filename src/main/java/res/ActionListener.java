/*
 * Carries the chosen mode index back to the caller.
 */
package res;

/**
 * Receives the mode chosen in the mode menu (MagnifierHelper.showModeMenu).
 */
public interface ActionListener {
    void onAction(int mode);
}
