/*
 * Applies a 3x4 colour matrix to every packed ARGB pixel; subclasses fill matrix through
 * setLinear, grayRows or daltonize, mostly in their constructors. clamp rounds each result and
 * keeps it within 0..255.
 */
package filters;

/**
 * A colour transform: each of red, green and blue becomes a weighted sum of the three plus an
 * offset (0..255 scale). Alpha is kept.
 */
public abstract class ColorMatrixFilter extends ImageFilter {
    /** Rows for red, green and blue: weight of red, green, blue, then the offset. */
    protected float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

    @Override
    protected void filter(int[] pixels, int width, int height) {
        // The field is read once, so one call uses a single array even if setLinear swaps in
        // another.
        float[] m = matrix;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            // Every row uses the original r, g and b, so the rows do not feed each other.
            pixels[i] = (p & 0xFF000000)
                    | clamp(m[0] * r + m[1] * g + m[2] * b + m[3]) << 16
                    | clamp(m[4] * r + m[5] * g + m[6] * b + m[7]) << 8
                    | clamp(m[8] * r + m[9] * g + m[10] * b + m[11]);
        }
    }

    /** Adds offset, then scales by gain about mid-grey (128), on all three channels. */
    void setLinear(float offset, float gain) {
        // Offset 25.5 and gain 2 give o = (25.5 - 128) * 2 + 128 = -77, so 128 maps to 256 - 77 =
        // 179, the same as (128 + 25.5 - 128) * 2 + 128.
        float o = (offset - 128) * gain + 128;
        matrix = new float[]{gain, 0, 0, o, 0, gain, 0, o, 0, 0, gain, o};
    }

    /** All three rows give luminance times gain, plus offset. */
    static float[] grayRows(float gain, float offset) {
        float r = 0.299f * gain, g = 0.587f * gain, b = 0.114f * gain;
        return new float[]{r, g, b, offset, r, g, b, offset, r, g, b, offset};
    }

    /**
     * Daltonisation: what a dichromat loses (the picture less its simulation sim, a 3x3 matrix)
     * is moved by shift (3x3) into channels that the dichromat sees: I + shift * (I - sim).
     */
    static float[] daltonize(float[] sim, float[] shift) {
        float[] m = new float[12];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++) {
                // Entry (row, col) starts from the identity and adds the row of shift times the
                // column of I - sim; the offset slots 3, 7 and 11 stay 0.
                float sum = row == col ? 1 : 0;
                for (int k = 0; k < 3; k++)
                    sum += shift[row * 3 + k] * ((k == col ? 1 : 0) - sim[k * 3 + col]);
                m[row * 4 + col] = sum;
            }
        return m;
    }

    /** Shift for red-green losses: into green and blue. */
    static final float[] RED_GREEN_SHIFT = {0, 0, 0, 0.7f, 1, 0, 0.7f, 0, 1};
}
