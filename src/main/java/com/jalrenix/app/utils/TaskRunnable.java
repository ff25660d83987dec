/*
 * Runs one of two calls, chosen by mode: 0 calls CallFlowState.enforceNow with the context and
 * reason, and any other mode passes them to BootEnforcer.requestEnforce.
 */
package com.jalrenix.app.utils;

import android.content.Context;

public final class TaskRunnable implements Runnable {
	public final int mode;
	public final Context context;
	public final String reason;

	public TaskRunnable(Context context, int mode, String reason) {
		this.mode = mode;
		this.context = context;
		this.reason = reason;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				CallFlowState.enforceNow(context, 0, reason);
				break;
			default:
				BootEnforcer.requestEnforce(context, reason);
				break;
		}
	}
}
