/*
 * Read-only question: a numeric id, its text and an answer array whose positions carry meaning, so
 * readers index it directly.
 */
package hub.mtel.kissmatch.domain;

/**
 * A yes/no question shown between the Kiss Time cards; answers[0] is yes, answers[1] is no.
 */
public class Question {

    private long id;
    private String text;
    private QuestionAnswer[] answers;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public QuestionAnswer[] getAnswers() {
        return answers;
    }
}
