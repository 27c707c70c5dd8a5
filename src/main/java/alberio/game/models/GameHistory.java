/*
 * Holds one finished game's id and signed result as an immutable pair. WinsAdapter colours the
 * result by its sign.
 */
package alberio.game.models;

public class GameHistory {
    private long id;
    private double balans;

    public GameHistory(long id, double balans) {
        this.id = id;
        this.balans = balans;
    }

    public long getId() {
        return id;
    }

    public double getBalans() {
        return balans;
    }
}
