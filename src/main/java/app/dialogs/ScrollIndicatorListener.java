/*
 * On every scroll change, compares the bottom of the scroll view's first child with the bottom of
 * the visible area. The indicator is shown only while content remains below.
 */
package app.dialogs;

import android.view.View;
import android.widget.ScrollView;

// Scroll indicator listener — hides the indicator once the content is scrolled to the bottom
public final class ScrollIndicatorListener implements View.OnScrollChangeListener {
    public final ScrollView scrollView;
    public final View scrollIndicator;

    public ScrollIndicatorListener(ScrollView scrollView, View indicator) {
        this.scrollView = scrollView;
        this.scrollIndicator = indicator;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        ScrollView scrollView = this.scrollView;
        View scrollIndicator = this.scrollIndicator;

        View child = scrollView.getChildAt(0);
        // With no child in the ScrollView, the indicator keeps its current visibility.
        if (child == null) return;

        int contentBottom = child.getBottom();
        int visibleHeight = scrollView.getHeight();
        // For example, child bottom 2000, height 800 and scrollY 1200 give 0, which hides the
        // indicator. A scrollY of 1100 gives 100, so it stays visible. Zero or less hides it.
        int remainingScroll = contentBottom - (scrollView.getScrollY() + visibleHeight);

        if (remainingScroll <= 0) {
            scrollIndicator.setVisibility(View.GONE); // at bottom
        } else {
            scrollIndicator.setVisibility(View.VISIBLE); // still scrollable
        }
    }
}
