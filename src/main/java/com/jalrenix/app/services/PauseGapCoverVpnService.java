/*
 * Holds a main-process VPN tunnel while the Internet is paused, but only after checking the stored
 * pause flag and VPN consent. onStartCommand establishes the tunnel, hands its descriptor to a
 * worker thread and posts a delayed task on the main handler. stopTunnel undoes all three steps
 * and is reached from the stop action, a failed start, revocation and destruction. tunnelFd
 * doubles as the "running" flag, so a second cover request while a tunnel exists does nothing.
 */
package com.jalrenix.app.services;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jalrenix.app.utils.ParentalControlUtils;

/**
 * A {@link VpnService} that runs in the main process and holds a tunnel
 * while the Internet is paused, covering the gap while the :vpn tunnel
 * restarts.
 *
 * Started with {@link #ACTION_GAP_COVER} and stopped with
 * {@link #ACTION_GAP_STOP}. When another tunnel of this app takes over,
 * onRevoke() / onUnbind() tear this one down.
 */
public class PauseGapCoverVpnService extends VpnService {

    static final String ACTION_GAP_COVER = "com.jalrenix.app.services.GAP_COVER";
    static final String ACTION_GAP_STOP = "com.jalrenix.app.services.GAP_STOP";
    // Delay before the follow-up task runs once the tunnel is up.
    private static final long SAFETY_MARGIN_MS = 1000;
    /**
     * Non-null only while a tunnel is held; stopTunnel sets it back to null.
     */
    public ParcelFileDescriptor tunnelFd;
    public Thread tunnelThread;
    /**
     * Bound to the main looper, so the delayed task and the onUnbind task run on the main thread,
     * and removeCallbacksAndMessages(null) can clear them both.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final androidx.activity.PeriodicCheckTask teardownRunnable = new androidx.activity.PeriodicCheckTask(this, 17);

    /**
     * Cancels pending callbacks, stops the tunnel thread, closes the
     * tunnel descriptor and stops the service.
     */
    public final void stopTunnel() {
        // Pending callbacks are cleared first, so the delayed teardownRunnable or an onUnbind task
        // cannot run after the tunnel is gone.
        mainHandler.removeCallbacksAndMessages(null);
        if (tunnelThread != null) {
            // interrupt() only signals the thread and does not wait for it, so the thread may
            // still be finishing when the descriptor is closed below.
            tunnelThread.interrupt();
            tunnelThread = null;
        }
        if (tunnelFd != null) {
            try {
                tunnelFd.close();
            } catch (Exception ignored) {
                // Already closed.
            }
            tunnelFd = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Covers the case where the system destroys the service without a stop action, so the
        // descriptor is still closed.
        stopTunnel();
        super.onDestroy();
    }

    // Another VpnService of this app took over.
    @Override
    public void onRevoke() {
        Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: handover — another tunnel of this app took over)");
        stopTunnel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_GAP_STOP.equals(action)) {
            if (tunnelFd != null) {
                // Logs only when a tunnel was actually up; the stop itself runs either way.
                Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: resume / stop requested)");
            }
            stopTunnel();
            return START_NOT_STICKY;
        }
        // Any other or missing action falls through to the final return without doing anything.
        if (ACTION_GAP_COVER.equals(action) && tunnelFd == null) {
            // Only cover the gap while the Internet is still paused.
            boolean pauseActive;
            try {
                // Reads "internetPaused" from "com.jalrenix.app.cache", defaulting to false.
                // Any error counts as "not paused", so the tunnel is never raised on an unreadable
                // flag.
                pauseActive = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE)
                                             .getBoolean("internetPaused", false);
            } catch (Throwable t) {
                pauseActive = false;
            }
            if (!pauseActive) {
                stopSelf();
                return START_NOT_STICKY;
            }
            try {
                Intent prepareIntent = VpnService.prepare(this);
                // No VPN consent: nothing can be established here.
                if (prepareIntent != null) {
                    Log.w("PauseGapCoverVpn", "D45a: gap cover impossible — no VPN consent (D45-b path owns that case)");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                Builder builder = new Builder();
                ParentalControlUtils.configureBlockAllVpn(builder, getPackageName());
                // establish() can return null, for example when consent was withdrawn after
                // prepare().
                tunnelFd = builder.establish();
                if (tunnelFd == null) {
                    Log.w("PauseGapCoverVpn", "D45a: gap cover establish() returned null — leaving it to the :vpn restart");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                Log.w(
                    "PauseGapCoverVpn",
                    "D45a: gap cover UP (main process) epoch=" + System.currentTimeMillis());
                tunnelThread = new Thread(new ServiceTask(tunnelFd, 8), "GapCoverVpnThread");
                tunnelThread.start();
                // Runs teardownRunnable 1000 ms after the tunnel is up, unless stopTunnel clears
                // it first.
                mainHandler.postDelayed(teardownRunnable, SAFETY_MARGIN_MS);
            } catch (Throwable t) {
                Log.w("PauseGapCoverVpn", "D45a: gap cover failed: " + t.getMessage());
                // Whatever part was set up before the failure is released.
                stopTunnel();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The system unbound this tunnel's interface: another tunnel took over.
        if (tunnelFd != null) {
            Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: handover — the system unbound this tunnel's interface; the :vpn tunnel took over)");
            // The task is posted to the main thread rather than run inside onUnbind.
            mainHandler.post(new ServiceTask(this, 9));
        }
        return super.onUnbind(intent);
    }
}
