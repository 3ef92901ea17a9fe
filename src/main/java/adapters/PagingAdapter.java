package adapters;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list with a loading row after the items. Binding that row asks the listener for the next
 * page, until setEndReached.
 */
public abstract class PagingAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LOADING = -1;

    public interface Listener {
        void onLoadMore();
    }

    protected final List<T> items = new ArrayList<>();
    private final Listener listener;
    private boolean loading = false;
    private boolean endReached = false;

    protected PagingAdapter(Listener listener) {
        this.listener = listener;
    }

    protected abstract RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent);

    protected abstract void onBindItem(RecyclerView.ViewHolder holder, T item);

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        endReached = false;
        loading = false;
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

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setEndReached() {
        endReached = true;
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return endReached || items.isEmpty() ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            return new RecyclerView.ViewHolder(new ProgressBar(parent.getContext())) { };
        }
        return onCreateItemHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < items.size()) {
            onBindItem(holder, items.get(position));
        } else if (!loading) {
            loading = true;
            holder.itemView.post(listener::onLoadMore);
        }
    }
}
