/*
 * Daltonises with a deuteranopia simulation and RED_GREEN_SHIFT, building the matrix once, in the
 * constructor.
 */
package filters;

/** Mode 10: separates the colours that deuteranopia confuses. */
public class DeuteranopiaFilter extends ColorMatrixFilter {
    public DeuteranopiaFilter() {
        matrix = daltonize(new float[]{0.367322f, 0.860646f, -0.227968f,
                0.280085f, 0.672501f, 0.047413f,
                -0.011820f, 0.042940f, 0.968881f}, RED_GREEN_SHIFT);
    }
}
