/*
 * Reacts to vertical scrolling of a RecyclerView. A downward scroll (dy > 0) while the button is
 * shown hides it, and an upward scroll (dy < 0) while it is not shown shows it.
 */
package com.jalrenix.app.activities;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabScrollListener extends RecyclerView.OnScrollListener {

    public final FloatingActionButton fab;

    public FabScrollListener(FloatingActionButton fab) {
        this.fab = fab;
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {
        // A dy of zero, as in horizontal-only scrolling, changes nothing. The isShown checks stop
        // the call from repeating on every scroll event.
        if (dy > 0 && fab.isShown()) {
            fab.hide(); // hide
        } else if (dy < 0 && !fab.isShown()) {
            fab.show(); // show
        }
    }
}
