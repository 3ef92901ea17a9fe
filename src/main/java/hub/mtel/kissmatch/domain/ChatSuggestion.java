/*
 * Read-only holder for the text of one chat suggestion.
 */
package hub.mtel.kissmatch.domain;

public class ChatSuggestion {

    private String content;

    public String getContent() {
        return content;
    }
}
