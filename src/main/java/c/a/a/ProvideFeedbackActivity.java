/*
 * Shows a feedback form and submits it. onCreate takes a one-time map from the BundleRegistry,
 * keyed by an id in the intent extras. It reads the options, screenshot, upload client, timestamps
 * and tokens from that map and builds a FeedbackView prefilled with a saved email. The view calls
 * back here for send, cancel and screenshot editor actions. On send, the input is validated and a
 * form built from the typed text and the map's app and device data is posted through the
 * FeedbackClient. SubmitCallback stores failed reports, shows a thank-you dialog and closes the
 * screen after 2.5 seconds.
 */
package c.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ActivityConfigurator;
import unnamed.BitmapCompressor;
import unnamed.BundleRegistry;
import unnamed.Constants;
import unnamed.Dialogs;
import unnamed.EmailValidator;
import unnamed.FeedbackClient;
import unnamed.FeedbackOptions;
import unnamed.FeedbackReport;
import unnamed.FeedbackStore;
import unnamed.FeedbackView;
import unnamed.FeedbackViewListener;
import unnamed.RequestParams;
import unnamed.ResponseHandler;
import unnamed.Sdk;

public class ProvideFeedbackActivity extends Activity implements FeedbackViewListener {

  private FeedbackReport 	report;
  private FeedbackView 	feedbackView;
  private boolean portrait = true;
  private String screenName = "";
  private Bitmap screenshot;
  private FeedbackClient uploader;
  private Map bundleData;
  private float utcTimestamp;
  private float timeOffset;
  private ProgressDialog sendingDialog;
  private FeedbackOptions config;
  private Boolean screenshotEnabled = false;
  private String sessionToken;
  private String token;
  private String apiKey;
  private FeedbackOptions.Callback feedbackCallback;

  /**
   * The flag is static, so it is shared across instances; it is true between onResume and onPause
   * of the latest instance.
   */
  public static boolean isResumed = false;

  @Override
  public void onBackPressed() {
    // Back first closes the screenshot editor and releases the orientation lock set in
    // onScreenshotClicked; only a back press with no editor open cancels the feedback.
    if (feedbackView.isEditorOpen()) {
      feedbackView.closeEditor();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      closeFeedback();
    }
  }

  @Override
  public void onCancelClicked(View v) {
    closeFeedback();
  }

  /**
   * Cancellation is reported through the options callback, which onCreate sets from config, so
   * this needs onCreate to have reached that step.
   */
  private void closeFeedback() {
    Log.d(Sdk.TAG, Constants.FEEDBACK_CANCELLED_MESSAGE);
    feedbackCallback.onFeedbackCancelled();
    finish();
  }

  @Override
  public void onSendClicked(View v) {
    submitFeedback();
  }

  @Override
  public void onScreenshotClicked(View v) {
    if (screenshot == null) {
      return;
    }
    
    feedbackView.openEditor();

    // Orientation is locked to the screenshot's shape while editing; portrait comes from onCreate,
    // where a 1080x1920 or square bitmap counts as portrait and a 1920x1080 one as landscape.
    if (portrait) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    hideKeyboard();
  }

  @Override
  public void onEditorCancelled() {
    feedbackView.closeEditor();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  public void onEditorDone() {
    feedbackView.applyEditorChanges();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }



  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityConfigurator.configure(this);

    // requestWindowFeature must come before setContentView, which is why it runs at the start of
    // onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    sendingDialog = null;

    int bundleId = getBundleId(getIntent());
    Map data = BundleRegistry.getInstance().get(bundleId);
    // The entry is removed at once, so this activity works from its own copy in bundleData; a
    // re-creation with the same intent finds no map and finishes.
    BundleRegistry.getInstance().remove(bundleId);

    Log.d(Sdk.TAG, "PFA bundleId = " + bundleId);
    
    if (data == null ) {
      Log.d(Sdk.TAG, "PFA bundle is empty");
      finish();
      return;
    }

    bundleData = new HashMap(data);
    
    // These casts and the Float unboxing below need the options, screenshot flag and both
    // timestamps to be in the map, or onCreate throws.
    config = (FeedbackOptions)data.get(Constants.FEEDBACK_OPTIONS);
    screenshotEnabled = (Boolean)data.get(Constants.SCREENSHOT_ENABLED);
    
    feedbackCallback = config.getCallback();

    screenName = (String)data.get(Constants.SCREEN_NAME);
    
    screenshot = (Bitmap)data.get(Constants.SCREENSHOT);
    
    // client that sends the feedback report
    uploader = (FeedbackClient)data.get(Constants.FEEDBACK_CLIENT);
    
    timeOffset = (Float)data.get(Constants.TIME_OFFSET);
    utcTimestamp = (Float)data.get(Constants.UTC_TIMESTAMP);

    // The tokens and API key are optional; whether sessionToken is set decides the send path in
    // submitFeedback.
    if (data.containsKey(Constants.SESSION_TOKEN)) {
      sessionToken = (String)data.get(Constants.SESSION_TOKEN);
    }

    if (data.containsKey(Constants.TOKEN)) {
      token = (String)data.get(Constants.TOKEN);
    }
    
    if (data.containsKey(Constants.API_KEY)) {
      apiKey = (String)data.get(Constants.API_KEY);
    }

    if (screenshot != null) {
      portrait = screenshot.getWidth() <= screenshot.getHeight();
    }

    String savedEmail = loadEmail();
    // FeedbackStore.load is keyed by apiKey, the same key showResult uses when it saves failed
    // reports, and apiKey is null if the map lacked it.
    feedbackView = new FeedbackView(this, config, savedEmail, screenshot, this, FeedbackStore.load(apiKey), screenshotEnabled);
    setContentView(feedbackView);
  }

  private int getBundleId(Intent intent) {
    if (intent == null) {
      Log.d(Sdk.TAG, "PFA no intent");
      return -1;
    }
    Bundle extras = intent.getExtras();
    if (extras == null) {
      Log.d(Sdk.TAG, "PFA no extras");
      return -1;
    }

    // -1 marks a missing intent, extras or id; onCreate finishes when the registry returns no map
    // for it.
    return extras.getInt(Constants.BUNDLE_ID, -1);
  }

  private void submitFeedback() {
    String feedbackMessage = feedbackView.getMessageField().getText().toString().trim();
    String reporterEmail = feedbackView.getEmailField().getText().toString().trim();    	

    boolean invalidMessage = false;
    boolean invalidEmail = false;

    // A send needs a non-empty message and, only when email is mandatory, a non-empty valid email.
    // For example, message "hi" with email "abc" is sent when email is optional, but is rejected
    // as an invalid address when it is mandatory.
    if (!feedbackMessage.isEmpty() && (!config.isEmailMandatory() || (!reporterEmail.isEmpty() && EmailValidator.isValid(reporterEmail)))) {

      saveEmail(reporterEmail);
      hideKeyboard();

      sendingDialog = Dialogs.newProgressDialog(this);
      
      sendingDialog.setIndeterminate(true);
      sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      sendingDialog.setTitle("Sending Feedback..");
      // This later STYLE_HORIZONTAL call replaces STYLE_SPINNER, and the null number format hides
      // the n/max text.
      sendingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      sendingDialog.setProgressNumberFormat(null);
      // Cancelling the sending dialog cancels the whole feedback through cancelListener, even
      // while the upload is still running.
      sendingDialog.setOnCancelListener(cancelListener);
      sendingDialog.setCancelable(true);
      sendingDialog.show();
      
      report = new FeedbackReport(feedbackMessage, reporterEmail, timeOffset);

      // send report using FeedbackClient
      boolean sendViaSession = sessionToken != null;

      // this hash map defines the data schema of the feedback report
      HashMap data = new HashMap();
      // The keys in this map form the fields of the request; the bundle values below are stored as
      // whatever objects the map holds.
      data.put("timestamp", String.valueOf(report.getTimestamp()));
      data.put("utcTimestamp", String.valueOf(utcTimestamp));
      data.put("text", report.getText());
      data.put("reporterEmail", report.getEmail());
      data.put("screenName", screenName);
      data.put("screenshotDisabledByUser", feedbackView.isScreenshotDisabled() ? "true" : "false");

      // data from bundle
      data.put("userId", bundleData.get(Constants.USER_ID));
      // toString needs SESSION_ATTRIBUTES to be in the bundle.
      data.put("sessionAttributes", bundleData.get(Constants.SESSION_ATTRIBUTES).toString());

      data.put("platform", bundleData.get(Constants.PLATFORM));
      data.put("bundleVersion", bundleData.get(Constants.BUNDLE_VERSION));
      data.put("bundleShortVersion", bundleData.get(Constants.BUNDLE_SHORT_VERSION));
      data.put("bundleDisplayName", bundleData.get(Constants.BUNDLE_DISPLAY_NAME));
      data.put("bundleIdentifier", bundleData.get(Constants.BUNDLE_IDENTIFIER));
      data.put("testerId", bundleData.get(Constants.TESTER_ID));
      data.put("deviceData", bundleData.get(Constants.DEVICE_DATA));
      data.put(Constants.SDK_VERSION, "20190408-f555ebc-1.9.7");

      RequestParams form = new RequestParams(data);
      
      // get current screenshot
      screenshot = feedbackView.getScreenshot();

      byte[] compressedScreenshot = null;
      if (!feedbackView.isScreenshotDisabled() && screenshot != null) {
        // The compressed bytes are also handed to SubmitCallback, so a failed report can be stored
        // together with its screenshot.
        compressedScreenshot = BitmapCompressor.compress(screenshot);
        if (compressedScreenshot != null) {
          form.putFile("screenshot", new ByteArrayInputStream(compressedScreenshot));
        }
      }

      if (sendViaSession) {
        form.put("sessionToken", sessionToken);
        uploader.sendWithSessionToken(form, new SubmitCallback(data, compressedScreenshot));
      } else {
        form.put("token", token);
        uploader.sendWithToken(form, new SubmitCallback(data, compressedScreenshot));
      }
    } else {
      AlertDialog.Builder errorDialog = Dialogs.newAlertBuilder(this);

      // These checks follow the validation order; the two email branches are reached only when the
      // message is present and email is mandatory.
      if (feedbackMessage.isEmpty()) {
        errorDialog.setMessage("Can't send an empty message, please type something.");
        invalidMessage = true;
      } else if (reporterEmail.isEmpty()) {
        errorDialog.setMessage("Please enter your email address.");
        invalidEmail = true;
      } else if (!EmailValidator.isValid(reporterEmail)) {
        errorDialog.setMessage("Invalid email address, try again.");
        invalidEmail = true;
      }

      // Cancelling the error dialog moves focus to the field that failed validation.
      if (invalidMessage) {
        errorDialog.setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            feedbackView.focusMessage();
          }
        });
      } else if (invalidEmail) {
        errorDialog.setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            feedbackView.focusEmail();							
          }
        });
      }

      errorDialog.setCancelable(true);
      final AlertDialog dlg = errorDialog.create();
      if (!isFinishing()) {
        dlg.show();
      }

      feedbackView.onValidationFailed();
    }
  }

  private void hideKeyboard() {
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(feedbackView.getMessageField().getWindowToken(), 0);
    } catch (Exception e) {}
  }

  private OnCancelListener cancelListener = new OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialogInterface) {
      dialogInterface.dismiss();
      closeFeedback();
    }
  };

  private void saveEmail(String email) {
    // save email to shared preferences so it can be prefilled next time
    if (email != null && !email.isEmpty()) {
      try {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // This key must match the one loadEmail reads.
        editor.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);
        editor.commit();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * getPreferences is private to this activity; "" is returned when nothing is stored or reading
   * fails.
   */
  private String loadEmail() {
    try {
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      return preferences.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
    } catch (Throwable t) {}
    return "";
  }

  /**
   * The callback keeps the request map and screenshot bytes so a failed send can be saved for
   * later.
   */
  class SubmitCallback extends ResponseHandler {
    private final HashMap requestData;
    private final byte[] screenshotBytes;

    public SubmitCallback(HashMap requestData, byte[] screenshotBytes) {
      this.requestData = requestData;
      this.screenshotBytes = screenshotBytes;
    }

    @Override
    public void onStart() {
      super.onStart();

      // This shows the window's indeterminate progress indicator while the request runs;
      // showResult turns it off.
      getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    }

    @Override
    public void onSuccess(String body) {
      super.onSuccess(body);

      showResult(true);

      feedbackCallback.onFeedbackSent(report);
    }

    @Override
    public void onFailure(Throwable error, String body) {
      super.onFailure(error, body);

      showResult(false);
      // Failures are reported with code 1 together with the report built in submitFeedback.
      feedbackCallback.onFeedbackFailed(1, report);
    }

    private void showResult(boolean success) {
      getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

      if (!success) {
        // Failed reports are saved under apiKey, the same key onCreate loads stored feedback with.
        FeedbackStore.save(requestData, screenshotBytes, apiKey);
      }

      // Nulling sendingDialog means the thank-you dialog and the close timer run at most once per
      // send; a success and a failure get the same thank-you text.
      if (sendingDialog != null) {
        Dialogs.dismiss(sendingDialog);
        sendingDialog = null;

        AlertDialog.Builder bld = Dialogs.newAlertBuilder(ProvideFeedbackActivity.this);
        bld.setMessage("Thank you for your feedback.");
        final AlertDialog dialog = bld.create();

        if (!ProvideFeedbackActivity.this.isFinishing()) {
          dialog.show();
        }

        Log.d(Sdk.TAG, Constants.FEEDBACK_SENT_MESSAGE);

        // The task runs on the Timer's own thread after 2500 ms and cancels the timer so that
        // thread ends; it closes the screen only if nothing else has already finished it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            timer.cancel();
            if (!ProvideFeedbackActivity.this.isFinishing()) {
              Dialogs.dismiss(dialog);
              ProvideFeedbackActivity.this.finish();
            }
          }
        }, 2500);
      }
    }
  }
}
