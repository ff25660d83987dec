/*
 * Failure listener whose callback does nothing, so a failed task is dropped silently.
 */
package com.jalrenix.app.utils;

import com.google.android.gms.tasks.OnFailureListener;

public final class IgnoreFailureListener implements OnFailureListener {
  @Override
  public final void onFailure(final Exception exception) {
  }
}
