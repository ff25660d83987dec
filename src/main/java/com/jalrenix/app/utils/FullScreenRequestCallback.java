/*
 * Receives the outcome of a full-screen request as an OutcomeReceiver and only logs it under the
 * FullScreenGuard tag, naming the request by requestName; neither path changes state.
 */
package com.jalrenix.app.utils;

import android.os.OutcomeReceiver;
import android.util.Log;

import logging.AppLog;

/** Logs the system's answer to an R7c full-screen request. */
public final class FullScreenRequestCallback implements OutcomeReceiver<Void, Throwable> {
    public final String requestName;

    public FullScreenRequestCallback(String requestName) { this.requestName = requestName; }

    @Override public final void onError(Throwable e) {
        AppLog.logFailure(new StringBuilder("R7c: ").append(requestName).append(" full-screen request refused: "),
                e == null ? "?" : e.getMessage(), "FullScreenGuard");
    }

    @Override public final void onResult(Void result) {
        Log.w("FullScreenGuard", "R7c: " + requestName + " full-screen request approved");
    }
}
