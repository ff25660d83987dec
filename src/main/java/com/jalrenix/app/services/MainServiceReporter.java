/*
 * The main service as seen from the boot enforcer and the authoritative policy pull: it carries
 * the running MainForegroundService, whose verdicts (shouldBlockPackage, shouldResumePackage) and
 * live policy the enforcer and the snapshot writer read, and whose applyScreenLock a confirmed
 * pull applies. kind records why it was made: 0 the standing bridge of a running service
 * (BootEnforcer.mainReporter), 3 the REST confirmation of a first screenLock event.
 */
package com.jalrenix.app.services;

public final class MainServiceReporter {
    public final MainForegroundService service;
    public final int kind;

    public MainServiceReporter(MainForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }
}
