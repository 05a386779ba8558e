/*
 * Each channel becomes 255 minus itself, with weight 0 for the other channels.
 */
package filters;

/** Mode 4: colour inversion. */
public class ColorInversionFilter extends ColorMatrixFilter {
    public ColorInversionFilter() {
        matrix = new float[]{-1, 0, 0, 255, 0, -1, 0, 255, 0, 0, -1, 255};
    }
}
