/*
 * Measures a MaxWidthLayout with unspecified specs at mdpi, where one dp is one pixel. A
 * 320dp-wide screen leaves 20 on each side, so 320 − 40 = 280, and a 1024dp screen is held to 500.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MaxWidthLayoutTest {
  private static int measuredWidth() {
    MaxWidthLayout layout = new MaxWidthLayout(RuntimeEnvironment.getApplication(), null);
    // Unspecified specs leave the width to the layout's own limits.
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    layout.measure(unspecified, unspecified);
    return layout.getMeasuredWidth();
  }

  @Test
  @Config(qualifiers = "w320dp-h600dp-mdpi")
  public void narrowScreenLeavesTheMinPaddingOnBothSides() {
    assertEquals(320 - 2 * 20, measuredWidth());
  }

  @Test
  @Config(qualifiers = "w1024dp-h768dp-mdpi")
  public void wideScreenIsHeldToTheMaxWidth() {
    assertEquals(500, measuredWidth());
  }
}
