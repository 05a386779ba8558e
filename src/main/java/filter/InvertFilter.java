/*
 * Subtracts each colour channel from 1, so 0.2 becomes 0.8 and black becomes white; alpha is
 * unchanged.
 */
package filter;

import android.content.Context;

/** Colour inversion. */
public class InvertFilter extends GLFilter {
    public InvertFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    vec4 c = texture2D(uTexture, vTexCoord);\n" +
                "    gl_FragColor = vec4(1.0 - c.rgb, c.a);\n" +
                "}\n";
    }
}
