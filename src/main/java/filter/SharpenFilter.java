/*
 * Takes 5 times the pixel minus its four direct neighbours one texel away; the weights sum to 1,
 * so flat areas keep their colour. A pixel at 0.6 beside four at 0.5 gives 3.0 - 2.0 = 1.0; the
 * result is clamped to 0..1, and alpha is kept.
 */
package filter;

import android.content.Context;

/** Sharpening: the picture less its four neighbours. */
public class SharpenFilter extends GLFilter {
    public SharpenFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    vec4 c = texture2D(uTexture, vTexCoord);\n" +
                "    vec3 n = texture2D(uTexture, vTexCoord + vec2(uTexelStep.x, 0.0)).rgb\n" +
                "            + texture2D(uTexture, vTexCoord - vec2(uTexelStep.x, 0.0)).rgb\n" +
                "            + texture2D(uTexture, vTexCoord + vec2(0.0, uTexelStep.y)).rgb\n" +
                "            + texture2D(uTexture, vTexCoord - vec2(0.0, uTexelStep.y)).rgb;\n" +
                "    gl_FragColor = vec4(clamp(5.0 * c.rgb - n, 0.0, 1.0), c.a);\n" +
                "}\n";
    }
}
