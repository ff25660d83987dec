/*
 * A one-way gate. It arms once 120000 ms have passed since createdAt, unless blocked, and trip()
 * then closes it for good. count increases by one when arming and by one when tripping, so it
 * works as a generation number that isOpenAt compares. tryAcquire re-checks arming and records in
 * waiting whether the last caller was refused.
 */
package com.jalrenix.app.utils;

public final class ThrottleState {
    public final long createdAt;
    public boolean armed;
    public boolean blocked = false;
    public boolean waiting = false;
    public boolean closed;
    public long count;

    public ThrottleState(long createdAt) {
        this.createdAt = createdAt;
    }

    public final synchronized long getCount() {
        return this.count;
    }

    public final synchronized boolean isOpen() {
        return this.armed && !this.closed;
    }

    public final synchronized boolean isOpenAt(long at) {
        // True only in the open state whose generation matches; right after arming, count is 1 and
        // isOpenAt(1) is true.
        return this.armed && !this.closed && this.count == at;
    }

    public final synchronized boolean tryAcquire(long now) {
        updateArming(now);
        if (!this.armed || this.closed) {
            this.waiting = true;
            return false;
        }
        this.waiting = false;
        return true;
    }

    /** Arms once two minutes have passed since creation, unless blocked. */
    public final void updateArming(long now) {
        if (this.armed || this.blocked) {
            return;
        }
        if (now - this.createdAt < 120000L) {
            return;
        }
        this.armed = true;
        this.count++;
    }

    /**
     * Succeeds only once, and only after arming; any later call returns false.
     */
    public final synchronized boolean trip() {
        if (!this.armed || this.closed) {
            return false;
        }
        this.closed = true;
        this.count++;
        return true;
    }
}
