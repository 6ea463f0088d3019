/*
 * Holds whether the form requires an email, and the callback that hears the outcome; the tests
 * show a refused upload reported as onFeedbackFailed with reason 1.
 */
package unnamed;

public class FeedbackOptions {
  public interface Callback {
    void onFeedbackSent(FeedbackReport report);

    void onFeedbackCancelled();

    void onFeedbackFailed(int reason, FeedbackReport report);
  }

  private final boolean emailMandatory;
  private final Callback callback;

  public FeedbackOptions(boolean emailMandatory, Callback callback) {
    this.emailMandatory = emailMandatory;
    this.callback = callback;
  }

  public boolean isEmailMandatory() {
    return emailMandatory;
  }

  public Callback getCallback() {
    return callback;
  }
}
