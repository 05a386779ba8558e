package filters;

/** Mode 3: night view, yellow on black: inverted luminance in red and green, no blue. */
public class ColorFilterThree extends ColorMatrixFilter {
    public ColorFilterThree() {
        matrix = grayRows(-1, 255);
        for (int i = 8; i < 12; i++)
            matrix[i] = 0;
    }
}
