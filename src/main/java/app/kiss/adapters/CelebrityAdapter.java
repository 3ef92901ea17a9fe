/*
 * Displays a list of celebrities as rows with a sign icon and a name, and forwards row taps to a
 * listener. The adapter keeps its own list. addCelebrities extends it and setCelebrities replaces
 * it, and each then triggers a full refresh. Item ids come from each celebrity's id, so stable ids
 * hold. Each view holder remembers the celebrity it last bound, and its click handler reports that
 * object through a weakly held listener.
 */
package app.kiss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.kiss.listeners.CelebrityClickListener;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.Celebrity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CelebrityAdapter extends BaseListAdapter {

    /**
     * Held weakly so the adapter does not keep the listener alive; clicks are dropped once it has
     * been collected.
     */
    private WeakReference listenerRef;
    private List celebrities = new ArrayList<>();

    public CelebrityAdapter(CelebrityListener listener) {
        listenerRef = new WeakReference<>(listener);
        setListener(listener);
        setHasStableIds(true);
    }

    @Override
    public int getDataItemCount() {
        return celebrities.size();
    }

    public void addCelebrities(final List items) {
        celebrities.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        bindCelebrity((CelebrityViewHolder) holder, position, viewType);
    }

    public void bindCelebrity(final CelebrityViewHolder vh, final int pos, final int viewType) {
        vh.bind((Celebrity) celebrities.get(pos));
    }

    @Override
    public CelebrityViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType) {
        return new CelebrityViewHolder(layoutInflater.inflate(R.layout.item_celebrity, viewGroup, false));
    }

    /**
     * Keeps the given list itself rather than a copy, so later addCelebrities calls append to the
     * caller's list.
     */
    public void setCelebrities(List celebrities) {
        this.celebrities = celebrities;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Positions at or past the data size answer -1 instead of indexing out of range.
        if (position < celebrities.size()) {
            return ((Celebrity) celebrities.get(position)).getId();

        } else {
            return -1;
        }
    }

    public interface CelebrityListener extends BaseListAdapter.Listener, CelebrityClickListener { }

    class CelebrityViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView signImage;
        private TextView nameText;
        private Celebrity celebrity;

        CelebrityViewHolder(View itemView) {
            super(itemView);
            signImage = itemView.findViewById(R.id.celebrity_sign);
            nameText = itemView.findViewById(R.id.celebrity_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final CelebrityListener listener = (CelebrityListener) listenerRef.get();
                    // celebrity stays null until the first bind, so a tap on a row that was never
                    // bound is ignored.
                    if (listener != null && celebrity != null) {
                        listener.onCelebrityClicked(celebrity);
                    }
                }
            });
        }

        void bind(final Celebrity celebrity) {
            this.celebrity = celebrity;

            signImage.setImageResource(celebrity.getAstrologicalSign().getDrawableRes());
            nameText.setText(celebrity.getName());
        }
    }
}
