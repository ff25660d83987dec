/*
 * Recomputes the target view's height on each global layout pass: the ScrollView's content height
 * minus the anchor's height without the target, capped at maxHeight. When the result is below
 * minHeight the target is hidden instead. Layout params are set only when height or visibility
 * actually changes.
 */
package com.jalrenix.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Sizes a target view to the room left in a {@link ScrollView}'s content area (height minus
 * vertical padding) below the anchor content, capped at a maximum. When the room is below
 * the minimum, the target is hidden instead.
 */
public final class KeyboardAwareResizer implements ViewTreeObserver.OnGlobalLayoutListener {

	public final ScrollView scrollView;
	public final View resizeTarget;
	public final View anchorView;
	public final int maxHeight;
	public final int minHeight;

	/**
	 * @param scrollView    content ScrollView (height anchor = its content-area)
	 * @param resizeTarget  view whose height is driven to fill the free space
	 * @param anchorView    content measured against the content-area, including the target
	 * @param maxHeightPx   the target never grows beyond this height
	 * @param minHeightPx   below this, the target is hidden instead of drawn cramped
	 */
	public KeyboardAwareResizer(
			ScrollView scrollView,
			View resizeTarget,
			View anchorView,
			int maxHeightPx,
			int minHeightPx
	) {
		this.scrollView = scrollView;
		this.resizeTarget = resizeTarget;
		this.anchorView = anchorView;
		this.maxHeight = maxHeightPx;
		this.minHeight = minHeightPx;
	}

	@Override
	public final void onGlobalLayout() {
		// Example: a ScrollView 800 high with 16 px top and bottom padding gives 768. An anchor
		// 900 high holding a visible 300 target gives base 600 and 168 available. With max 400 and
		// min 120 the target becomes 168; with min 200 it is hidden.
		int contentHeight = scrollView.getHeight()
				- scrollView.getPaddingTop()
				- scrollView.getPaddingBottom();
		if (contentHeight <= 0) return; // not laid out yet

		// The anchor's height without the target's current share.
		int targetH = resizeTarget.getVisibility() == android.view.View.GONE ? 0 : resizeTarget.getHeight();
		// The target's own height is taken out first, so a large target does not shrink its own
		// room on the next pass.
		int anchorBaseH = anchorView.getHeight() - targetH;
		int availableH = contentHeight - anchorBaseH;

		int desiredH = Math.min(maxHeight, availableH);

		// A negative available height also falls below any non-negative minHeight and hides the
		// target.
		if (desiredH < minHeight) {
			desiredH = 0;
		}
		if (desiredH == 0) {
			if (resizeTarget.getVisibility() != android.view.View.GONE) {
				resizeTarget.setVisibility(android.view.View.GONE);
			}
		} else {
			android.view.ViewGroup.LayoutParams lp = resizeTarget.getLayoutParams();
			boolean changed = false;
			if (lp.height != desiredH) {
				lp.height = desiredH;
				changed = true;
			}
			if (resizeTarget.getVisibility() != android.view.View.VISIBLE) {
				resizeTarget.setVisibility(android.view.View.VISIBLE);
				changed = true;
			}
			// setLayoutParams requests a new layout, so calling it only on a change keeps this
			// listener from looping on every pass.
			if (changed) {
				resizeTarget.setLayoutParams(lp);
			}
		}
	}
}
