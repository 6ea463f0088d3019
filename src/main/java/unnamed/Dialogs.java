package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class Dialogs {
  public static AlertDialog.Builder newAlertBuilder(Context context) {
    return new AlertDialog.Builder(context);
  }

  public static ProgressDialog newProgressDialog(Context context) {
    return new ProgressDialog(context);
  }

  /** Dismisses the dialog; one whose window is already gone is left as it is. */
  public static void dismiss(DialogInterface dialog) {
    try {
      dialog.dismiss();
    } catch (IllegalArgumentException e) {
      // not attached to the window manager any more
    }
  }
}
