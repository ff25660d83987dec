/*
 * Runs one of two calls, chosen by mode: 0 calls CallFlowState.enforceNow with the context and
 * arg, and any other mode passes them to BootEnforcer.requestEnforce.
 */
package com.jalrenix.app.utils;

import android.content.Context;

public final class TaskRunnable implements Runnable {
	public final int mode;
	public final Context context;
	public final String arg;

	public TaskRunnable(Context context, int mode, String arg) {
		this.mode = mode;
		this.context = context;
		this.arg = arg;
	}

	@Override
	public final void run() {
		final int m = mode;
		final String a = arg;
		final Context ctx = context;
		switch (m) {
			case 0:
				CallFlowState.enforceNow(ctx, 0, a);
				break;
			default:
				BootEnforcer.requestEnforce(ctx, a);
				break;
		}
	}
}
