/*
 * Copies a stored Conversation into a plain object and turns its stored sign number back into an
 * AstroSign.
 */
package hub.mtel.kissmatch.domain;

public class ConversationData {

    private String imageUrl;
    private String name;
    private AstroSign sign;
    private String token;

    public ConversationData(Conversation conversation) {
        token = conversation.getToken();
        name = conversation.getName();
        imageUrl = conversation.getImageUrl();
        if (conversation.getSign() != null) {
            // Indexes by ordinal, so the stored number must come from AstroSign.ordinal(); a value
            // outside 0 to 11 would throw ArrayIndexOutOfBoundsException.
            sign = AstroSign.values()[conversation.getSign()];
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public AstroSign getSign() {
        return sign;
    }

    public String getToken() {
        return token;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSign(AstroSign sign) {
        this.sign = sign;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
