/*
 * Copies the sampled camera colour unchanged; it never reads uTexelStep, so draw finds no location
 * for it and skips setting it.
 */
package filter;

import android.content.Context;

/** The camera picture as it is. */
public class PassThroughFilter extends GLFilter {
    public PassThroughFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        return "void main() {\n" +
                "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
                "}\n";
    }
}
