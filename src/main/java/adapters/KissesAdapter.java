/*
 * Shows kisses as cells of a paged list. PagingAdapter holds the items, and its base adds the
 * loading row; this class inflates item_kiss and fills it from each KissItem and its User. A tap
 * hands the bound KissItem to Listener.onItemClicked, and the same listener also receives
 * onLoadMore from the base.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.KissItem;
import hub.mtel.kissmatch.domain.User;

/**
 * Grid of kisses: each cell shows the user's photo, name and age, and the kiss matching. A tap
 * reports the kiss to the listener.
 */
public class KissesAdapter extends PagingAdapter<KissItem> {

    public interface Listener extends PagingAdapter.Listener {
        /**
         * Takes Object, so a receiver must cast it; here it is always the KissItem of the tapped
         * cell.
         */
        void onItemClicked(Object item);
    }

    private final Context context;
    private final Listener listener;

    public KissesAdapter(Context context, Listener listener) {
        super(listener);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract; views are
        // looked up again on every bind instead of being cached in the holder.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_kiss, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        KissItem item = items.get(position);
        User user = item.getUser();
        ImageView image = holder.itemView.findViewById(R.id.kiss_item_image);
        TextView name = holder.itemView.findViewById(R.id.kiss_item_name);
        TextView percent = holder.itemView.findViewById(R.id.kiss_item_percent);
        GlideHelper.requestManagerFor(context).load(user.getPrivateAvatarUrl()).into(image);
        name.setText(user.getName() + ", " + user.getAge());
        percent.setText(item.getKissMatching() + "%");
        // The lambda captures this bind's item, so a recycled cell reports the kiss it now shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(item));
    }
}
