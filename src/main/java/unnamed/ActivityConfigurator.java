package unnamed;

import android.app.Activity;

public final class ActivityConfigurator {
  /** Gives the screen the host application's theme, when it declares one. */
  public static void configure(Activity activity) {
    int theme = activity.getApplicationInfo().theme;
    if (theme != 0) {
      activity.setTheme(theme);
    }
  }
}
