package hub.mtel.kissmatch.domain;

import java.util.Date;

/**
 * Class that represents JSON representation of chat message.
 */
public class ChatMessageJson {

    private String content;
    /**
     * Copied into Conversation as its token.
     */
    private String conversationToken;
    private Date date;
    private User from;
    private String id;
    private String imageUrl;
    private User to;
    private String type;

    public String getContent() {
        return content;
    }

    public String getConversationToken() {
        return conversationToken;
    }

    public Date getDate() {
        return date;
    }

    public User getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns other user for this chat message. This method is used to determine the other user for
     * this chat message depending on current user ID.
     * For example:
     * - If the current user ID is 1 and the other user ID is 2, then this will return User 2.
     * - If the current user ID is 2 and the other user ID is 1, then this will return User 1.
     *
     * @param currentUserId Current user ID
     * @return Other user for this chat message
     */
    public User getOtherUser(long currentUserId) {
        // Requires from to be non-null. When from is the current user the result is to, which may
        // itself be null.
        if (from.getId() == currentUserId) {
            return to;
        }

        // Any sender not matching currentUserId is returned, even if to does not match either.
        return from;
    }

    public User getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns whether this chat message is sent from current user by given current user ID
     *
     * @param currentUserId Current user ID
     * @return {@code true} if this chat message is from current user, {@code false} otherwise
     */
    public boolean isFromMe(long currentUserId) {
        // A missing sender counts as not from the current user.
        return from != null && from.getId() == currentUserId;
    }

    //
    // Setters
    //

    public void setContent(String content) {
        this.content = content;
    }

    public void setConversationToken(String conversationToken) {
        this.conversationToken = conversationToken;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFrom(User from) {
        this.from = from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTo(User to) {
        this.to = to;
    }

    public void setType(String type) {
        this.type = type;
    }
}
