/*
 * The main service's timed steps, chosen by kind: 0 the once-a-second enforcement pass, 1 the
 * socket-outage check (posted 20.5 s after the socket went down), 2 the REST policy resync, 4 the
 * merge of installed apps once both reads of uploadApps are in (arg: the AtomicReference holding
 * package → install request status), 5 the end of the call flow (3 s after a call), 6 the end of
 * the call hold (10 s after a call).
 */
package com.jalrenix.app.services;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class MainServiceTask implements Runnable {
    public final MainForegroundService service;
    public final int kind;
    public final Object arg;

    public MainServiceTask(MainForegroundService service, int kind, Object arg) {
        this.service = service;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                service.tick();
                break;
            case 1:
                service.onSocketOutage();
                break;
            case 2:
                service.resyncPolicy();
                break;
            case 4:
                service.mergeInstalledApps((Map<String, String>) ((AtomicReference) arg).get());
                break;
            case 5:
                MainForegroundService.callFlowActive = false;
                break;
            case 6:
            default:
                MainForegroundService.callHold = false;
                break;
        }
    }
}
