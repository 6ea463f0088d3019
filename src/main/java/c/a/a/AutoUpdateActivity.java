/*
 * Downloads an update APK and hands it to the system package installer. onCreate reads the app
 * name, version, download URL and mandatory flag from the intent extras. onResume checks storage
 * permission, shows a non-cancelable progress dialog and starts a Downloader; its callbacks update
 * that dialog and, when the download completes, launch the installer for a result. When the
 * installer returns, a mandatory upgrade keeps the user choosing between reinstalling and exiting;
 * otherwise the static UpdateListener hears that the update was accepted. The listener is static,
 * so setListener must be called before the activity starts, or the accept and dismiss outcomes are
 * only logged.
 */
package c.a.a;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Method;

import unnamed.ActivityConfigurator;
import unnamed.Dialogs;
import unnamed.Downloader;
import unnamed.Permissions;
import unnamed.Sdk;

public class AutoUpdateActivity extends Activity implements Downloader.Listener {

	/**
	 * These are callbacks to the host app: onAccepted and onDismissed fire from
	 * notifyListenerAndFinish just before finish, and the download pair fire from the Downloader
	 * callbacks.
	 */
	public interface UpdateListener {
		void	onAccepted();
		void	onDismissed();
		
		void	onDownloadStarted();
		void	onDownloadFinished();
	}

	final private String				mimeType = "application/vnd.android.package-archive";
	final private int					installRequestCode = 1;

	private ProgressDialog				progressDialog;
	private Downloader					downloader;
	private File						apkFile;
	/**
	 * This is set when the installer result comes back, so later onResume calls do not start the
	 * download again.
	 */
	private boolean						installAttempted = false;
	private boolean						upgradeMandatory = false;

	private String						appName = null;
	private String						newVersion = null;
	private String						upgradeUrl = null;
	private static UpdateListener		listener;

	public static void setListener(UpdateListener updateListener) {
		listener = updateListener;
	}
	/**
	 * This stays true until the first runtime permission request; after that,
	 * ensureStoragePermission shows an explanation dialog before it asks again.
	 */
	private boolean permissionPending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		installAttempted = false;
		ActivityConfigurator.configure(this);
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			appName = extras.getString("appName");
			newVersion = extras.getString("newVersion");
			upgradeUrl = extras.getString("upgradeUrl");
			upgradeMandatory = extras.getBoolean("isUpgradeMandatory");
		} else {
			// Without extras there is nothing to download, so the activity closes and the update
			// fields stay null.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A non-null dialog means an earlier onResume already started a Downloader, so this return
		// stops a second one; onFailed clears the dialog, which lets a later resume retry.
		if (progressDialog != null) {
			Log.d(Sdk.TAG, "Second call to onResume");
			return;
		}

		// Once the installer has returned, onActivityResult drives the flow, and starting the
		// download here again would loop back into the installer.
		if (installAttempted) {
			return;
		}

		// Check if we have write permission
		if (!Permissions.hasStoragePermission(this)) {
      // The permission request is answered asynchronously; the activity resumes after the system
      // prompt closes and runs this check again.
      ensureStoragePermission();
    	return;
		}
		
    // set an empty background layout as content view, the ProgressDialog shows the progress
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(Color.LTGRAY);
		setContentView(rootLayout);
    
		// start downloading of new APK file
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// Max 0 and indeterminate mode stay in place until onProgress reports a total size.
		progressDialog.setMax(0);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Downloading " + appName + " " + newVersion);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setOnKeyListener(backKeyListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The format receives the progress and max values, which onProgress sets in KB.
			progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
		}
		progressDialog.show();
		// The fixed file name means each download overwrites the previous APK in the same
		// directory.
		apkFile = new File( getDownloadDir(this), "/testfairy-upgrade-1.apk");
		downloader = new Downloader(upgradeUrl, apkFile);
		downloader.setListener(this);
		downloader.start();
	}

  private void requestStoragePermission() {
    try {
      // requestPermissions is found by reflection so the call still runs on platforms without it;
      // any failure is swallowed, and the outcome shows up only through the next onResume check.
      Method method = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
      method.invoke(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1000);
    } catch (Throwable e) {
      // ignore
    }
  }

  /**
   * The first call asks directly. Later calls show an explanation whose positive button asks again
   * and whose negative button reports a dismissal and finishes.
   */
  private void ensureStoragePermission() {
    if (permissionPending) {
      permissionPending = false;
      requestStoragePermission();
    } else {
      // permission was already requested once, explain why it is needed before asking again
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Dialogs.dismiss(dialog);
          requestStoragePermission();
				}
			};
      DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          notifyListenerAndFinish(true);
        }
      };
			AlertDialog.Builder builder = Dialogs.newAlertBuilder(this)
					.setTitle("New version is available")
					.setMessage("In order to download and save the update, we need to access your device storage")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_popup_sync)
					.setPositiveButton("Get the new version", positiveListener)
          			.setNegativeButton("don't update", negativeListener);
			// Showing a dialog on a finishing activity can throw a window token error, hence both
			// the check and the catch.
			if (!this.isFinishing()) {
				try {
					builder.show();
				} catch (Exception e) {}
			}

    }
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// The dialog is dismissed so its window does not outlive the activity, and the
			// Downloader is cancelled so it stops working for a destroyed screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				Log.v(Sdk.TAG, "Dismissing previous dialog, because visible");
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}

		try {
			if (downloader != null) {
				downloader.cancel();
			}
		} catch (Exception e){}
	}

	/// Downloader.Listener
	
	@Override
	public void onStarted() {
		if (listener != null) {
			listener.onDownloadStarted();
		}
	}

	@Override
	public void onFailed() {
		// Clearing progressDialog lets the next onResume start a fresh download.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
    // since the progressDialog was closed, to try to ask for permission now
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ensureStoragePermission();
      }
    });
	}

	@Override
	public void onCompleted() {
		Log.d(Sdk.TAG, "onDownloadCompleted: ");
		if (listener != null) {
			listener.onDownloadFinished();
		}
		// Only the dialog update is posted to the UI thread; installUpdate runs directly on the
		// thread that delivered onCompleted.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
				progressDialog.setMessage("Running installer");
				progressDialog.setIndeterminate(true);
				progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		installUpdate();
	}
	
	private void installUpdate() {
		// temporarily clear the VM policy while launching the installer
		StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// EXTRA_RETURN_RESULT asks the installer to return a result, so onActivityResult runs when
		// it closes.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getApplicationInfo().packageName);
		startActivityForResult(intent, installRequestCode);

		StrictMode.setVmPolicy(vmPolicy);		
	}
	
	@Override
	public void onProgress(final long downloadedBytes, final long totalBytes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.setIndeterminate(false);
					// Shifting right by 10 divides by 1024 to get KB; for example, 5,242,880 bytes
					// >> 10 = 5120 KB, which keeps the values within int range for the dialog.
					progressDialog.setMax((int)(totalBytes>>10));
					progressDialog.setProgress((int)(downloadedBytes>>10));
				} catch (Exception e ){
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// installAttempted is set only for the installer request code, but the mandatory check
		// below runs for any result, whatever the resultCode.
		if (requestCode == installRequestCode) {
			installAttempted = true;
		}
		if (upgradeMandatory) {
			// The mandatory dialog offers Install, which relaunches the installer, or Exit, which
			// goes to the home screen and ends the process; it cannot be dismissed with back.
			Dialogs.newAlertBuilder(this).setTitle("Update required")
					.setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
					.setPositiveButton("Install", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// install again
							installUpdate();
						}
					})
					.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							System.exit(0);
						}
					}).setIcon(android.R.drawable.ic_popup_sync)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning true for back consumes both its down and up events, so
							// back never closes the dialog.
							return keyCode == KeyEvent.KEYCODE_BACK;
						}
					})
					.setOnCancelListener(null)
					.show();
		} else {
			notifyListenerAndFinish(false);
		}
	}
	
	private File getDownloadDir(Context context) {
    File dir = null;
    // getExternalCacheDir appeared in API 8, so older platforms build the same path by hand; when
    // no external directory is usable, the internal cache directory is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache/");
      if (dir.exists() || dir.mkdirs()) {
        return dir;
      }
    } else {
      // Version 2.2 Froyo and above. external storage
      dir = context.getExternalCacheDir();
      if (dir != null) {
        return dir;
      }
    }
		return context.getCacheDir();
	}
	
	/**
	 * isDismissed chooses between onDismissed and onAccepted; finish runs even when no listener is
	 * set.
	 */
	private void notifyListenerAndFinish(boolean isDismissed) {
		if (listener == null) {
			Log.e(Sdk.TAG, "AutoUpdateActivityListener must be set before starting AutoUpdateActivity");
		} else {
			if (isDismissed) {
				listener.onDismissed();
			} else {
				listener.onAccepted();
			}
		}
		 
		finish();
	}
	
	/**
	 * Only the back key's ACTION_DOWN is handled, and it counts as a dismissal; finishing then
	 * lets onDestroy cancel the download.
	 */
	private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.v(Sdk.TAG, "User pressed on back button");
				Dialogs.dismiss(dialog);
				notifyListenerAndFinish(true);
				return true;
			}
	
			return false;
		}
	};
}
