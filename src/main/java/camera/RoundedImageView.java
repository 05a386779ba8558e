/*
 * An ImageView that wraps each bitmap passed to setImageBitmap in a RoundedDrawable, so it shows
 * with rounded corners.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
    public RoundedImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new RoundedDrawable(this.getContext().getResources(), bitmap));
    }
}
