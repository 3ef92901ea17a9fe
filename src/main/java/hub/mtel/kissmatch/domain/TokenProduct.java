/*
 * Read-only pair: the pack's alias string and the number of tokens it holds.
 */
package hub.mtel.kissmatch.domain;

/**
 * A token pack of the shop; the alias is the Play product id.
 */
public class TokenProduct {

    private String alias;
    private int amount;

    public String getAlias() {
        return alias;
    }

    public int getAmount() {
        return amount;
    }
}
