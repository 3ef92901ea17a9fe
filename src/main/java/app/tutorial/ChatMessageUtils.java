/*
 * Finds the id of the newest stored chat message whose id lacks the "nu-" prefix, scanning
 * messages from the latest date down.
 */
package app.tutorial;

import hub.mtel.kissmatch.domain.ChatMessage;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public abstract class ChatMessageUtils {
    
    public static String findLatestServerMessageId(Realm realm) {
        // Newest first; ids with the "nu-" prefix are skipped
        RealmResults<ChatMessage> all = realm.where(ChatMessage.class)
            .sort("date", Sort.DESCENDING)
            .findAll();
        if (!all.isEmpty()) {
            for (ChatMessage chatMessage : all) {
                final String id = chatMessage.getId();
                if (!id.startsWith("nu-")) {
                    return id;
                }
            }
        }
        // Null when no messages are stored or when every id has the prefix.
        return null;
    }

}
