/*
 * Callback that receives a package name together with the download URL of its icon.
 */
package com.jalrenix.app.utils;

public interface IconCallback {
    void onIconLoaded(String packageName, String downloadUrl);
}
