/*
 * Fixed values of one sent or failed feedback; the tests show the text trimmed and the timestamp
 * equal to the TIME_OFFSET passed in.
 */
package unnamed;

public class FeedbackReport {
  private final String text;
  private final String email;
  private final float timestamp;

  public FeedbackReport(String text, String email, float timestamp) {
    this.text = text;
    this.email = email;
    this.timestamp = timestamp;
  }

  public String getText() {
    return text;
  }

  public String getEmail() {
    return email;
  }

  /** The time within the session that the caller gave. */
  public float getTimestamp() {
    return timestamp;
  }
}
