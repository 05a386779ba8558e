/*
 * Reads the neighbours from an untouched copy and writes into the array in place, for each of red,
 * green and blue; alpha is copied unchanged.
 */
package filters;

/**
 * Sharpening: each colour moves away from the mean of its four neighbours by level times the
 * difference. Level 0 leaves the picture as it is.
 */
public class SharpenFilter extends ImageFilter {
    private float level;

    public void setLevel(float level) {
        this.level = level;
    }

    @Override
    protected void filter(int[] pixels, int width, int height) {
        // Without the copy, pixels already sharpened would feed their right and lower neighbours.
        int[] src = pixels.clone();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Coordinates clamp at the border, so an edge pixel stands in for its own missing
                // neighbour.
                int up = src[Math.max(y - 1, 0) * width + x], down = src[Math.min(y + 1, height - 1) * width + x];
                int left = src[y * width + Math.max(x - 1, 0)], right = src[y * width + Math.min(x + 1, width - 1)];
                int out = src[i] & 0xFF000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int c = (src[i] >> shift) & 0xFF;
                    float mean = (((up >> shift) & 0xFF) + ((down >> shift) & 0xFF)
                            + ((left >> shift) & 0xFF) + ((right >> shift) & 0xFF)) / 4f;
                    // Level 1, c = 120 and neighbours averaging 100 give 120 + 1 * 20 = 140.
                    out |= clamp(c + level * (c - mean)) << shift;
                }
                pixels[i] = out;
            }
    }
}
