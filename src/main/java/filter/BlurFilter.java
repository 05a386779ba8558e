/*
 * Sums the pixel and its eight neighbours, one texel step apart in each direction, with equal
 * weight, and divides by 9; alpha is set to 1.
 */
package filter;

import android.content.Context;

/** A 3x3 box blur. */
public class BlurFilter extends GLFilter {
    public BlurFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    vec3 sum = vec3(0.0);\n" +
                "    for (int i = -1; i <= 1; i++)\n" +
                "        for (int j = -1; j <= 1; j++)\n" +
                "            sum += texture2D(uTexture, vTexCoord + vec2(float(i), float(j)) * uTexelStep).rgb;\n" +
                "    gl_FragColor = vec4(sum / 9.0, 1.0);\n" +
                "}\n";
    }
}
