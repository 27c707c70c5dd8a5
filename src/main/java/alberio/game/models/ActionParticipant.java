/*
 * Holds one participant row of a PromoAction: a place number, a user name and two amounts.
 * ActionInfoAdapter shows moneyAction in every row and giveMoney only while the action's state is
 * 2.
 */
package alberio.game.models;

public class ActionParticipant {
    private int order;
    private String userName;
    private double giveMoney;
    private double moneyAction;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public double getGiveMoney() {
        return giveMoney;
    }

    public void setGiveMoney(double giveMoney) {
        this.giveMoney = giveMoney;
    }

    public double getMoneyAction() {
        return moneyAction;
    }

    public void setMoneyAction(double moneyAction) {
        this.moneyAction = moneyAction;
    }
}
