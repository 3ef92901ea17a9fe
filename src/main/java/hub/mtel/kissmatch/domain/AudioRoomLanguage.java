/*
 * Id and name of one audio room language, read-only.
 */
package hub.mtel.kissmatch.domain;

public class AudioRoomLanguage {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
