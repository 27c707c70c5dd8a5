/*
 * Holds one currency entry, set field by field. CurrentUser keeps two of these, currency and
 * realCurrency, which stay null until set.
 */
package alberio.game.models;

public class Currency {
    private int currencyId;
    private String name;
    private String image;
    private double amount;

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
