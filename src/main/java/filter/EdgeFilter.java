/*
 * Turns each of the nine sampled colours into Rec. 601 luminance, applies the horizontal and
 * vertical Sobel kernels, and writes the gradient length as grey, clamped to 1, with alpha 1.
 */
package filter;

import android.content.Context;

/** Edge detection (Sobel on luminance): light edges on black. */
public class EdgeFilter extends GLFilter {
    public EdgeFilter(Context context) {
        super(context);
    }

    @Override
    protected String fragmentMain() {
        // gx subtracts the left column from the right and gy subtracts the top row from the
        // bottom, with the middle samples doubled; a flat area gives 0, and a black-to-white step
        // across the columns gives gx = 1 + 2 + 1 = 4, clamped to white.
        return "void main() {\n" +
                "    vec3 w = vec3(0.299, 0.587, 0.114);\n" +
                "    vec2 dx = vec2(uTexelStep.x, 0.0), dy = vec2(0.0, uTexelStep.y);\n" +
                "    float tl = dot(texture2D(uTexture, vTexCoord - dx - dy).rgb, w);\n" +
                "    float t = dot(texture2D(uTexture, vTexCoord - dy).rgb, w);\n" +
                "    float tr = dot(texture2D(uTexture, vTexCoord + dx - dy).rgb, w);\n" +
                "    float l = dot(texture2D(uTexture, vTexCoord - dx).rgb, w);\n" +
                "    float r = dot(texture2D(uTexture, vTexCoord + dx).rgb, w);\n" +
                "    float bl = dot(texture2D(uTexture, vTexCoord - dx + dy).rgb, w);\n" +
                "    float b = dot(texture2D(uTexture, vTexCoord + dy).rgb, w);\n" +
                "    float br = dot(texture2D(uTexture, vTexCoord + dx + dy).rgb, w);\n" +
                "    float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;\n" +
                "    float gy = bl + 2.0 * b + br - tl - 2.0 * t - tr;\n" +
                "    gl_FragColor = vec4(vec3(clamp(length(vec2(gx, gy)), 0.0, 1.0)), 1.0);\n" +
                "}\n";
    }
}
