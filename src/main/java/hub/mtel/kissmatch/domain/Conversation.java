/*
 * Stores one chat conversation per other user in Realm, keyed by that user's ID. The constructor
 * builds it from a ChatMessageJson by picking the participant who is not the current user.
 * ConversationData later turns the stored sign number back into an AstroSign. Equality and hashing
 * depend only on userId.
 */
package hub.mtel.kissmatch.domain;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm class that represents conversation.
 */
public class Conversation extends RealmObject {

    private String imageUrl;
    private String name;
    /**
     * Holds an AstroSign ordinal rather than the enum, and stays null when the other user has no
     * sun sign.
     */
    private Integer sign;
    private String token;
    /**
     * Primary key, so Realm keeps at most one stored Conversation per other user.
     */
    @PrimaryKey
    private long userId;

    public Conversation() {
    }

    /**
     * Constructor that creates conversation out of json and current user's ID
     */
    public Conversation(ChatMessageJson json, long currentUserId) {
        final User otherUser = json.getOtherUser(currentUserId);

        // When no other user is found, every field keeps its default and userId stays 0.
        if (otherUser != null) {
            setToken(json.getConversationToken());
            setUserId(otherUser.getId());
            setName(otherUser.getName());
            setImageUrl(otherUser.getPrivateAvatarUrl());

            if (otherUser.getAstrologicalSunSign() != null) {
                // Stores the ordinal; for example LEO gives 4, which ConversationData maps back
                // through AstroSign.values()[4].
                setSign(otherUser.getAstrologicalSunSign().ordinal());
            }
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public Integer getSign() {
        return sign;
    }

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
    }

    //
    // Setters
    //

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSign(Integer sign) {
        this.sign = sign;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Conversation)) {
            return false;
        }

        final Conversation that = (Conversation) o;

        // Compares only userId, so two conversations with the same other user are equal even if
        // their token, name or image differ.
        return getUserId() == that.getUserId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits the same way Long.hashCode does; for example, userId 1
        // gives 1. This keeps it consistent with equals.
        return (int) (getUserId() ^ (getUserId() >>> 32));
    }
}
