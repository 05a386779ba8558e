/*
 * Every channel becomes 255 minus the luminance: white gives 0, black gives 255.
 */
package filters;

/** Mode 2: reverse, white on black: inverted black and white. */
public class ReverseFilter extends ColorMatrixFilter {
    public ReverseFilter() {
        matrix = grayRows(-1, 255);
    }
}
