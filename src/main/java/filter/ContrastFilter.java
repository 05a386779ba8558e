/*
 * Stretches each colour away from 0.5 by 1.8 and clamps, so 0.6 becomes 0.68 and 0.8 becomes 1.04,
 * clipped to 1; alpha passes through.
 */
package filter;

import android.content.Context;

/** A contrast boost about mid-grey. */
public class ContrastFilter extends GLFilter {
    public ContrastFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    vec4 c = texture2D(uTexture, vTexCoord);\n" +
                "    gl_FragColor = vec4(clamp((c.rgb - 0.5) * 1.8 + 0.5, 0.0, 1.0), c.a);\n" +
                "}\n";
    }
}
