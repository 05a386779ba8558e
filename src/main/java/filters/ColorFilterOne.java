package filters;

/** Mode 1: black and white. */
public class ColorFilterOne extends ColorMatrixFilter {
    public ColorFilterOne() {
        matrix = grayRows(1, 0);
    }
}
