/*
 * Holds one answer's id, a string, unlike the question's numeric id.
 */
package hub.mtel.kissmatch.domain;

public class QuestionAnswer {

    private String id;

    public String getId() {
        return id;
    }
}
