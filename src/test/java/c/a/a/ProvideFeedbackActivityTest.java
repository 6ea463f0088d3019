/*
 * Opens ProvideFeedbackActivity the way a host app would, through Sdk.showFeedback, and drives the
 * FeedbackView it shows by clicking views found by their text. It then checks what the local
 * StandInServer received and which FeedbackOptions callbacks this test, acting as the callback,
 * got. Native graphics mode makes bitmaps really encode to JPEG and strokes really paint pixels,
 * so the sent screenshot can be decoded and inspected. Uploads run on a background thread, so
 * tests poll with waitFor while idling the main looper.
 */
package c.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import unnamed.Constants;
import unnamed.FeedbackClient;
import unnamed.FeedbackOptions;
import unnamed.FeedbackReport;
import unnamed.FeedbackView;
import unnamed.Sdk;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvideFeedbackActivityTest implements FeedbackOptions.Callback {
  private final StandInServer server = new StandInServer(0, null);
  private final List<String> events = new ArrayList<>();
  /**
   * A uniformly blue 200×300 screenshot, so red strokes stand out clearly in its decoded pixels.
   */
  private final Bitmap screenshot = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
  private FeedbackReport report;
  private ProvideFeedbackActivity activity;

  public ProvideFeedbackActivityTest() throws Exception {
    screenshot.eraseColor(Color.BLUE);
  }

  public void onFeedbackSent(FeedbackReport sent) {
    events.add("sent");
    report = sent;
  }

  public void onFeedbackCancelled() {
    events.add("cancelled");
  }

  public void onFeedbackFailed(int reason, FeedbackReport failed) {
    events.add("failed " + reason);
    report = failed;
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private FeedbackView open(boolean emailMandatory, String tokenKey) {
    Map data = new HashMap();
    data.put(Constants.FEEDBACK_OPTIONS, new FeedbackOptions(emailMandatory, this));
    data.put(Constants.SCREENSHOT_ENABLED, true);
    data.put(Constants.SCREEN_NAME, "Checkout");
    data.put(Constants.SCREENSHOT, screenshot);
    data.put(Constants.FEEDBACK_CLIENT, new FeedbackClient(server.url()));
    data.put(Constants.TIME_OFFSET, 12.5f);
    data.put(Constants.UTC_TIMESTAMP, 1.7e9f);
    data.put(Constants.API_KEY, "key-1");
    data.put(Constants.SESSION_ATTRIBUTES, new HashMap());
    // Tests pass TOKEN, SESSION_TOKEN, or "no token", a key that is neither, which leaves the data
    // without either token.
    data.put(tokenKey, "t0k3n");
    Sdk.showFeedback(RuntimeEnvironment.getApplication(), data);
    // Sdk starts the activity through the application; the shadow records that intent, and the
    // test builds the activity from it.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    activity = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    // The FeedbackView is expected as the first child of the content frame.
    return (FeedbackView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The first shown view that passes the test. */
  private static View find(View view, Predicate<View> test) {
    // Hidden views are skipped, so of the form's and the editor's Cancel buttons only the one on
    // screen is found.
    if (view.isShown() && test.test(view)) {
      return view;
    }
    // The search is depth-first with children in order, so the first match in layout order wins.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), test);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static View button(View root, String text) {
    return find(root, v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
  }

  private static ImageView image(View root) {
    return (ImageView) find(root, v -> v instanceof ImageView);
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds, each running whatever is queued on the main
    // looper; the final assert fails the test on timeout.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private StandInServer.Post send(FeedbackView view, String message, String email) throws Exception {
    view.getMessageField().setText(message);
    view.getEmailField().setText(email);
    button(view, "Send").performClick();
    // Send turns itself off as soon as it is tapped.
    assertFalse(button(view, "Send").isEnabled());
    // The result is posted to the main looper from the upload thread, so the test waits for a
    // callback before reading the last post.
    waitFor(() -> !events.isEmpty());
    return server.posts.get(server.posts.size() - 1);
  }

  @Test
  public void opensWithTheScreenshotAndClosesWithoutData() {
    FeedbackView view = open(true, Constants.TOKEN);
    assertEquals(screenshot, ((BitmapDrawable) image(view).getDrawable()).getBitmap());
    assertEquals("Your email (required)", view.getEmailField().getHint().toString());

    // An id never put in BundleRegistry makes the activity finish.
    Intent unknown = new Intent().putExtra(Constants.BUNDLE_ID, 12345);
    assertTrue(Robolectric.buildActivity(ProvideFeedbackActivity.class, unknown).setup().get().isFinishing());
  }

  @Test
  public void sendsWithTokenOrSessionTokenAndRemembersTheEmail() throws Exception {
    // Each row holds the data key set, the form field expected to carry the token, and the
    // expected path.
    String[][] ways = {{Constants.TOKEN, "token", "/feedback"}, {Constants.SESSION_TOKEN, "sessionToken", "/feedback/session"}};
    for (String[] way : ways) {
      events.clear();
      // Spaces and a newline around the message show that it is trimmed before sending, as the
      // text field assertion checks.
      StandInServer.Post post = send(open(false, way[0]), " It crashed \n", "me@example.com");
      assertEquals(way[2], post.path);
      assertEquals("t0k3n", post.fields.get(way[1]));
      assertEquals("It crashed", post.fields.get("text"));
      assertEquals("me@example.com", post.fields.get("reporterEmail"));
      assertEquals("Checkout", post.fields.get("screenName"));
      assertEquals("false", post.fields.get("screenshotDisabledByUser"));
      assertEquals(-1, post.files.get("screenshot")[0]); // JPEG starts with 0xFF 0xD8
      assertEquals(-40, post.files.get("screenshot")[1]);
      assertEquals(List.of("sent"), events);
      assertEquals("It crashed", report.getText());
      assertEquals(12.5f, report.getTimestamp(), 0);
      // A successful send finishes the activity; the loop then opens a new one.
      waitFor(activity::isFinishing);
    }
    // A third opening shows the email used before.
    assertEquals("me@example.com", open(false, Constants.TOKEN).getEmailField().getText().toString());
  }

  @Test
  public void invalidFormIsNotSent() {
    // Each row holds a message, an email and the expected alert, covering an empty message, a
    // missing mandatory email and a malformed one.
    String[][] forms = {
        {"", "me@example.com", "Can't send an empty message, please type something."},
        {"Hi", "", "Please enter your email address."},
        {"Hi", "me@example", "Invalid email address, try again."}};
    FeedbackView view = open(true, Constants.TOKEN);
    for (String[] form : forms) {
      view.getMessageField().setText(form[0]);
      view.getEmailField().setText(form[1]);
      button(view, "Send").performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(form[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      // Each rejected form turns Send back on, and nothing is posted or reported.
      assertTrue(button(view, "Send").isEnabled());
    }
    assertTrue(server.posts.isEmpty());
    assertTrue(events.isEmpty());
  }

  @Test
  public void refusedUploadFailsAndIsOfferedAgainOnce() throws Exception {
    // With neither token the upload is refused, giving reason 1, and the report keeps the text.
    // The message comes back on the next opening but not on the one after.
    send(open(false, "no token"), "Lost this", "");
    assertEquals(List.of("failed 1"), events);
    assertEquals("Lost this", report.getText());
    assertEquals("Lost this", open(false, Constants.TOKEN).getMessageField().getText().toString());
    assertEquals("", open(false, Constants.TOKEN).getMessageField().getText().toString());
  }

  @Test
  public void cancelsByButtonAndByBackButBackClosesTheEditorFirst() {
    button(open(false, Constants.TOKEN), "Cancel").performClick();
    assertTrue(activity.isFinishing());

    FeedbackView view = open(false, Constants.TOKEN);
    image(view).performClick();
    assertTrue(view.isEditorOpen());
    // Back with the editor open only closes the editor; a second Back cancels and finishes, giving
    // the second "cancelled".
    activity.onBackPressed();
    assertFalse(view.isEditorOpen());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(List.of("cancelled", "cancelled"), events);
  }

  /** Opens the editor, draws a line across its middle if asked, and leaves it by the button. */
  private static void edit(FeedbackView view, boolean draw, String editorButton) {
    image(view).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // With the form hidden, the only shown image is the editor's stroke view.
    View canvas = image(view);
    // Draws a line across the view at half its height, from the left edge to the right.
    float y = canvas.getHeight() / 2f;
    if (draw) {
      canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
      canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, canvas.getWidth(), y, 0));
    }
    button(view, editorButton).performClick();
  }

  private int sentCentrePixel(FeedbackView view) throws Exception {
    events.clear();
    byte[] jpeg = send(view, "See the picture", "").files.get("screenshot");
    // Pixel (100, 150) is the centre of the 200×300 screenshot; with the image fitted and centred
    // in the view, the stroke at half height crosses it.
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(100, 150);
  }

  @Test
  public void editorStrokesReachTheScreenshotOnlyAfterDone() throws Exception {
    FeedbackView view = open(false, Constants.TOKEN);
    // Strokes are drawn and cancelled, then Done is tapped with nothing drawn: the centre must
    // stay blue, proving Cancel discarded them.
    edit(view, true, "Cancel");
    edit(view, false, "Done");
    int cancelled = sentCentrePixel(view);
    // Thresholds rather than exact colours, since JPEG is lossy.
    assertTrue(Color.blue(cancelled) > 200 && Color.red(cancelled) < 60);

    view = open(false, Constants.TOKEN);
    edit(view, true, "Done");
    int done = sentCentrePixel(view);
    assertTrue(Color.red(done) > 200 && Color.blue(done) < 60);
  }

  @Test
  public void untickedScreenshotIsNotSent() throws Exception {
    FeedbackView view = open(false, Constants.TOKEN);
    // A CheckBox is a Button, so it is found by its text; clicking it unticks the box.
    button(view, "Attach screenshot").performClick();
    StandInServer.Post post = send(view, "No picture", "");
    assertNull(post.files.get("screenshot"));
    assertEquals("true", post.fields.get("screenshotDisabledByUser"));
  }
}
