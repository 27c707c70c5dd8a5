/*
 * Holds the logged-in session: ids, credentials, a token, balances, gift and news flags, and the
 * game result history. The history list is created once and grows through addHistory, newest
 * first, which is the order WinsAdapter shows.
 */
package alberio.game.models;

import alberio.game.utils.GameUtils;

import java.util.ArrayList;
import java.util.List;

public class UserSession {
    private long userId;
    private String nickname;
    private String login;
    private String password;
    private String token;
    private double balanceDemo;
    private double balance;
    private boolean giftVisible;
    private int newsCount;
    /**
     * Never reassigned, so getGameHistories never returns null.
     */
    private List<GameHistory> gameHistories = new ArrayList<>();

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setBalanceDemo(double balanceDemo) {
        this.balanceDemo = balanceDemo;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * Formats the real balance only; balanceDemo has no getter here.
     */
    public String getBalanceText() {
        return GameUtils.formatNumber(balance);
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public boolean isGiftVisible() {
        return giftVisible;
    }

    public void setGiftVisible(boolean giftVisible) {
        this.giftVisible = giftVisible;
    }

    public int getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(int newsCount) {
        this.newsCount = newsCount;
    }

    public List<GameHistory> getGameHistories() {
        return gameHistories;
    }

    /**
     * Inserts at index 0 so the list runs newest first; for example, adding A and then B gives [B,
     * A]. Each insert shifts every existing element of the ArrayList.
     */
    public void addHistory(GameHistory history) {
        gameHistories.add(0, history);
    }
}
