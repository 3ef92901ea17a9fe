/*
 * Carries the result of an astrological comparison between two named people: each person's sun
 * sign, an ID and a compatibility percentage, all exposed through plain getters and setters.
 */
package hub.mtel.kissmatch.domain;

public class AstroComparison {

    private String firstPersonName;
    private AstroSign firstPersonSign;

    private long id;

    /**
     * Stored as an int exactly as given; nothing here checks the range, so any int value can be
     * set.
     */
    private int percentage;

    private String secondPersonName;
    private AstroSign secondPersonSign;

    public String getFirstPersonName() {
        return firstPersonName;
    }

    public AstroSign getFirstPersonSign() {
        return firstPersonSign;
    }

    public long getId() {
        return id;
    }

    public int getPercentage() {
        return percentage;
    }

    public String getSecondPersonName() {
        return secondPersonName;
    }

    public AstroSign getSecondPersonSign() {
        return secondPersonSign;
    }

    public void setFirstPersonName(String firstPersonName) {
        this.firstPersonName = firstPersonName;
    }

    public void setFirstPersonSign(AstroSign firstPersonSign) {
        this.firstPersonSign = firstPersonSign;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setSecondPersonName(String secondPersonName) {
        this.secondPersonName = secondPersonName;
    }

    public void setSecondPersonSign(AstroSign secondPersonSign) {
        this.secondPersonSign = secondPersonSign;
    }
}
