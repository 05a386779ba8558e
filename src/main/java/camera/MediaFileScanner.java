/*
 * Asks the system media scanner to index one file path. scan connects; the connected callback
 * requests the scan with a null MIME type, so the type is taken from the file extension; the
 * completion callback disconnects.
 */
package camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaFileScanner  {
    /**
     * Kept in a field because both callbacks run later and must reach this same connection.
     */
    private MediaScannerConnection mMs;
    private String mPath;
    private Context mContext;

    public MediaFileScanner(Context context, String path) {
        this.mContext = context;
        this.mPath = path;
    }

    public void scan() {
        this.mMs = new MediaScannerConnection(this.mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                MediaFileScanner.this.mMs.scanFile(MediaFileScanner.this.mPath, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                MediaFileScanner.this.mMs.disconnect();
            }
        });
        this.mMs.connect();
    }
}
