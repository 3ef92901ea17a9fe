/*
 * Holds pricing and reward settings as ints: prices for a short-term astrological chart, for
 * celebrity, standard and unlocked astrological comparisons, and for undoing an ignored
 * relationship, plus the number of user tokens awarded for a referral.
 */
package hub.mtel.kissmatch.domain;

public class Configuration {

    /**
     * Every field defaults to 0 until set, so a Configuration whose setters are never called
     * reports every price and the referral award as 0.
     */
    private int astrologicalChartShortTermPrice;
    private int astrologicalComparisonCelebrityPrice;
    private int astrologicalComparisonStandardPrice;
    private int astrologicalComparisonUnlockPrice;
    /**
     * Counts tokens given to the user, not a price charged, unlike the other five fields.
     */
    private int referralAwardUserTokens;
    private int undoIgnoredRelationshipPrice;

    public int getAstrologicalChartShortTermPrice() {
        return astrologicalChartShortTermPrice;
    }

    public int getAstrologicalComparisonCelebrityPrice() {
        return astrologicalComparisonCelebrityPrice;
    }

    public int getAstrologicalComparisonStandardPrice() {
        return astrologicalComparisonStandardPrice;
    }

    public int getAstrologicalComparisonUnlockPrice() {
        return astrologicalComparisonUnlockPrice;
    }

    public int getReferralAwardUserTokens() {
        return referralAwardUserTokens;
    }

    public int getUndoIgnoredRelationshipPrice() {
        return undoIgnoredRelationshipPrice;
    }

    //
    // Setters
    //

    public void setAstrologicalChartShortTermPrice(int astrologicalChartShortTermPrice) {
        this.astrologicalChartShortTermPrice = astrologicalChartShortTermPrice;
    }

    public void setAstrologicalComparisonCelebrityPrice(int astrologicalComparisonCelebrityPrice) {
        this.astrologicalComparisonCelebrityPrice = astrologicalComparisonCelebrityPrice;
    }

    public void setAstrologicalComparisonStandardPrice(int astrologicalComparisonStandardPrice) {
        this.astrologicalComparisonStandardPrice = astrologicalComparisonStandardPrice;
    }

    public void setAstrologicalComparisonUnlockPrice(int astrologicalComparisonUnlockPrice) {
        this.astrologicalComparisonUnlockPrice = astrologicalComparisonUnlockPrice;
    }

    public void setReferralAwardUserTokens(int referralAwardUserTokens) {
        this.referralAwardUserTokens = referralAwardUserTokens;
    }

    public void setUndoIgnoredRelationshipPrice(int undoIgnoredRelationshipPrice) {
        this.undoIgnoredRelationshipPrice = undoIgnoredRelationshipPrice;
    }
}
