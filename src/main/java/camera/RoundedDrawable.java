/*
 * Draws a bitmap clipped to a rounded rectangle whose corner radius is 15 percent of the bitmap's
 * shorter side, so 200x100 gives 15. The constructor puts a clamped shader of the bitmap into the
 * drawable's own paint, and draw fills the rectangle with that paint.
 */
package camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class RoundedDrawable extends BitmapDrawable {
    private final RectF rect;
    private final BitmapShader shader;
    private final float radius;
    private final Paint paint;

    public RoundedDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        shader = new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = getPaint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        rect = new RectF(0, 0, width, height);
        radius = Math.min(width, height) * 0.15f;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
