/*
 * Writes the luminance, with gain 1 and no offset, into all three channels.
 */
package filters;

/** Mode 1: black and white. */
public class BlackWhiteFilter extends ColorMatrixFilter {
    public BlackWhiteFilter() {
        matrix = grayRows(1, 0);
    }
}
