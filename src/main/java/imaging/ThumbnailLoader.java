/*
 * Runs one thread per file: run decodes the file into the static lastBitmap, which is null when
 * the file cannot be decoded, then sends what to handler unless cancelled is set. Cancelling stops
 * only the message, not the decode or the write.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

/**
 * Decodes one file off the UI thread into lastBitmap, then sends its message unless cancelled.
 */
public class ThumbnailLoader extends Thread {
    public static Bitmap lastBitmap;
    public volatile boolean cancelled = false;
    private final String path;
    private final Handler handler;
    private final int what;

    public ThumbnailLoader(Context context, String path, Handler handler, int what) {
        this.path = path;
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void run() {
        lastBitmap = BitmapFactory.decodeFile(path);
        if (!cancelled)
            handler.sendEmptyMessage(what);
    }
}
