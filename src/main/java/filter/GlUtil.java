/*
 * Makes one texture name, binds it to target, and sets linear filtering with clamp-to-edge
 * wrapping, so samples past the border repeat the edge texels; the texture is left bound on
 * return.
 */
package filter;

import android.opengl.GLES20;

public class GlUtil {
    /** One texture for target, with linear filtering and clamp-to-edge wrapping. */
    public static int createTexture(int target) {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(target, names[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return names[0];
    }
}
