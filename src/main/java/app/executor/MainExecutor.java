/*
 * Wraps an ExecutorService in a SerialExecutor and routes execute calls to it. An
 * ExecutorDispatcher is built over that same executor.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import callbacks.IconUploadCallback;

import dispatch.ExecutorDispatcher;

import java.util.concurrent.ExecutorService;

import work.SerialExecutor;

/**
 * Runs tasks on a serial executor built over the given service; also holds a main-thread handler.
 */
public final class MainExecutor {

    public final Handler mainHandler     = new Handler(Looper.getMainLooper());
    /**
     * This is created during field initialization with this, before the constructor body has set
     * executor and dispatcher.
     */
    public final IconUploadCallback notifyCallback = new IconUploadCallback(this, 1);

    public final SerialExecutor executor;
    public final ExecutorDispatcher  dispatcher;

    public MainExecutor(ExecutorService executorService) {
        // executor must be assigned first, because dispatcher takes it as its argument; reading a
        // blank final field before assignment would not compile.
        executor = new SerialExecutor(executorService);
        dispatcher = new ExecutorDispatcher(executor);
    }

    public final void execute(Runnable command) {
            executor.execute(command);
    }

}
