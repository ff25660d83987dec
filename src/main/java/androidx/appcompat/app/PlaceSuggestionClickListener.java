/*
 * The app's own item-click handler, placed by the shrinker in this library package. Case 2 is a
 * tap on a place suggestion under the map's search box: it searches for the chosen text.
 */
package androidx.appcompat.app;

import android.view.View;
import android.widget.AdapterView;

import app.monitor.LocationFragment;
import app.ui.adapters.StringSuggestionAdapter;

public final class PlaceSuggestionClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    /** The LocationFragment (case 2). */
    public final Object first;
    /** The suggestion adapter the tapped row comes from (case 2). */
    public final Object second;

    public PlaceSuggestionClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (this.kind) {
            case 2: {
                StringSuggestionAdapter adapter = (StringSuggestionAdapter) this.second;
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }
                LocationFragment.searchLocation((LocationFragment) this.first, adapter.getItem(position));
                return;
            }
            default:
                return;
        }
    }
}
