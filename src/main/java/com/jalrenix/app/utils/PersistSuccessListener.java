/*
 * Success callback that ignores the task's result and passes its stored context, key and value to
 * ParentalControlUtils.reauthenticateUser, so that call runs only after the task succeeds.
 */
package com.jalrenix.app.utils;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;

public final class PersistSuccessListener implements OnSuccessListener {
  public final String key;

  public final String value;

  public final Context context;

  public PersistSuccessListener(final Context context, final String key, final String value) {
    this.key = key;
    this.value = value;
    this.context = context;
  }

  @Override
  public final void onSuccess(final Object object) {
    ParentalControlUtils.reauthenticateUser(context, key, value);
  }
}
