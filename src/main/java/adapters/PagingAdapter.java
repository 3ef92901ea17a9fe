/*
 * Adds an item list to BaseListAdapter's paging. Subclasses bind rows from the protected items,
 * and the base uses their count to place the loading row. The caller feeds pages through setItems
 * and addItems and ends paging with setEndReached.
 */
package adapters;

import app.kiss.adapters.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseListAdapter over a list of items it holds. setItems starts a new list, whose paging may run
 * again until setEndReached.
 */
public abstract class PagingAdapter<T> extends BaseListAdapter {

    public interface Listener extends BaseListAdapter.Listener { }

    protected final List<T> items = new ArrayList<>();

    protected PagingAdapter(Listener listener) {
        setListener(listener);
    }

    @Override
    public int getDataItemCount() {
        return items.size();
    }

    /**
     * Resets both paging flags, so the loading row returns and its next bind asks for a page
     * again.
     */
    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        noMoreItems = false;
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void addItems(List<T> moreItems) {
        items.addAll(moreItems);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Only sets the flag; noMoreItems is left as it is and nothing is redrawn.
     */
    public void setLoading(boolean loading) {
        loadingMore = loading;
    }

    public void setEndReached() {
        setNoMoreItems();
    }
}
