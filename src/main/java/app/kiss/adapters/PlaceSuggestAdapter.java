/*
 * Feeds place names to an AutoCompleteTextView dropdown from its own list instead of
 * ArrayAdapter's storage. getCount, getItem and clear all use suggestions, and the filter
 * publishes that list unchanged for any typed text.
 */
package app.kiss.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for an AutoCompleteTextView. The server already searched, so the filter shows
 * the current suggestions as they are, in the order given.
 */
public class PlaceSuggestAdapter extends ArrayAdapter<String> {

    private final List<String> suggestions = new ArrayList<>();

    public PlaceSuggestAdapter(Context context) {
        // simple_dropdown_item_1line is the platform's one-line row, into which ArrayAdapter binds
        // getItem(position).
        super(context, android.R.layout.simple_dropdown_item_1line);
    }

    public void setSuggestions(List<String> items) {
        suggestions.clear();
        // Does not notify; the dropdown picks up the new list when the filter next publishes.
        suggestions.addAll(items);
    }

    @Override
    public void clear() {
        suggestions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public String getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The constraint is ignored, and the live list itself is passed, not a copy.
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
