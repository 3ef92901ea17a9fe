/*
 * Shows a two-tab header whose tabs swap the child container between the conversations list and
 * the rooms list. onCreateView inflates the layout. onViewCreated then offsets the title by the
 * system-bar inset, wires both tabs to one listener and loads conversations only on first
 * creation.
 */
package app.chats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hub.mtel.kissmatch.R;

public class ChatAndRoomsFragment extends BaseStateFragment {

    private void replaceFragment(Fragment fragment) {
        // The child fragment manager ties the children to this fragment's lifecycle, and replace
        // removes whichever list was shown.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.chats_and_rooms_fragment_container, fragment)
                .commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindTopMargin(view.findViewById(R.id.chats_and_rooms_title));
        View chats = view.findViewById(R.id.chats_tab);
        View rooms = view.findViewById(R.id.rooms_tab);
        chats.setSelected(true);

        View.OnClickListener tabClickListener = v -> {
            // Tapping the tab that is already selected does nothing, so the current list is not
            // rebuilt.
            if (v.isSelected()) return;
            v.setSelected(true);
            // Selecting one tab clears the other, so exactly one stays selected.
            if (v.getId() == R.id.chats_tab) {
                rooms.setSelected(false);
                replaceFragment(new ConversationsFragment());
            } else {
                chats.setSelected(false);
                replaceFragment(new RoomsFragment());
            }
        };
        chats.setOnClickListener(tabClickListener);
        rooms.setOnClickListener(tabClickListener);

        // On recreation the child fragment manager restores the previous child, and replacing it
        // would discard that restored state.
        if (savedInstanceState == null) {
            replaceFragment(new ConversationsFragment());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_and_rooms, container, false);
    }
}
