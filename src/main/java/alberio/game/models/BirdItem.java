/*
 * Stores a stake as a fixed id and amount with no setters, and labels it with the formatted
 * amount.
 */
package alberio.game.models;

import alberio.game.utils.GameUtils;

/**
 * A stake: its rate id and amount; the amount also picks the bird's picture.
 */
public class BirdItem {
    private long id;
    private double amount;

    public BirdItem(int rateId, double amount) {
        // The int rate id is widened into the long id field.
        this.id = rateId;
        this.amount = amount;
    }

    public long getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public String getName() {
        return GameUtils.formatNumber(amount);
    }
}
