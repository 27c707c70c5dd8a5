/*
 * Holds the state of one game round: nullable ids, the numbers the player selected, the numbers
 * drawn, three timers and two result flags. CurrentUser keeps one of these and can replace it
 * whole.
 */
package alberio.game.models;

import java.util.ArrayList;
import java.util.List;

public class RoundData {
    /**
     * The boxed Longs stay null until they are set, and unboxing them before then throws.
     */
    private Long rateUserId;
    private Long gameId;
    /**
     * It has no setter and is never reassigned, so selected is never null. Picks are added and
     * removed through the returned list.
     */
    private List<Integer> selected = new ArrayList<>();
    private List<Integer> gameNumbers = new ArrayList<>();
    private int gameSeconds;
    private int freeSeconds;
    private int showSeconds;
    private boolean status;
    private boolean win;

    public Long getRateUserId() {
        return rateUserId;
    }

    public void setRateUserId(Long rateUserId) {
        this.rateUserId = rateUserId;
    }

    public Long getGameId() {
        return gameId;
    }

    public void setGameId(Long gameId) {
        this.gameId = gameId;
    }

    public List<Integer> getSelected() {
        return selected;
    }

    public List<Integer> getGameNumbers() {
        return gameNumbers;
    }

    public void setGameNumbers(List<Integer> gameNumbers) {
        // Swapped whole and not copied, so passing null leaves getGameNumbers returning null.
        this.gameNumbers = gameNumbers;
    }

    public int getGameSeconds() {
        return gameSeconds;
    }

    public void setGameSeconds(int gameSeconds) {
        this.gameSeconds = gameSeconds;
    }

    public int getFreeSeconds() {
        return freeSeconds;
    }

    public void setFreeSeconds(int freeSeconds) {
        this.freeSeconds = freeSeconds;
    }

    public int getShowSeconds() {
        return showSeconds;
    }

    public void setShowSeconds(int showSeconds) {
        this.showSeconds = showSeconds;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isWin() {
        return win;
    }

    public void setWin(boolean win) {
        this.win = win;
    }
}
