/*
 * Receives the outcome of a child record check: cleared, ready, or an error message.
 */
package com.jalrenix.app.utils;

public interface ChildRecordCallback {
    void onCleared();

    void onError(String message);

    void onReady();
}
