/*
 * Daltonises with a protanopia simulation and RED_GREEN_SHIFT, building the matrix once, in the
 * constructor.
 */
package filters;

/** Mode 9: separates the colours that protanopia confuses. */
public class ProtanopiaFilter extends ColorMatrixFilter {
    public ProtanopiaFilter() {
        matrix = daltonize(new float[]{0.152286f, 1.052583f, -0.204868f,
                0.114503f, 0.786281f, 0.099216f,
                -0.003882f, -0.048116f, 1.051998f}, RED_GREEN_SHIFT);
    }
}
