/*
 * Maps an action number to one ChildRecordCallback method. Actions 3 and 5 call onReady, action 1
 * calls onError with "timeout", and 0, 2, 4 and any other value, such as the 6 sent by
 * ChildVerifyTask, call onCleared.
 */
package com.jalrenix.app.utils;

/** Delivers one verifier outcome to the callback. */
public final class CallbackDispatch implements Runnable {
    public final int action;
    public final ChildRecordCallback callback;

    public CallbackDispatch(ChildRecordCallback callback, int action) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                callback.onCleared();
                return;
            case 1:
                callback.onError("timeout");
                return;
            case 2:
                callback.onCleared();
                return;
            case 3:
                callback.onReady();
                return;
            case 4:
                callback.onCleared();
                return;
            case 5:
                callback.onReady();
                return;
            default:
                callback.onCleared();
                return;
        }
    }
}
