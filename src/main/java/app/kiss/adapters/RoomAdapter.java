/*
 * Pages audio rooms on top of BaseListAdapter, with a third row type for the empty message. One
 * RoomListener receives onLoadMore from the base and the join, edit-time and delete taps from
 * RoomViewHolder. Once noMoreItems is set while the list is empty, getItemCount and
 * getItemViewType turn the list into a single empty row.
 */
package app.kiss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tutorial.DateUtils2;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.AudioRoom;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio rooms, with BaseListAdapter's loading row at the end while more may come, and an empty row
 * once an empty page arrived with no rooms. The current user's own room is starred and carries the
 * edit-time and delete actions.
 */
public class RoomAdapter extends BaseListAdapter {

    private static final int TYPE_ROOM = 0;
    /**
     * Distinct from TYPE_ROOM and from the base's loading type -1.
     */
    private static final int TYPE_EMPTY = 2;

    private final RoomListener listener;
    private final List<AudioRoom> rooms = new ArrayList<>();

    public RoomAdapter(RoomListener listener) {
        this.listener = listener;
        setListener(listener);
    }

    /**
     * Replaces the list (null clears it); more pages may follow.
     */
    public void setRooms(List<AudioRoom> rooms) {
        this.rooms.clear();
        if (rooms != null) {
            this.rooms.addAll(rooms);
        }
        // Only noMoreItems is reset here; loadingMore keeps its value until setLoadingMore changes
        // it.
        noMoreItems = false;
        notifyDataSetChanged();
    }

    public void addRooms(List<AudioRoom> rooms) {
        this.rooms.addAll(rooms);
        notifyDataSetChanged();
    }

    @Override
    public void setLoadingMore(boolean loadingMore) {
        // Unlike the base method, this leaves noMoreItems as it is, so a page arriving after
        // showEmptyState does not bring the loading row back.
        this.loadingMore = loadingMore;
    }

    /**
     * An empty page arrived: no more pages are asked for, and with no rooms at all the empty row
     * shows.
     */
    public void showEmptyState() {
        setNoMoreItems();
    }

    @Override
    public int getDataItemCount() {
        return rooms.size();
    }

    @Override
    public int getItemCount() {
        // Example: no rooms with noMoreItems give 1, the empty row; no rooms with more expected
        // give 0, since the base adds no loading row to an empty list; 10 rooms with more expected
        // give 11.
        return rooms.isEmpty() && noMoreItems ? 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With no rooms, only the empty row can exist, so every position maps to TYPE_EMPTY.
        return rooms.isEmpty() ? TYPE_EMPTY : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // Loading and empty rows are built without layout params, so here they are made to fill
        // the width; the padding is in pixels.
        if (viewType != TYPE_ROOM) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.itemView.setPadding(0, 48, 0, 48);
        }
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        if (viewType == TYPE_ROOM) {
            return new RoomViewHolder(inflater.inflate(R.layout.item_room, parent, false));
        }
        // Any type other than TYPE_ROOM that reaches here is the empty row; the loading type never
        // does, because the base builds that row first.
        TextView text = new TextView(parent.getContext());
        text.setText(R.string.rooms_empty);
        text.setGravity(android.view.Gravity.CENTER);
        return new RecyclerView.ViewHolder(text) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        if (viewType == TYPE_ROOM) {
            ((RoomViewHolder) holder).bind(rooms.get(position));
        }
    }

    public interface RoomListener extends BaseListAdapter.Listener {
        void onJoinRoom(AudioRoom room);

        void onDeleteRoom(AudioRoom room);

        void onEditRoomTime(AudioRoom room);
    }

    class RoomViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView detailsText;
        private final View mineMark;
        private final View editTimeButton;
        private final View deleteButton;
        private AudioRoom room;

        RoomViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.room_name);
            detailsText = itemView.findViewById(R.id.room_details);
            mineMark = itemView.findViewById(R.id.room_mine);
            editTimeButton = itemView.findViewById(R.id.room_edit_time);
            deleteButton = itemView.findViewById(R.id.room_delete);
            // Listeners are set once per holder and read room when clicked, so a recycled holder
            // reports the room it now shows.
            itemView.setOnClickListener(v -> listener.onJoinRoom(room));
            editTimeButton.setOnClickListener(v -> listener.onEditRoomTime(room));
            deleteButton.setOnClickListener(v -> listener.onDeleteRoom(room));
        }

        void bind(AudioRoom room) {
            this.room = room;
            nameText.setText(room.getName());
            // The live time comes in UTC and shows in local time.
            String language = room.getLanguage() == null ? "" : room.getLanguage().getName();
            detailsText.setText(itemView.getContext().getString(R.string.room_details,
                    language, DateUtils2.localizeTime(room.getLiveTime()), room.getMemberCount()));
            // One visibility drives the mark and both buttons, so only the user's own room offers
            // editing and deleting in this row.
            int mine = room.isMyRoom() ? View.VISIBLE : View.GONE;
            mineMark.setVisibility(mine);
            editTimeButton.setVisibility(mine);
            deleteButton.setVisibility(mine);
        }
    }
}
