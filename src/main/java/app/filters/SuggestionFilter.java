/*
 * Filter behind the map search box's drop-down (StringSuggestionAdapter). On the filter's worker
 * thread it asks the platform Geocoder for up to five places matching the typed text and turns
 * each into one line of text; on the main thread it puts them into the adapter's suggestions list.
 * Text shorter than three characters, a missing geocoder or a failed lookup give no suggestions.
 */
package app.filters;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.widget.Filter;

import app.ui.adapters.StringSuggestionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SuggestionFilter extends Filter {
    public final StringSuggestionAdapter adapter;

    public SuggestionFilter(StringSuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        ArrayList<String> found = new ArrayList<>();
        String query = constraint == null ? "" : constraint.toString().trim();
        if (query.length() >= 3 && Geocoder.isPresent()) {
            try {
                Geocoder geocoder = new Geocoder(adapter.getContext(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocationName(query, 5);
                if (addresses != null) {
                    for (Address address : addresses) {
                        String line = describe(address);
                        if (line != null && !found.contains(line)) {
                            found.add(line);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("LocationFragmentTAG", "Suggestion lookup failed: " + e.getMessage());
            }
        }
        results.values = found;
        results.count = found.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.suggestions = results != null && results.values != null
                ? (List<String>) results.values : new ArrayList<String>();
        if (adapter.suggestions.isEmpty()) {
            adapter.notifyDataSetInvalidated();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return resultValue == null ? "" : resultValue.toString();
    }

    /** The address's first line, or else its feature name and locality. */
    private static String describe(Address address) {
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            return address.getAddressLine(0);
        }
        String name = address.getFeatureName();
        String locality = address.getLocality();
        if (name != null && locality != null && !name.equals(locality)) {
            return name + ", " + locality;
        }
        return name != null ? name : locality;
    }
}
