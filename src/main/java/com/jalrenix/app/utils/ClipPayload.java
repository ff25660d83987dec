/*
 * Three untyped fields are reused in different roles depending on the constructor. As a
 * ClipSource, the getters cast uri, description and pending to content Uri, ClipDescription and
 * link Uri. The t constructor makes an observer dispatcher, with uri holding a v_2, description a
 * Handler, and pending the last posted t0_2. The Context constructor stores a Context, a
 * LocationManager and a w0_2. A getter called on a field holding another type throws
 * ClassCastException.
 */
package com.jalrenix.app.utils;

import android.content.ClipDescription;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.w0_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.t;
import androidx.lifecycle.t0_2;
import androidx.lifecycle.v_2;

import kotlin.jvm.internal.Intrinsics;
import clip.ClipSource;

import java.util.Collections;

public final class ClipPayload implements ClipSource {
    public static ClipPayload instance;
    public static ClipPayload secondary;
    public Object uri;
    public Object description;
    public Object pending;

    public ClipPayload(Object uri, Object description, Object pending) {
        this.uri = uri;
        this.description = description;
        this.pending = pending;
    }

    /**
     * Lazily creates the shared instance with variant 0, so all of its fields are null and its
     * getters return null.
     */
    public static synchronized ClipPayload getInstance() {
        if (instance == null) {
            instance = new ClipPayload(0);
        }
        return instance;
    }

    @Override
    public final ClipDescription getDescription() {
        return (ClipDescription) description;
    }

    @Override
    public final Object getInputContentInfo() {
        // Always null; requestPermission likewise does nothing.
        return null;
    }

    @Override
    public final Uri getContentUri() {
        return (Uri) uri;
    }

    @Override
    public final void requestPermission() {
    }

    @Override
    public final Uri getLinkUri() {
        return (Uri) pending;
    }

    /** Runs the previously posted dispatch at once, then posts a new one at the front of the queue. */
    public final void observe(m_2 observer2) {
        // Needs an instance made with the t constructor: pending must be a t0_2 or null, uri a v_2
        // and description a Handler.
        t0_2 t0, t02
                = (t0_2) this.pending;
        if (t02 != null) {
            t02.run();
        }
        // The new dispatch wraps the stored v_2 and the given observer, and is stored in pending
        // before it is posted.
        t0 = new t0_2(
                (v_2) this.uri, observer2);
        this.pending = t0;
        ((Handler) this.description).postAtFrontOfQueue(t0);
    }

    /** Only variant 4 initializes the first two fields, with empty lists. */
    public ClipPayload(int i) {
        // Every variant except 4 leaves all three fields null.
        if (i != 4) {
            return;
        }
        uri = Collections.emptyList();
        description = Collections.emptyList();
    }

    public ClipPayload(t provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
        uri = new v_2(provider);
        // The no-argument Handler binds to the calling thread's Looper, and throws if that thread
        // has none.
        description = new Handler();
    }

    public ClipPayload(Context context, LocationManager locationManager) {
        // This variant puts a w0_2 in pending and stores the context and location manager in the
        // other two fields.
        pending = new w0_2();
        this.uri = context;
        this.description = locationManager;
    }
}
