/*
 * Packs many unrelated Runnable bodies into one class: the constructor stores a selector and a
 * target, and run() casts the target to the type that selector expects and performs one step on
 * it. Several cases post this same instance again through a handler or an animation post, which
 * makes a polling loop that ends when its condition fails or its owner finishes. The longer bodies
 * live in private helpers: b() with a() reads and clears invalidated table ids, c() sleeps on a
 * scheduler, and d() trims and rebuilds a disk cache under that cache's monitor.
 */
package androidx.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.VpnService;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.d2_2;
import androidx.work.Worker;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.jalrenix.app.ai.CollectionUtils;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.activities.GpsEnforcerActivity;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.activities.YouTubeBlockedActivity;
import com.jalrenix.app.services.BootGuardService;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.services.PauseGapCoverVpnService;
import com.jalrenix.app.utils.ForeignVpnGuard;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

import cache.DiskCache;
import streams.BufferingSink;
import streams.CacheLog;
import streams.NullSink;
import support.Checks;
import viewsupport.ViewPosting;
import viewsupport.ViewRegistry;

// Runs one of several merged tasks, selected by a.
public final class j_2 implements Runnable {
    /**
     * Any value without its own case reaches the default branch and calls d(), so b must then be a
     * DiskCache.
     */
    public final int a;
    /**
     * The required type depends on a; a mismatch only shows up as ClassCastException when run()
     * executes.
     */
    public final Object b;

    public j_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    // Collects the invalidated table ids under the read lock and notifies the observers.
    private final void b() {
        Set set;
        // The read side of closeLock is held for the whole refresh and released in the finally
        // block, including on the early returns and on failure.
        Lock readLock = ((tracking.TableTracker) this.b).database.closeLock.readLock();
        Checks.checkNotNull(readLock, "readWriteLock.readLock()");
        readLock.lock();
        try {
            if (!((tracking.TableTracker) this.b).isReady()) {
                return;
            }
            // compareAndSet clears the pending flag atomically, so when two runs race only one of
            // them goes on to read the log.
            if (!((tracking.TableTracker) this.b).pendingRefresh.compareAndSet(true, false)) {
                return;
            }
            if (((tracking.TableTracker) this.b).database.getHelper().getWritableDatabase().inTransaction()) {
                return;
            }
            storage.WritableDatabase writableDatabase = ((tracking.TableTracker) this.b).database.getHelper().getWritableDatabase();
            // a() reads the flagged rows and then resets them, so running it inside one
            // transaction commits the read and the reset together.
            writableDatabase.beginTransaction();
            try {
                set = a();
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (IllegalStateException e) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
            set = collections.EmptySets.EMPTY;
        } catch (SQLiteException e2) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e2);
            set = collections.EmptySets.EMPTY;
        } finally {
            ((tracking.TableTracker) this.b).getClass();
            readLock.unlock();
        }
        // Observers are notified only after the read lock has been released, and only when at
        // least one table id was found.
        if (!set.isEmpty()) {
            // The observer collection is walked while holding its monitor, so code that also
            // synchronizes on it cannot change it mid-walk.
            synchronized (((tracking.TableTracker) this.b).observers) {
                Iterator it = ((tracking.TableTracker) this.b).observers.iterator();
                while (true) {
                    maps.EntryIterator entries = (maps.EntryIterator) it;
                    if (!entries.hasNext()) {
                        return;
                    } else {
                        ((tracking.ObserverEntry) ((Map.Entry) entries.next()).getValue()).notifyTables(set);
                    }
                }
            }
        }
    }

    // Waits until the scheduler's next deadline; -1 ends the loop.
    private final void c() {
        while (true) {
            // A result of -1 ends the loop, a positive value is waited out, and any other value
            // loops again at once.
            long waitNanos = ((scheduling.TaskScheduler) this.b).nextWaitNanos(System.nanoTime());
            if (waitNanos == -1) {
                return;
            }
            if (waitNanos > 0) {
                scheduling.TaskScheduler scheduler = (scheduling.TaskScheduler) this.b;
                // Object.wait takes milliseconds plus a nanosecond remainder; for 2,500,000 ns
                // this gives j = 2 ms and j2 = 500,000 ns.
                long j = waitNanos / 1000000;
                long j2 = waitNanos - (1000000 * j);
                // wait must be called while holding the scheduler's monitor; a notify or an
                // interrupt ends it early, the interrupt is swallowed, and the next deadline is
                // then recomputed.
                synchronized (scheduler) {
                    try {
                        ((scheduling.TaskScheduler) this.b).wait(j, (int) j2);
                    } catch (InterruptedException unused) {
                    }
                }
            }
        }
    }

    /**
     * Holds the DiskCache monitor throughout and does nothing before initialization or after
     * close; otherwise it trims to size, then rebuilds the journal when needsRebuild() reports it.
     */
    private final void d() {
        synchronized ((DiskCache) this.b) {
            DiskCache diskCache = (DiskCache) this.b;
            boolean z = diskCache.initialized;
            if (z) {
                if (diskCache.closed) {
                    return;
                }
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // A failed trim only sets trimFailed, and the rebuild step below still runs.
                    diskCache.trimToSize();
                } catch (IOException unused) {
                    ((DiskCache) this.b).trimFailed = true;
                }
                try {
                    // redundantOpCount is reset only after rebuildJournal returns without
                    // throwing.
                    if (((DiskCache) this.b).needsRebuild()) {
                        ((DiskCache) this.b).rebuildJournal();
                        ((DiskCache) this.b).redundantOpCount = 0;
                    }
                } catch (IOException unused2) {
                    // If the rebuild throws, rebuildFailed is set and journalWriter is replaced by
                    // a BufferingSink over a new NullSink.
                    DiskCache diskCache2 = (DiskCache) this.b;
                    diskCache2.rebuildFailed = true;
                    Logger logger = CacheLog.logger;
                    NullSink sink = new NullSink();
                    diskCache2.journalWriter = new BufferingSink(sink);
                }
            }
        }
    }

    /**
     * Collects the id in column 0 of every modification-log row with invalidated = 1, passes them
     * through InstallRequestAdapter.build, and, when the result is not empty, runs
     * cleanupStatement to reset the log; b() calls it inside a transaction.
     */
    public final builders.MutableIdSet a() {
        tracking.TableTracker tracker = (tracking.TableTracker) this.b;
        builders.MutableIdSet tableIds = new builders.MutableIdSet();
        Cursor cursor = tracker.database.query(new storage.SimpleQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"), null);
        try {
            while (cursor.moveToNext()) {
                tableIds.add(Integer.valueOf(cursor.getInt(0)));
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                Checks.closeFinally(cursor, th);
            }
        }
        Checks.closeFinally(cursor, null);
        builders.MutableIdSet invalidated = common.InstallRequestAdapter.build(tableIds);
        if (!invalidated.isEmpty()) {
            // A missing cleanupStatement throws IllegalStateException, which b() catches and turns
            // into an empty set.
            if (((tracking.TableTracker) this.b).cleanupStatement == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            storage.Statement statement = ((tracking.TableTracker) this.b).cleanupStatement;
            if (statement == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            statement.execute();
        }
        return invalidated;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // l (0) is the fallback handed to getYoutubeValue in case 15; i and z start at 1 and false
        // and are overwritten only by cases 12 and 17.
        Long l = 0L;
        int i = 1;
        boolean z = false;
        switch (this.a) {
            case 0:
                // Only two failures are swallowed, matched by exact message: the state-loss
                // IllegalStateException after onSaveInstanceState and the NullPointerException
                // from a missing fragment host handler; any other exception is rethrown.
                try {
                    ComponentActivity.access$001((ComponentActivity) this.b);
                    return;
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e2) {
                    if (!TextUtils.equals(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                    return;
                }
            case 1:
                graphics.RefreshableDrawable drawable = (graphics.RefreshableDrawable) this.b;
                drawable.refresh(true);
                drawable.invalidateSelf();
                return;
            case 2:
                d2_2 stateView = (d2_2) this.b;
                // u is cleared first, so drawableStateChanged runs with it already null.
                stateView.u = null;
                stateView.drawableStateChanged();
                return;
            case 3:
                Toolbar toolbar = (Toolbar) this.b;
                // Calls l() on the menu presenter only when both the menu view and its presenter
                // exist; otherwise nothing happens.
                ActionMenuView actionMenuView = toolbar.a;
                if (actionMenuView != null) {
                    androidx.appcompat.widget.m_2 presenter = actionMenuView.C;
                    if (presenter != null) {
                        presenter.l();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                scrolling.AutoScroller autoScroller = (scrolling.AutoScroller) this.b;
                // One frame of auto-scroll; the instance posts itself for the next animation frame
                // until the ramp-down is over or the target can no longer scroll, and either of
                // those clears running.
                if (autoScroller.running) {
                    // A pending reset restarts the ramp from now, and stopTime = -1 keeps the stop
                    // test below false until a real stop time is set.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false;
                        scrolling.ScrollAnimation startingAnimation = autoScroller.animation;
                        startingAnimation.getClass();
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        startingAnimation.startTime = currentAnimationTimeMillis;
                        startingAnimation.stopTime = -1L;
                        startingAnimation.lastTime = currentAnimationTimeMillis;
                        startingAnimation.stopValue = 0.5f;
                    }
                    scrolling.ScrollAnimation scrollAnimation = autoScroller.animation;
                    // Stops when a stop time is set and rampDownDuration has also passed since it,
                    // or when canScroll() reports false.
                    if ((scrollAnimation.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollAnimation.stopTime + scrollAnimation.rampDownDuration) || !autoScroller.canScroll()) {
                        autoScroller.running = false;
                        return;
                    }
                    // Sends one synthetic event with action 3 (MotionEvent.ACTION_CANCEL) at (0,
                    // 0) to the target view and recycles it before any scrolling in this frame.
                    if (autoScroller.needsCancel) {
                        autoScroller.needsCancel = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        autoScroller.targetView.onTouchEvent(obtain);
                        obtain.recycle();
                    }
                    // lastTime of 0 means the animation was never started, which is treated as an
                    // error rather than a zero delta.
                    if (scrollAnimation.lastTime != 0) {
                        long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                        float a3 = scrollAnimation.valueAt(currentAnimationTimeMillis2);
                        long j = currentAnimationTimeMillis2 - scrollAnimation.lastTime;
                        scrollAnimation.lastTime = currentAnimationTimeMillis2;
                        // The delta is elapsed ms × (4v − 4v²) × velocity, where v = valueAt(now);
                        // the factor peaks at 1 when v = 0.5, so 16 ms at v = 0.5 with velocity 2
                        // gives 16 × 1 × 2 = 32, truncated to int, and v = 0 or 1 gives 0.
                        int i2 = (int) (j * ((a3 * 4.0f) + ((-4.0f) * a3 * a3)) * scrollAnimation.velocity);
                        scrolling.ScrollSupport.scrollBy(autoScroller.scrollTarget, i2);
                        View view = autoScroller.targetView;
                        WeakHashMap weakHashMap = ViewRegistry.weakMap;
                        // Posting this same instance again keeps the frame loop going.
                        ViewPosting.postOnAnimation(view, this);
                        return;
                    }
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }
                return;
            case 5:
                ((dragging.DragHelper) this.b).setDragState(0);
                return;
            case 6:
                Object obj;
                // The pending value is swapped for the sentinel k while holding lock a, and i is
                // called with it only after the lock is released, so i never runs under a.
                synchronized (((androidx.lifecycle.z_2) this.b).a) {
                    obj = ((androidx.lifecycle.z_2) this.b).f;
                    ((androidx.lifecycle.z_2) this.b).f = androidx.lifecycle.z_2.k;
                }
                ((androidx.lifecycle.z_2) this.b).i(obj);
                return;
            case 7:
                b();
                return;
            case 8:
                Object obj2 = this.b;
                try {
                    ((Worker) obj2).e.h(((Worker) obj2).f());
                    return;
                } catch (Throwable th) {
                    ((Worker) obj2).e.i(th);
                    return;
                }
            case 9:
                Object obj3 = this.b;
                // Exceptions from the wrapped runnable are logged under the Executor tag and
                // dropped, but Errors still propagate because only Exception is caught.
                try {
                    ((Runnable) obj3).run();
                    return;
                } catch (Exception e2) {
                    Checks.logError("Executor", "Background execution failure.", e2);
                    return;
                }
            case 10:
                sheets.SheetSettler settler = (sheets.SheetSettler) this.b;
                // Clears posted, then keeps calling settle with the same target while the drag
                // helper's continueSettling() is true; once settling ends and the behavior's L is
                // 2, J applies the target state.
                settler.posted = false;
                dragging.DragHelper dragHelper = ((BottomSheetBehavior) settler.behavior).M;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settler.settle(settler.targetState);
                    return;
                }
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) settler.behavior;
                if (bottomSheetBehavior.L == 2) {
                    bottomSheetBehavior.J(settler.targetState);
                    return;
                }
                return;
            case 11:
                // Clicks the view p held by c, then jumps its drawables to their current state.
                View view2 = ((TextInputLayout) this.b).c.p;
                view2.performClick();
                view2.jumpDrawablesToCurrentState();
                return;
            case 12:
                ForeignVpnBlockActivity foreignVpnBlockActivity = (ForeignVpnBlockActivity) this.b;
                // Stays open only while the internet is paused and a foreign VPN is up or VPN consent is missing.
                if (ForeignVpnGuard.isInternetPaused(foreignVpnBlockActivity)) {
                    if (ForeignVpnGuard.findForeignVpnNetworks(foreignVpnBlockActivity).isEmpty()) {
                        // A null from prepare means VPN consent is already held, and a throw from
                        // prepare is treated the same way; in both cases i becomes 0 and the
                        // screen closes.
                        try {
                            if (VpnService.prepare(foreignVpnBlockActivity) == null) {
                                i = 0;
                            }
                        } catch (Throwable th2) {
                            i = 0;
                        }
                    }
                } else {
                    i = 0;
                }
                if (i == 0) {
                    foreignVpnBlockActivity.finish();
                    return;
                }
                boolean z5 = ForeignVpnBlockActivity.isForeground;
                // While the screen stays open it refreshes its VPN state and checks again every
                // 1000 ms by posting this runnable.
                foreignVpnBlockActivity.refreshVpnState();
                foreignVpnBlockActivity.handler.postDelayed(this, 1000L);
                return;
            case 13:
                GpsEnforcerActivity gpsEnforcerActivity = (GpsEnforcerActivity) this.b;
                int i3 = GpsEnforcerActivity.DEFAULT_FLAGS;
                // finishIfGpsEnabled may finish the activity; the isFinishing check below is what
                // ends the 2000 ms polling loop.
                gpsEnforcerActivity.finishIfGpsEnabled();
                if (gpsEnforcerActivity.isFinishing()) {
                    return;
                }
                gpsEnforcerActivity.handler.postDelayed(this, 2000L);
                return;
            case 14:
                ((ParentSignedInActivity) ((common.OwnerRef) this.b).owner).swipeRefresh.setRefreshing(false);
                return;
            case 15:
                // Runs about once per second: it adds one second of usage under the package key,
                // then stops, hands off to BlockedAppActivity, or posts itself again.
                MainForegroundService mainForegroundService = MainForegroundService.instance;
                if (mainForegroundService != null) {
                    ConcurrentHashMap concurrentHashMap = mainForegroundService.appUsageSeconds;
                    if (concurrentHashMap != null) {
                        // l (0) is passed to getYoutubeValue as the fallback, and that result plus
                        // one is stored back under the key.
                        concurrentHashMap.put("com.google.android.youtube", Long.valueOf(((Long) CollectionUtils.getYoutubeValue(concurrentHashMap, l)).longValue() + 1));
                    }
                    ConcurrentHashMap concurrentHashMap2 = mainForegroundService.appUsageSeconds;
                    if (concurrentHashMap2 != null) {
                        ((Long) CollectionUtils.getYoutubeValue(concurrentHashMap2, l)).longValue();
                    }
                    mainForegroundService.getTimeLimitTotal();
                    YouTubeBlockedActivity youTubeBlockedActivity = (YouTubeBlockedActivity) this.b;
                    String[] strArr = YouTubeBlockedActivity.suggestiveWords;
                    // When checkBlockedApp returns true the loop ends here without posting itself
                    // again.
                    if (youTubeBlockedActivity.checkBlockedApp(mainForegroundService)) {
                        return;
                    }
                    if (mainForegroundService.shouldBlockApp("com.google.android.youtube")) {
                        boolean hardBlocked = mainForegroundService.isHardBlocked("com.google.android.youtube");
                        int timeLimitTotal = mainForegroundService.getTimeLimitTotal();
                        Intent intent = new Intent((YouTubeBlockedActivity) this.b, BlockedAppActivity.class);
                        // NEW_TASK | CLEAR_TOP | SINGLE_TOP
                        intent.setFlags(872415232);
                        intent.putExtra("com.jalrenix.app.services.BLOCKED_APP_NAME_EXTRA", "YouTube");
                        // isTimeLimitAction is the inverse of hardBlocked, and only the time-limit
                        // case carries usage figures.
                        intent.putExtra("isTimeLimitAction", !hardBlocked);
                        intent.putExtra("isFocusModeAction", false);
                        if (!hardBlocked) {
                            ConcurrentHashMap concurrentHashMap3 = mainForegroundService.appUsageSeconds;
                            if (concurrentHashMap3 != null) {
                                l = Long.valueOf(((Long) CollectionUtils.getYoutubeValue(concurrentHashMap3, l)).longValue());
                            } else {
                                l = 0L;
                            }
                            // Usage is kept in seconds but sent as whole minutes, so 185 s becomes
                            // "3"; timeLimitTotal is sent unchanged.
                            intent.putExtra("timeLimitUsed", String.valueOf(l.longValue() / 60));
                            intent.putExtra("timeLimitTotal", String.valueOf(timeLimitTotal));
                        }
                        ((YouTubeBlockedActivity) this.b).startActivity(intent);
                        ((YouTubeBlockedActivity) this.b).finish();
                        return;
                    }
                } else {
                    Log.w("SafeYouTube", "SafeMode timer: MainForegroundService.getInstance() is null");
                }
                ((YouTubeBlockedActivity) this.b).handler.postDelayed(this, 1000L);
                return;
            case 16:
                Object obj4 = this.b;
                try {
                    // A failing tick is logged and the service carries on; afterwards it either
                    // posts itself again in 1000 ms or, when shouldStop is true, leaves the
                    // foreground and stops.
                    BootGuardService.tick((BootGuardService) obj4);
                } catch (Throwable th3) {
                    try {
                        Log.e("BootGuardService", "tick failed — continuing", th3);
                    } catch (Throwable th4) {
                        if (!BootGuardService.shouldStop((BootGuardService) obj4)) {
                            ((BootGuardService) obj4).handler.postDelayed(this, 1000L);
                        } else {
                            try {
                                ((BootGuardService) obj4).stopForeground(true);
                            } catch (Exception unused3) {
                            }
                            ((BootGuardService) obj4).stopSelf();
                        }
                        throw th4;
                    }
                }
                if (!BootGuardService.shouldStop((BootGuardService) obj4)) {
                    ((BootGuardService) obj4).handler.postDelayed(this, 1000L);
                    return;
                }
                BootGuardService bootGuardService = (BootGuardService) obj4;
                bootGuardService.getClass();
                try {
                    // A failure in stopForeground is ignored so that stopSelf still runs.
                    bootGuardService.stopForeground(true);
                } catch (Exception unused4) {
                }
                bootGuardService.stopSelf();
                return;
            case 17:
                PauseGapCoverVpnService pauseGapCoverVpnService = (PauseGapCoverVpnService) this.b;
                // Acts only while a tunnel descriptor is held: the tunnel is stopped when the
                // internetPaused preference is false or cannot be read, or when the tunnel thread
                // has died, and otherwise the check repeats every 1000 ms.
                if (pauseGapCoverVpnService.tunnelFd != null) {
                    try {
                        z = pauseGapCoverVpnService.getSharedPreferences("com.jalrenix.app.cache", 0).getBoolean("internetPaused", false);
                    } catch (Throwable th5) {
                    }
                    if (!z) {
                        Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: the pause ended)");
                        pauseGapCoverVpnService.stopTunnel();
                        return;
                    }
                    Thread thread = pauseGapCoverVpnService.tunnelThread;
                    if (thread != null && thread.isAlive()) {
                        pauseGapCoverVpnService.mainHandler.postDelayed(this, 1000L);
                        return;
                    }
                    Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: handover — the :vpn tunnel took over (reader dead, agent torn down))");
                    pauseGapCoverVpnService.stopTunnel();
                    return;
                }
                return;
            case 19:
                // Blocks this thread inside c() until the scheduler returns -1.
                c();
                return;
            default:
                d();
                return;
        }
    }
}
