package filters;

/** Mode 2: reverse, white on black: inverted black and white. */
public class ColorFilterTwo extends ColorMatrixFilter {
    public ColorFilterTwo() {
        matrix = grayRows(-1, 255);
    }
}
