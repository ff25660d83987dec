/*
 * Drop-down adapter for text suggestions whose count and items come from the public suggestions
 * list, not from the ArrayAdapter's own list, which is always left empty. Whatever fills
 * suggestions decides what is shown, and each getFilter call returns a new SuggestionFilter bound
 * to this adapter.
 */
package app.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.filters.SuggestionFilter;

import java.util.ArrayList;
import java.util.List;

public final class StringSuggestionAdapter extends ArrayAdapter<String> implements Filterable {
    public static final int DEFAULT_VALUE = 0;
    public List<String> suggestions;

    public StringSuggestionAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        this.suggestions = new ArrayList<>();
    }

    @Override
    public final int getCount() {
        // Counting from suggestions keeps getCount consistent with getItem; an empty list shows
        // nothing.
        return suggestions.size();
    }

    @Override
    public final String getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public final Filter getFilter() {
        return new SuggestionFilter(this);
    }
}
