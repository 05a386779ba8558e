/*
 * Turns a subclass's fragmentMain into a GL program, joined to a shared pass-through vertex shader
 * and a header that declares the external camera sampler, and draws one full-viewport quad with
 * it. draw builds the program lazily on the render thread, binds the texture to unit 0, sets the
 * one-pixel step and draws four strip vertices. Every linked program is also recorded in a static
 * list, so release can delete all of them at once.
 */
package filter;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws the camera's external OES texture through a full-screen quad with one fragment shader.
 * The vertex shader and the quad are shared; each filter gives the body of its fragment shader,
 * which reads uTexture at vTexCoord and may step to neighbours by uTexelStep.
 */
public abstract class GLFilter {
    /**
     * Positions pass straight through as clip coordinates, so the quad's ±1 corners fill the
     * viewport without a matrix.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    /**
     * The extension directive must come before the shader's code, so every fragmentMain is
     * appended after this header and relies on its declarations.
     */
    private static final String FRAGMENT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform vec2 uTexelStep;\n";
    /** x, y, s, t for each corner of a triangle strip; t runs down, as the camera image does. */
    private static final float[] QUAD = {
            -1, -1, 0, 1,
            1, -1, 1, 1,
            -1, 1, 0, 0,
            1, 1, 1, 0};
    /**
     * A direct buffer in native order, as GL reads client memory; put leaves its position at the
     * end, which is why draw sets the position before each pointer.
     */
    private static final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * Shared across all filters, so init's add and release lock it.
     */
    private static final ArrayList<Integer> programs = new ArrayList<>();

    protected final Context context;
    /**
     * program 0 means not built yet or failed; draw calls init again each time while it is 0.
     */
    private int program, positionHandle, texCoordHandle, textureHandle, texelStepHandle;

    public GLFilter(Context context) {
        this.context = context;
    }

    /** The fragment shader's main(), which writes gl_FragColor. */
    protected abstract String fragmentMain();

    /**
     * Compiles and links the program and looks up its handles. It needs the render thread's GL
     * context: without one the program stays 0, and draw builds it there.
     */
    public void init() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_HEADER + fragmentMain());
        int p = GLES20.glCreateProgram();
        // Any failed creation leaves program at 0, so the next draw retries.
        if (p == 0 || vertex == 0 || fragment == 0) {
            program = 0;
            return;
        }
        GLES20.glAttachShader(p, vertex);
        GLES20.glAttachShader(p, fragment);
        GLES20.glLinkProgram(p);
        // Shaders can be deleted right after linking; GL keeps them while the program still uses
        // them.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e("selsara", "link failed: " + GLES20.glGetProgramInfoLog(p));
            GLES20.glDeleteProgram(p);
            program = 0;
            return;
        }
        synchronized (programs) {
            programs.add(p);
        }
        program = p;
        // A name the shader does not use gets -1; PassThroughFilter never reads uTexelStep, which
        // is why draw checks that handle.
        positionHandle = GLES20.glGetAttribLocation(p, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(p, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(p, "uTexture");
        texelStepHandle = GLES20.glGetUniformLocation(p, "uTexelStep");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0)
            return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("selsara", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public void draw(int textureId, int width, int height) {
        if (program == 0)
            init();
        if (program == 0)
            return;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        // This is one texel in texture coordinates: a width of 1080 gives about 0.000926, and the
        // max with 1 keeps a zero size from dividing by zero.
        if (texelStepHandle >= 0)
            GLES20.glUniform2f(texelStepHandle, 1.0f / Math.max(width, 1), 1.0f / Math.max(height, 1));
        // Each vertex is 16 bytes, four floats: positions start at float 0 and texture coordinates
        // at float 2, both on the same stride.
        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // The four strip vertices make the two triangles of the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /** Deletes the programs made so far. */
    public static void release() {
        // Needs the GL context current on the calling thread; the lock matches the add in init.
        synchronized (programs) {
            for (int p : programs)
                GLES20.glDeleteProgram(p);
            programs.clear();
        }
    }
}
