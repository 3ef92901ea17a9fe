/*
 * Models an audio chat room: its ID, language, live time, member count, name, owning user and
 * token. It also carries one local flag that marks whether the room belongs to the current user.
 */
package hub.mtel.kissmatch.domain;

/**
 * Class used for audio chat room
 */
public class AudioRoom {

    private long id;
    private AudioRoomLanguage language;
    private String liveTime;
    private long memberCount;
    private String name;
    private User owner;
    private String token;

    /**
     * Declared transient, so serialization that honors the modifier skips it. It is set only
     * through setMyRoom and is false until then.
     */
    private transient boolean isMyRoom;

    public long getId() {
        return id;
    }

    public AudioRoomLanguage getLanguage() {
        return language;
    }

    public String getLiveTime() {
        return liveTime;
    }

    public long getMemberCount() {
        return memberCount;
    }

    public String getName() {
        return name;
    }

    public User getOwner() {
        return owner;
    }

    public String getToken() {
        return token;
    }

    public boolean isMyRoom() {
        return isMyRoom;
    }

    //
    // Setters
    //

    public void setId(long id) {
        this.id = id;
    }

    public void setLanguage(AudioRoomLanguage language) {
        this.language = language;
    }

    public void setLiveTime(String liveTime) {
        this.liveTime = liveTime;
    }

    public void setMemberCount(long memberCount) {
        this.memberCount = memberCount;
    }

    public void setMyRoom(boolean myRoom) {
        isMyRoom = myRoom;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
