/*
 * Base for paged RecyclerView lists. Subclasses supply the data count, view creation and binding,
 * and this class appends one ProgressBar row after the data. Binding that row triggers loading: it
 * calls Listener.onLoadMore once, and loadingMore holds off further calls until the caller resets
 * it.
 */
package app.kiss.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List with a loading row after the data rows. Binding that row asks the listener for the next
 * page, until setNoMoreItems.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept apart from type 0, which getItemViewType returns for every data row.
     */
    private static final int TYPE_LOADING = -1;

    public interface Listener {
        void onLoadMore();
    }

    private Listener listener;
    protected boolean loadingMore = false;
    protected boolean noMoreItems = false;

    public abstract int getDataItemCount();

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position, int viewType);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        // Called after a page arrived with items, so more pages may follow again (a new search).
        if (!loadingMore) {
            noMoreItems = false;
        }
    }

    public void setNoMoreItems() {
        noMoreItems = true;
        loadingMore = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = getDataItemCount();
        // The loading row is left out when paging has ended and also when there is no data, so an
        // empty list never triggers onLoadMore on its own. Example: 20 items with more expected
        // give 21 rows.
        return noMoreItems || count == 0 ? count : count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getDataItemCount() ? 0 : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            return new RecyclerView.ViewHolder(new ProgressBar(parent.getContext())) { };
        }
        return onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType != TYPE_LOADING) {
            onBindViewHolder(holder, position, viewType);
        } else if (!loadingMore && listener != null) {
            loadingMore = true;
            holder.itemView.post(listener::onLoadMore);
        }
    }
}
