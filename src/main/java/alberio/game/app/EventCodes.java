package alberio.game.app;

// Sequential codes, numbered in declaration order starting at 0.
public class EventCodes {
    private static int counter = 0;
    public static int code0 = counter++;
    public static int code1 = counter++;
    public static int code2 = counter++;
    public static int code3 = counter++;
    public static int code4 = counter++;
    public static int code5 = counter++;
    public static int code6 = counter++;
    public static int code7 = counter++;
    public static int code8 = counter++;
    public static int code9 = counter++;
    public static int code10 = counter++;
    public static int code11 = counter++;
    public static int code12 = counter++;
    public static int code13 = counter++;
    public static int code14 = counter++;
    public static int code15 = counter++;
    public static int code16 = counter++;
    public static int code17 = counter++;
    public static int code18 = counter++;
    public static int code19 = counter++;
    public static int code20 = counter++;
}
