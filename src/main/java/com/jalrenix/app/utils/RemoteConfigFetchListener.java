/*
 * Completion callback for the fetchAndActivate started in ChildRemoteConfigFlags.initialize. On
 * failure it only logs a warning, and the defaults already installed stay in effect.
 */
package com.jalrenix.app.utils;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Objects;

public final class RemoteConfigFetchListener implements OnCompleteListener {

  @Override
  public final void onComplete(final Task task) {
    if (task.isSuccessful()) {
      Objects.toString(task.getResult());
    } else {
      Log.w("ChildRemoteConfigFlags", "Remote Config fetch failed; keeping safe defaults.");
    }
  }
}
