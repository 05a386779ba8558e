/*
 * With no offset, level 2 maps 100 to 72 and 200 to 255 (clamped).
 */
package filters;

/** Scales contrast about mid-grey by level (0.3..4, 1 neutral). */
public class ContrastFilter extends ColorMatrixFilter {
    public void setLevel(float level) {
        setLinear(0, level);
    }
}
