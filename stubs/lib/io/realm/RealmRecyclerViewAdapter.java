// Stand-in for Realm's io.realm.RealmRecyclerViewAdapter (realm android-adapters): a RecyclerView
// adapter over a collection of the in-memory Realm stand-in that redraws its rows when the
// collection's live results change.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        adapterData = data;
        // Listens from construction and never stops, where the real adapter listens only while
        // attached to a RecyclerView.
        if (autoUpdate && data instanceof RealmResults) {
            ((RealmResults<T>) data).addChangeListener((results, changeSet) -> notifyDataSetChanged());
        }
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    /** Null past the end, for rows the subclass adds after the data. */
    public T getItem(int index) {
        return adapterData != null && index < adapterData.size() ? adapterData.get(index) : null;
    }
}
