/*
 * grayRows(-1, 255) gives 255 minus the luminance in every row; clearing slots 8..11 zeroes blue.
 */
package filters;

/** Mode 3: night view, yellow on black: inverted luminance in red and green, no blue. */
public class NightViewFilter extends ColorMatrixFilter {
    public NightViewFilter() {
        matrix = grayRows(-1, 255);
        for (int i = 8; i < 12; i++)
            matrix[i] = 0;
    }
}
