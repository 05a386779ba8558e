/*
 * Its own shift adds each channel's own error plus 0.7 of blue's error to red and green, and
 * leaves blue as it was.
 */
package filters;

/** Mode 11: separates the colours that tritanopia confuses; the blue-yellow loss goes to red and green. */
public class TritanopiaFilter extends ColorMatrixFilter {
    public TritanopiaFilter() {
        matrix = daltonize(new float[]{1.255528f, -0.076749f, -0.178779f,
                -0.078411f, 0.930809f, 0.147602f,
                0.004733f, 0.691367f, 0.303900f}, new float[]{1, 0, 0.7f, 0, 1, 0.7f, 0, 0, 0});
    }
}
