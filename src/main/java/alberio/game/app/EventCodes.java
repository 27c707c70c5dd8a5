/*
 * Integer request codes that callers pass to ApiClient.post and get back in its callback, so a
 * screen can tell which reply arrived. The fields are plain static ints, not final, and are
 * assigned when the class loads.
 */
package alberio.game.app;

// Sequential codes, numbered in declaration order starting at 0.
public class EventCodes {
    /**
     * Must stay above the codes, because static initializers run in the order they appear in the
     * text. Adding a field shifts every later code by one: a field added before GAME_INFO would
     * make GAME_INFO 4 instead of 3.
     */
    private static int counter = 0;
    public static int AUTHORIZATION = counter++;
    public static int POLICY = counter++;
    public static int REGISTRATION = counter++;
    public static int GAME_INFO = counter++;
    public static int ADD_RATE = counter++;
    public static int COUNT_SELECTED = counter++;
    public static int RESULT_RATE = counter++;
    public static int ACTIONS = counter++;
    public static int ACTION_INFO = counter++;
    public static int AD_UPDATE = counter++;
    public static int AD_STATUS = counter++;
    public static int USER_NEWS = counter++;
    public static int READ_ALL_NEWS = counter++;
    public static int USER_INFO = counter++;
    public static int PAYMENT_HISTORIES = counter++;
    public static int TRANSFER_MONEY = counter++;
    public static int TRANSFER_HISTORY = counter++;
    public static int code17 = counter++;
    public static int code18 = counter++;
    public static int code19 = counter++;
    public static int code20 = counter++;
}
