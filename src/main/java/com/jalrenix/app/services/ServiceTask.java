/*
 * Small service steps run on a handler or thread, chosen by kind: 5 ends the main service after
 * the "uninstall protection off" cleanup, 8 drains a block-all tunnel (reads and discards every
 * packet until interrupted or the descriptor closes), 9 stops the gap-cover tunnel.
 */
package com.jalrenix.app.services;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;

public final class ServiceTask implements Runnable {
    /** MainForegroundService (5), the tun ParcelFileDescriptor (8) or PauseGapCoverVpnService (9). */
    public final Object target;
    public final int kind;

    public ServiceTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                MainForegroundService service = (MainForegroundService) target;
                Log.w(MainForegroundService.TAG, "performFullCleanup: stopping the main service");
                try {
                    service.stopForeground(true);
                } catch (Exception ignored) {
                }
                service.stopSelf();
                break;
            }
            case 8: {
                ParcelFileDescriptor tun = (ParcelFileDescriptor) target;
                byte[] packet = new byte[32767];
                try (FileInputStream in = new FileInputStream(tun.getFileDescriptor())) {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Nothing is forwarded: every packet is dropped, which is the block.
                        if (in.read(packet) <= 0) {
                            Thread.sleep(100L);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Log.w("PauseGapCoverVpn", "gap cover drain ended: " + e.getMessage());
                }
                break;
            }
            case 9:
            default:
                ((PauseGapCoverVpnService) target).stopTunnel();
                break;
        }
    }
}
