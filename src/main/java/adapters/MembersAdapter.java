/*
 * Lists audio room members, each with a circle-cropped public avatar and a name. setMembers
 * replaces the whole list, and removeMember takes out one entry with a removal animation. Each
 * MemberViewHolder remembers the User it last bound, so a tap passes that user and the tapped row
 * view, as an anchor, to Listener.showMemberMenu.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tutorial.AppRequestManager;
import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of an audio room: avatar and name. Tapping a member asks the listener for that member's
 * menu (the room decides from its owner flag what the menu holds).
 */
public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {

    /**
     * One request manager, made from the constructor's context, serves every bind.
     */
    private final AppRequestManager imageLoader;
    private final Listener listener;
    private final List<User> members = new ArrayList<>();

    public MembersAdapter(Context context, Listener listener, boolean owner) {
        this.imageLoader = GlideHelper.requestManagerFor(context);
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list don't
     * reach the adapter; null leaves the list empty. Every row is then redrawn.
     */
    public void setMembers(List<User> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes only the first member whose id matches and animates just that row away; an id that
     * is not in the list changes nothing. Example: ids [4, 7, 9] and userId 7 remove index 1.
     */
    public void removeMember(long userId) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getId() == userId) {
                members.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_member, parent, false));
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        holder.bind(members.get(position));
    }

    public interface Listener {
        void showMemberMenu(User member, View anchor);
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatarImage;
        private final TextView nameText;
        /**
         * Updated on every bind; the click lambda reads this field at tap time, so a recycled
         * holder reports the member it now shows.
         */
        private User member;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.room_member_image);
            nameText = itemView.findViewById(R.id.room_member_name);
            itemView.setOnClickListener(v -> listener.showMemberMenu(member, v));
        }

        void bind(User member) {
            this.member = member;
            nameText.setText(member.getName());
            imageLoader.load(member.getPublicAvatarUrl())
                    .circleCrop()
                    .into(avatarImage);
        }
    }
}
