/*
 * Brightness is a fraction of 255: 0.1 adds 25.5, and the sum is then scaled by contrast about
 * 128.
 */
package filters;

/** Brightness and contrast in one pass: the brightness offset first, then the contrast factor. */
public class BrightnessContrastFilter extends ColorMatrixFilter {
    public void setLevels(float brightness, float contrast) {
        setLinear(brightness * 255, contrast);
    }
}
