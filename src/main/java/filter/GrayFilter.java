/*
 * Writes the Rec. 601 weighted sum of red, green and blue to all three channels; pure red gives
 * 0.299 grey, and alpha is kept.
 */
package filter;

import android.content.Context;

/** Grayscale. */
public class GrayFilter extends GLFilter {
    public GrayFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    vec4 c = texture2D(uTexture, vTexCoord);\n" +
                "    gl_FragColor = vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a);\n" +
                "}\n";
    }
}
