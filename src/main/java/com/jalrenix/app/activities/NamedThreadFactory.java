/*
 * Creates the threads for background executors, with the kind fixed at construction choosing the
 * thread's name. Every kind except 1 builds a daemon thread, which does not keep the JVM alive on
 * its own. Kind 1 leaves both the name and the daemon setting to
 * LocalAIManager.createWorkerThread.
 */
package com.jalrenix.app.activities;

import com.jalrenix.app.ai.LocalAIManager;

import java.util.concurrent.ThreadFactory;

// Daemon thread factories for the app's background executors.
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread t;
        switch (this.kind) {
            case 0:
                t = new Thread(r, "js-screentime");
                t.setDaemon(true);
                return t;
            case 1:
                return LocalAIManager.createWorkerThread(r);
            case 2:
                t = new Thread(r, "JS-BankRefusal");
                t.setDaemon(true);
                return t;
            case 3:
                t = new Thread(r, "js-boot-snapshot");
                t.setDaemon(true);
                return t;
            // Any kind other than 0 to 3 gets the JS-PhoneFlowSignal name.
            default:
                t = new Thread(r, "JS-PhoneFlowSignal");
                t.setDaemon(true);
                return t;
        }
    }
}
