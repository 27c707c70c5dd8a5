/*
 * Holds what the app knows about the signed-in user: the session, the running round, a payment
 * account, the stake list, transfer accounts, currencies, and server-given game and ad settings.
 * Adapters reach it through App.currentUser and read session histories and transfer accounts
 * straight from here. Lists go in and out by reference, so edits made through a getter change the
 * shared state. Only setChatCount notifies the BalanceListener; every other setter changes its
 * field silently.
 */
package alberio.game.models;

import java.util.ArrayList;
import java.util.List;

public class CurrentUser {

    /**
     * It holds one listener at most: setBalanceListener replaces any earlier one. The callback
     * runs synchronously on the thread that changed the value.
     */
    public interface BalanceListener {
        void onChanged();
    }

    /**
     * session and roundData start non-null. roundData can be swapped whole through setRoundData,
     * while session has no setter.
     */
    public UserSession session = new UserSession();
    public RoundData roundData = new RoundData();
    /**
     * Created empty, so its getters return 0 and null until it is filled.
     */
    private UserAccount freeKassa = new UserAccount();
    private List<BirdItem> birdItems = new ArrayList<>();
    private List<TransferAccount> transferAccounts = new ArrayList<>();
    /**
     * Both currencies are null until their setters run.
     */
    private Currency currency;
    private Currency realCurrency;
    private BalanceListener balanceListener;
    /**
     * A boxed Long, so getRate returns null while no rate is set, and unboxing that null throws.
     */
    private Long rate;
    private boolean demo;
    private boolean showNumber;
    /**
     * Written by both setMaxNumbersGame and setBirdCount, so the later call wins. For example,
     * setting 10 and then 6 leaves getBirdCount at 6.
     */
    private int birdCount;
    private int maxSelectNumbers;
    private int mainTimeGameSeconds;
    private int freeTimeGameSeconds;
    private int secondsForShowNumbers;
    private double minTransfer;
    private double minBalance;
    private boolean countSelected;
    private boolean mainAdNeeded;
    private boolean adPaymentEnabled;
    private boolean transferAdNeeded;
    private boolean aksiyaAdNeeded;
    private int adPeriod;
    private int adBalanceLimit;
    private double adReward;
    private int chatCount;

    public UserAccount getFreeKassa() {
        return freeKassa;
    }

    public List<BirdItem> getBirdItems() {
        return birdItems;
    }

    /**
     * Replaces the list without copying it. A null argument would make later getters return null.
     */
    public void setBirdItems(List<BirdItem> birdItems) {
        this.birdItems = birdItems;
    }

    /**
     * RecipientsAdapter reads this list on every count, bind and click, so a replacement is seen
     * by the next of those calls.
     */
    public List<TransferAccount> getTransferAccounts() {
        return transferAccounts;
    }

    public void setTransferAccounts(List<TransferAccount> transferAccounts) {
        this.transferAccounts = transferAccounts;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Currency getRealCurrency() {
        return realCurrency;
    }

    public void setRealCurrency(Currency realCurrency) {
        this.realCurrency = realCurrency;
    }

    public void setBalanceListener(BalanceListener balanceListener) {
        this.balanceListener = balanceListener;
    }

    public void setRoundData(RoundData roundData) {
        this.roundData = roundData;
    }

    public Long getRate() {
        return rate;
    }

    public void setRate(Long rate) {
        this.rate = rate;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * Numbers drawn per game: the settings' count until a round's drawn numbers change it.
     */
    public void setMaxNumbersGame(int maxNumbersGame) {
        this.birdCount = maxNumbersGame;
    }

    public int getBirdCount() {
        return birdCount;
    }

    public void setBirdCount(int birdCount) {
        this.birdCount = birdCount;
    }

    public void setMaxSelectNumbers(int maxSelectNumbers) {
        this.maxSelectNumbers = maxSelectNumbers;
    }

    public void setMainTimeGameSeconds(int mainTimeGameSeconds) {
        this.mainTimeGameSeconds = mainTimeGameSeconds;
    }

    public void setFreeTimeGameSeconds(int freeTimeGameSeconds) {
        this.freeTimeGameSeconds = freeTimeGameSeconds;
    }

    public void setSecondsForShowNumbers(int secondsForShowNumbers) {
        this.secondsForShowNumbers = secondsForShowNumbers;
    }

    /**
     * The show cycle: the seconds the settings give for rolling in the drawn numbers.
     */
    public int getCycleSeconds() {
        return secondsForShowNumbers;
    }

    public double getMinTransfer() {
        return minTransfer;
    }

    public void setMinTransfer(double minTransfer) {
        this.minTransfer = minTransfer;
    }

    public double getMinBalance() {
        return minBalance;
    }

    public void setMinBalance(double minBalance) {
        this.minBalance = minBalance;
    }

    public boolean shouldCountSelected() {
        return countSelected;
    }

    public void setCountSelected(boolean countSelected) {
        this.countSelected = countSelected;
    }

    public boolean isMainAdNeeded() {
        return mainAdNeeded;
    }

    public void setMainAdNeeded(boolean mainAdNeeded) {
        this.mainAdNeeded = mainAdNeeded;
    }

    public boolean isAdPaymentEnabled() {
        return adPaymentEnabled;
    }

    public void setAdPaymentEnabled(boolean adPaymentEnabled) {
        this.adPaymentEnabled = adPaymentEnabled;
    }

    public boolean isTransferAdNeeded() {
        return transferAdNeeded;
    }

    public void setTransferAdNeeded(boolean transferAdNeeded) {
        this.transferAdNeeded = transferAdNeeded;
    }

    public boolean isAksiyaAdNeeded() {
        return aksiyaAdNeeded;
    }

    public void setAksiyaAdNeeded(boolean aksiyaAdNeeded) {
        this.aksiyaAdNeeded = aksiyaAdNeeded;
    }

    public int getAdPeriod() {
        return adPeriod;
    }

    public void setAdPeriod(int adPeriod) {
        this.adPeriod = adPeriod;
    }

    public int getAdBalanceLimit() {
        return adBalanceLimit;
    }

    public void setAdBalanceLimit(int adBalanceLimit) {
        this.adBalanceLimit = adBalanceLimit;
    }

    public double getAdReward() {
        return adReward;
    }

    public void setAdReward(double adReward) {
        this.adReward = adReward;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
        // The null check lets the count be set before any listener is attached.
        if (balanceListener != null) {
            balanceListener.onChanged();
        }
    }
}
