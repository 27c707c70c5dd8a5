/*
 * Holds one history entry filled in by setters. type and status are raw int codes, and the names
 * and date stay unparsed strings.
 */
package alberio.game.models;

/**
 * One entry of the payment or transfer history.
 */
public class Payment {
    private int type;
    private double amount;
    private String currencyName;
    private String accountName;
    /**
     * Kept as received text, since nothing here parses or checks it.
     */
    private String date;
    private int status;

    public void setType(int type) {
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
