/*
 * Shows unlocked astrology comparisons in the paged list from PagingAdapter, inflating
 * item_saved_match for each data row. BaseListAdapter's loading row follows the rows until the
 * caller ends paging with showEmpty.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.AstroComparison;

/**
 * Saved (unlocked) comparisons: both signs, both names and the percentage.
 */
public class SavedMatchesAdapter extends PagingAdapter<AstroComparison> {

    public SavedMatchesAdapter(PagingAdapter.Listener listener) {
        super(listener);
    }

    /**
     * A page came back empty: the list has no more pages.
     */
    public void showEmpty() {
        // Sets noMoreItems, which drops the trailing loading row. No empty-state row is added, so
        // an empty list shows nothing.
        setEndReached();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_saved_match, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        AstroComparison item = items.get(position);
        ImageView signFirst = holder.itemView.findViewById(R.id.saved_match_sign_first);
        ImageView signSecond = holder.itemView.findViewById(R.id.saved_match_sign_second);
        TextView names = holder.itemView.findViewById(R.id.saved_match_names);
        TextView percent = holder.itemView.findViewById(R.id.saved_match_percent);
        // Both signs must be set: getDrawableRes is called on each without a null check.
        signFirst.setImageResource(item.getFirstPersonSign().getDrawableRes());
        signSecond.setImageResource(item.getSecondPersonSign().getDrawableRes());
        names.setText(item.getFirstPersonName() + " & " + item.getSecondPersonName());
        // Example: a percentage of 78 shows as "78%".
        percent.setText(item.getPercentage() + "%");
    }
}
