/*
 * Stores and reads the latest heartbeat source as one string under "last_source" in the private
 * "heartbeat_source_gate" preferences file. Both methods hold the same lock and go through the
 * application context. A null service makes the getter return null, and a null context makes the
 * setter do nothing.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrenix.app.services.MainForegroundService;

public abstract class HeartbeatSourceGate
{
  // Serializes reads and writes of the last heartbeat source.
  public static final Object heartbeatLock = new Object();

  public static String getLastSource(final MainForegroundService service) {
    if (service == null) return null;
    synchronized (heartbeatLock) {
      Context application = service.getApplicationContext();
      SharedPreferences prefs = application.getSharedPreferences("heartbeat_source_gate", Context.MODE_PRIVATE);
      return prefs.getString("last_source", null);
    }
  }

  public static void setLastSource(final Context context, final String source) {
    if (context == null) return;
    synchronized (heartbeatLock) {
      Context application = context.getApplicationContext();
      SharedPreferences prefs = application.getSharedPreferences("heartbeat_source_gate", Context.MODE_PRIVATE);
      prefs.edit().putString("last_source", source).apply();
    }
  }
}
