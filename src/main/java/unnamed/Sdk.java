/*
 * Keeps the data map in BundleRegistry and starts the feedback activity with only its id.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import c.a.a.ProvideFeedbackActivity;

public final class Sdk {
  public static final String TAG = "ScreensSdk";

  /** Opens the feedback screen with data keyed by {@link Constants}. */
  public static void showFeedback(Context context, Map data) {
    Intent intent = new Intent(context, ProvideFeedbackActivity.class);
    intent.putExtra(Constants.BUNDLE_ID, BundleRegistry.getInstance().put(data));
    // Needed when the context is not an Activity, such as the Application used in the tests.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
