/*
 * One read-only flag: whether chat suggestions are available.
 */
package hub.mtel.kissmatch.domain;

public class ChatSuggestionAvailability {

    private boolean available;

    public boolean isAvailable() {
        return available;
    }
}
