package hub.mtel.kissmatch.domain;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm class that represents chat message.
 */
public class ChatMessage extends RealmObject {

    /**
     * Realm keeps one object per id, so a message saved with an id already stored takes that id's
     * slot.
     */
    @PrimaryKey
    private String id;

    private Date date;
    private boolean draft;
    // Denotes whether this chat message was sent by current user
    private boolean fromMe;
    private String imageUrl;
    // Denotes whether this message was already seen/read by current user or it is unread
    private boolean read;
    private String text;
    // Type of chat message. Use #isSystemType() to determine whether this chat message is
    // system message
    private String type;
    /**
     * Always the other party's ID, even for messages the current user sent; fromMe tells the
     * direction.
     */
    private long userId;

    /**
     * Realm requires a public no-argument constructor.
     */
    public ChatMessage() {
    }

    /**
     * Constructor that creates chat message from JSON representation and current user ID.
     * @param json JSON representation of a chat message
     * @param currentUserId Current user ID
     */
    public ChatMessage(ChatMessageJson json, long currentUserId) {
        // draft and read are not set here and stay false.
        setId(json.getId());
        // Needs the JSON's from user to be non-null, and getOtherUser must not return null, or
        // this throws NullPointerException.
        setUserId(json.getOtherUser(currentUserId).getId());
        setFromMe(json.isFromMe(currentUserId));
        setText(json.getContent());
        setType(json.getType());
        setDate(json.getDate());
        setImageUrl(json.getImageUrl());
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns whether this chat message type is system message
     *
     * @return {@code true} if this chat message is system message, {@code false} otherwise
     */
    public boolean isSystemType() {
        // Constant-first equals returns false for a null type instead of throwing.
        return "SYSTEM".equals(type);
    }

    //
    // SETTERS
    //

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
