/*
 * Holds two counts, one for kiss questions and one for lifestyle questions, as ints that stay 0
 * until their setters are called.
 */
package hub.mtel.kissmatch.domain;

public class QuestionCount {

    private int kissQuestionCount;
    private int lifestyleQuestionCount;

    public int getKissQuestionCount() {
        return kissQuestionCount;
    }

    public int getLifestyleQuestionCount() {
        return lifestyleQuestionCount;
    }

    //
    // Setters
    //

    public void setKissQuestionCount(int kissQuestionCount) {
        this.kissQuestionCount = kissQuestionCount;
    }

    public void setLifestyleQuestionCount(int lifestyleQuestionCount) {
        this.lifestyleQuestionCount = lifestyleQuestionCount;
    }
}
