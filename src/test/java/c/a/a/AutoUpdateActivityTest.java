/*
 * Runs AutoUpdateActivity under Robolectric against a local StandInServer that serves files from a
 * temporary folder. The test class also acts as the activity's static update listener, recording
 * each callback by name in order. The tests cover a download that ends in the package installer,
 * the install result, a mandatory update offered again, the storage-permission path, a failed
 * download and missing extras.
 */
package c.a.a;

import static c.a.a.ProvideFeedbackActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateActivityTest implements AutoUpdateActivity.UpdateListener {
  @Rule
  public TemporaryFolder served = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Copy-on-write, so the test thread reads a consistent list while callbacks may add to it from
   * other threads.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  private final byte[] apk = new byte[50_000];
  private StandInServer server;

  public void onAccepted() {
    events.add("accepted");
  }

  public void onDismissed() {
    events.add("dismissed");
  }

  public void onDownloadStarted() {
    events.add("started");
  }

  public void onDownloadFinished() {
    events.add("finished");
  }

  @Before
  public void startServer() throws Exception {
    // A fixed seed gives the same 50,000 bytes every run; they are written as app.apk for the
    // server.
    new Random(7).nextBytes(apk);
    Files.write(served.newFile("app.apk").toPath(), apk);
    server = new StandInServer(0, served.getRoot());
    // The listener is static, so each test sets it again; one test clears it.
    AutoUpdateActivity.setListener(this);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private ActivityController<AutoUpdateActivity> start(String file, boolean mandatory, boolean permitted) {
    // Without the grant, the activity starts without storage permission and asks for it.
    if (permitted) {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    Intent intent = new Intent(app, AutoUpdateActivity.class)
        .putExtra("appName", "Shop")
        .putExtra("newVersion", "2.0")
        .putExtra("upgradeUrl", server.url() + "/" + file)
        .putExtra("isUpgradeMandatory", mandatory);
    // setup takes the activity through create, start and resume and makes it visible.
    return Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup();
  }

  private static IntentForResult installer(AutoUpdateActivity activity) throws Exception {
    // The installer is started only after the background download ends, so the test polls for it.
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("application/vnd.android.package-archive", started.intent.getType());
    return started;
  }

  @Test
  public void downloadsAndInstallsTheUpdate() throws Exception {
    AutoUpdateActivity activity = start("app.apk", false, true).get();
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

    IntentForResult install = installer(activity);
    File downloaded = new File(install.intent.getData().getPath());
    // The APK is downloaded into the app's external cache directory, with bytes identical to those
    // served.
    assertEquals(app.getExternalCacheDir(), downloaded.getParentFile());
    assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    assertEquals(List.of("started", "finished"), events);

    // Feeding RESULT_OK back as the installer's result yields "accepted" and finishes the
    // activity.
    shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
    assertEquals(List.of("started", "finished", "accepted"), events);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void installsWithoutAListener() throws Exception {
    AutoUpdateActivity.setListener(null);
    installer(start("app.apk", false, true).get());
  }

  @Test
  public void asksForStorageThenExplainsAndCanBeDismissed() {
    ActivityController<AutoUpdateActivity> controller = start("app.apk", false, false);
    assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);

    // Pausing and resuming after the unanswered permission request brings up the explanation
    // dialog; its negative button reports "dismissed" and finishes the activity.
    controller.pause().resume();
    AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("New version is available", shadowOf(explanation).getTitle().toString());
    explanation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("dismissed"), events);
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void mandatoryUpdateOffersTheInstallerAgain() throws Exception {
    AutoUpdateActivity activity = start("app.apk", true, true).get();
    // Cancelling the installer of a mandatory update shows "Update required". Its positive button
    // starts the installer again without a second download, as the unchanged events show.
    shadowOf(activity).receiveResult(installer(activity).intent, Activity.RESULT_CANCELED, null);

    AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Update required", shadowOf(required).getTitle().toString());
    required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    installer(activity);
    assertFalse(activity.isFinishing());
    assertEquals(List.of("started", "finished"), events);
  }

  @Test
  public void failedDownloadClosesTheDialogAndAsksForStorageAgain() throws Exception {
    // A file the server lacks makes the download fail: the progress dialog closes, storage
    // permission is asked for again, and no listener event fires.
    AutoUpdateActivity activity = start("missing.apk", false, true).get();
    Dialog progress = ShadowDialog.getLatestDialog();
    waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
    assertFalse(progress.isShowing());
    assertTrue(events.isEmpty());
  }

  @Test
  public void finishesWithoutExtras() {
    // With no extras, the activity finishes as soon as it is created.
    assertTrue(Robolectric.buildActivity(AutoUpdateActivity.class).create().get().isFinishing());
  }
}
