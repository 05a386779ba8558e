/*
 * With gain 1, setLinear is a pure offset: level 0.2 adds 51.
 */
package filters;

/** Adds level (-0.5..0.5) of full brightness. */
public class BrightnessFilter extends ColorMatrixFilter {
    public void setLevel(float level) {
        setLinear(level * 255, 1);
    }
}
