/*
 * Describes one transfer destination: an id, a name, minimum and maximum amounts, a prefix, hint
 * text, a picture path and a number, all set field by field. RecipientsAdapter shows its name and
 * joins imageUrl to the server base. The amount bounds are only stored here.
 */
package alberio.game.models;

public class TransferAccount {
    private long id;
    private String name;
    private double minAmount;
    private double maxAmount;
    private String prefix;
    private String hint;
    private String imageUrl;
    /**
     * number is a String, so leading zeros and symbols survive as entered.
     */
    private String number;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
