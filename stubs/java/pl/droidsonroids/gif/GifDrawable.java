/*
 * Stands in for android-gif-drawable's GifDrawable (served only as an AAR with native code): it
 * decodes the first frame of the GIF data and shows it still.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    /** Throws when the data is no image. */
    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        return bitmap;
    }

    /** Stops the animation; the first frame never moves here. */
    public void stop() {
    }

    /** Frees the frame. */
    public void recycle() {
        getBitmap().recycle();
    }
}
