/*
 * Runs the given Runnable on every click; both mode branches make the same call, so the result is
 * the same for any mode.
 */
package com.jalrenix.app.utils;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
	public final int mode;
	public final Runnable action;

	public RunnableClickListener(Runnable action, int mode) {
		this.mode = mode;
		this.action = action;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0:
				action.run();
				break;
			default:
				action.run();
				break;
		}
	}
}
