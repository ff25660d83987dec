/*
 * Runs one of two jobs chosen by the slot given at construction. Slot 0 treats the payload as a
 * ContentFilteringVpnService. It makes up to three tries to bring up a block-all VPN, then drains
 * the tunnel on the calling thread until it is interrupted or a read fails. If consent is missing
 * or every try fails, it launches the VPN consent flow. Any other slot treats the payload as a
 * BootPolicy and records a heartbeat acknowledgement, passing the delay field along as the value.
 */
package com.jalrenix.app.services;

import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ForeignVpnGuard;
import com.jalrenix.app.utils.AutostartHelper;

import java.io.FileInputStream;

public final class DelayedTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the block-all VPN job, and every other value is the
     * heartbeat acknowledgement.
     */
    public final int caseIndex;
    public final Runnable payload;
    public final long initialDelayMillis;

    public DelayedTask(Runnable payload, long initialDelayMillis, int slot) {
        this.caseIndex = slot;

        this.payload = payload;
        this.initialDelayMillis = initialDelayMillis;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                ContentFilteringVpnService service = (ContentFilteringVpnService) this.payload;
                long firstAttemptDelay = this.initialDelayMillis;

                int retry;
                // Each try sleeps first, so with an initial delay of 1000 ms the tries start about
                // 1000, 3000 and 8000 ms after run begins, not counting time spent inside each
                // try.
                long[] delays = new long[]{firstAttemptDelay, 2000L, 5000L};

                for (retry = 0; retry < 3; ++retry) {
                    try {
                        Thread.sleep(delays[retry]);
                        int attempt = retry + 1;
                        // A non-null consent intent means no VPN can be created yet and retrying
                        // cannot help, so the loop stops and the consent flow is launched instead.
                        if (VpnService.prepare(service) != null) {
                            Log.e("ContentFilteringVpn", "VPN permission NOT granted — need user consent");
                            Handler handler = ForeignVpnGuard.handler;
                            if (handler != null) {
                                handler.post(new androidx.activity.DeferredStepTask("blockAll: VPN not grantable", 27));
                            }
                            service.requestVpnConsent();
                            return;
                        }
                        service.establishBlockAllVpn();
                        if (service.vpnInterface != null) {
                            service.updateStatus("internet_paused");
                            // Read and discard packets while the block-all tunnel is up
                            try (FileInputStream stream = new FileInputStream(service.vpnInterface.getFileDescriptor())) {
                                byte[] packet = new byte[32767];
                                while (!Thread.currentThread().isInterrupted()) {
                                    // An empty or end-of-stream read is followed by a 100 ms pause
                                    // so the loop does not spin; an interrupt during the pause
                                    // restores the interrupt flag and exits.
                                    if (stream.read(packet) <= 0) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException sleepInterrupted) {
                                            Thread.currentThread().interrupt();
                                            return;
                                        }
                                    }
                                }
                                return;
                            } catch (Exception readError) {
                                Log.e("ContentFilteringVpn", "BlockAll read error", readError);
                                Thread current = Thread.currentThread();
                                // A restart is posted after 3 s only if block-all is still wanted,
                                // this thread is still the registered block-all thread and it was
                                // not interrupted, so a tunnel stopped on purpose is not reopened.
                                if (service.blockingAll && service.vpnThread == current && !current.isInterrupted()) {
                                    service.vpnHandler.postDelayed(new androidx.appcompat.app.ScrollHintSearchRestartRunnable(24, service, current), 3000L);
                                }
                                return;
                            }
                        }
                        Log.e("ContentFilteringVpn", "Block-all VPN establish() returned null (attempt " + attempt + ")");
                        ParcelFileDescriptor staleInterface = service.vpnInterface;
                        if (staleInterface != null) {
                            try {
                                staleInterface.close();
                            } catch (Exception ignored) {
                            }
                            service.vpnInterface = null;
                        }
                    } catch (InterruptedException interrupted) {
                        return;
                    } catch (Exception exception) {
                        Log.e("ContentFilteringVpn", "Block-all configure error (attempt " + (retry + 1) + ")", exception);
                    }
                }

                // Reached only after three tries without a usable interface: the status becomes
                // offline, a failure event is sent when a child UID is known, and consent is
                // requested again.
                Log.e("ContentFilteringVpn", "All blockAll retries failed — VPN cannot be established");
                service.updateStatus("offline");
                String childUid = service.childUid;
                if (childUid != null) {
                    AutostartHelper.setDegraded(service, childUid, "VPN_ESTABLISH_FAILED");
                }

                service.requestVpnConsent();
                return;

            }
            default:
        }
        AppHealthUtils.recordHeartbeatAck(initialDelayMillis, ((BootPolicy) (this.payload)).service);

    }
}
