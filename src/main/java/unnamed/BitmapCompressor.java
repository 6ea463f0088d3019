package unnamed;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class BitmapCompressor {
  /** JPEG bytes of the bitmap, or null when it can't be compressed. */
  public static byte[] compress(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? out.toByteArray() : null;
  }
}
