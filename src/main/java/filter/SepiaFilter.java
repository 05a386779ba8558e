/*
 * Mixes each output channel from all three inputs, then clamps: white gives 1.351, 1.203 and 0.937
 * before clamping, and so ends as 1, 1 and 0.937.
 */
package filter;

import android.content.Context;

/** Sepia tones. */
public class SepiaFilter extends GLFilter {
    public SepiaFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    vec4 c = texture2D(uTexture, vTexCoord);\n" +
                "    gl_FragColor = vec4(clamp(vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),\n" +
                "            dot(c.rgb, vec3(0.349, 0.686, 0.168)),\n" +
                "            dot(c.rgb, vec3(0.272, 0.534, 0.131))), 0.0, 1.0), c.a);\n" +
                "}\n";
    }
}
