/*
 * Names the keys of the Map given to Sdk.showFeedback, plus two fixed status texts. The tests put
 * a FeedbackOptions, a Boolean, a screen name, a Bitmap, a FeedbackClient, float times, an API
 * key, an attributes map and a token under these keys.
 */
package unnamed;

/** Keys of the data that opens the feedback screen, and the screens' fixed texts. */
public final class Constants {
  public static final String FEEDBACK_OPTIONS = "feedbackOptions";
  public static final String SCREENSHOT_ENABLED = "screenshotEnabled";
  public static final String SCREEN_NAME = "screenName";
  public static final String SCREENSHOT = "screenshot";
  public static final String FEEDBACK_CLIENT = "feedbackClient";
  public static final String TIME_OFFSET = "timeOffset";
  public static final String UTC_TIMESTAMP = "utcTimestamp";
  /**
   * The tests show data holding this key posted to /feedback/session and data holding TOKEN posted
   * to /feedback, each token sent in a form field named after its key.
   */
  public static final String SESSION_TOKEN = "sessionToken";
  public static final String TOKEN = "token";
  public static final String API_KEY = "apiKey";
  /**
   * Not a data key: this names the Intent extra that carries the BundleRegistry id.
   */
  public static final String BUNDLE_ID = "bundleId";
  public static final String USER_ID = "userId";
  public static final String SESSION_ATTRIBUTES = "sessionAttributes";
  public static final String PLATFORM = "platform";
  public static final String BUNDLE_VERSION = "bundleVersion";
  public static final String BUNDLE_SHORT_VERSION = "bundleShortVersion";
  public static final String BUNDLE_DISPLAY_NAME = "bundleDisplayName";
  public static final String BUNDLE_IDENTIFIER = "bundleIdentifier";
  public static final String TESTER_ID = "testerId";
  public static final String DEVICE_DATA = "deviceData";
  public static final String SDK_VERSION = "sdkVersion";

  public static final String FEEDBACK_SENT_MESSAGE = "Feedback sent";
  public static final String FEEDBACK_CANCELLED_MESSAGE = "Feedback cancelled";
}
