/*
 * Measures itself at an exact width taken from the whole display width rather than the width the
 * parent offers, and leaves height to LinearLayout.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;

/**
 *
 * Simple layout that gives the proper widths to the context menu.
 *
 */
public class MaxWidthLayout extends LinearLayout {
    private final int minPadding =
        getResources()
            .getDimensionPixelOffset(R.dimen.browser_actions_context_menu_min_padding);
    private final int maxWidth =
        getResources()
            .getDimensionPixelOffset(R.dimen.browser_actions_context_menu_max_width);

    public MaxWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = getResources().getDisplayMetrics().widthPixels;
        // The width is the display width less the minimum padding on both sides, capped by the
        // maximum width; for example, a 1080 px display with 16 px padding and a 600 px cap gives
        // min(1048, 600) = 600.
        int width = Math.min(parentWidth - 2 * minPadding, maxWidth);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
