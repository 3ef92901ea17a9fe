/*
 * Holds three on/off notification preferences: relationship requests, chat, and everything else.
 * Each flag starts false until its setter is called, and the setters store the flag they receive
 * unchanged. The class itself does no parcelling or storage.
 */
package hub.mtel.kissmatch.domain;

public class UserSettings {
    private boolean notificationRelationshipRequest;
    private boolean notificationChat;
    private boolean notificationOther;

    public boolean isNotificationChat() {
        return notificationChat;
    }

    public boolean isNotificationOther() {
        return notificationOther;
    }

    public boolean isNotificationRelationshipRequest() {
        return notificationRelationshipRequest;
    }

    public void setNotificationChat(boolean notifyChatRequests) {
        this.notificationChat = notifyChatRequests;
    }

    public void setNotificationOther(boolean notifyOther) {
        this.notificationOther = notifyOther;
    }

    public void setNotificationRelationshipRequest(boolean notifyRelationshipRequests) {
        this.notificationRelationshipRequest = notifyRelationshipRequests;
    }
}
