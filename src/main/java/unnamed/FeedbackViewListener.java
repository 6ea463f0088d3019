/*
 * Taps that FeedbackView forwards to its owner, from the form and the drawing editor.
 */
package unnamed;

import android.view.View;

public interface FeedbackViewListener {
  void onCancelClicked(View v);

  void onSendClicked(View v);

  void onScreenshotClicked(View v);

  void onEditorCancelled();

  void onEditorDone();
}
