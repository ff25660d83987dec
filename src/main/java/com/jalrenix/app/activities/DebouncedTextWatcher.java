/*
 * The pending array is a one-slot holder shared with the caller, so the watcher and whoever else
 * holds the array see the same scheduled task. Each edit cancels the task in that slot and stores
 * and posts a new one, which means a burst of typing leaves only the last task queued.
 */
package com.jalrenix.app.activities;

/**
 * Debounced text watcher: cancels any pending runnable and schedules a fresh one
 * 500 ms out, so it only runs after the user stops typing.
 */
public final class DebouncedTextWatcher
        implements android.text.TextWatcher {
    public final SignUpActivity activity;
    /**
     * Must have at least one element; only index 0 is used.
     */
    public final Runnable[] pending;
    public final android.os.Handler handler;

    public DebouncedTextWatcher(SignUpActivity activity, Runnable[] pending,
                         android.os.Handler handler) {
        this.activity = activity;
        this.pending = pending;
        this.handler = handler;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    @Override
    public final void afterTextChanged(android.text.Editable s) {
        if (pending[0] != null) {
            handler.removeCallbacks(pending[0]);
        }
        // The new DeferredStepTask, built with this watcher and 21, replaces the cancelled one in the slot, so
        // at most one task is queued through this array at a time.
        pending[0] = new androidx.activity.DeferredStepTask(this, 21);
        handler.postDelayed(pending[0], 500);
    }
}
