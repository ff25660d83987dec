/*
 * Answer of ActivationGuard.fetchParentContact: the parent account's contact, as a ClipPayload of
 * (parentUid, phoneNumber, name) parsed by ActivationGuard.parseParentAccount (null when the answer
 * held none), or an error text.
 */
package com.jalrenix.app.utils;

public interface ResultCallback {
    void onResult(ClipPayload parentContact);

    void onError(String message);
}
