/*
 * Tells whether the calling process, or this one, holds the write-external-storage permission.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class Permissions {
  public static boolean hasStoragePermission(Context context) {
    return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }
}
