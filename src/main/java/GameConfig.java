/**
 * Holds static connection settings, position tables and a key-code translator. Each pair of tables
 * of size N gives N x,y positions per side, so playerSlots3 holds three positions.
 */
public class GameConfig {
    public static String version = "1.0";
    public static String serverId = "1000";
    // settings: the MIDlet's Login-URL, Pay-Host and Proxy properties replace these
    public static String loginUrl = "http://203.0.113.1:80/log";
    public static String payHost = "hfwap.umpay.com";
    public static String proxy = null;
    /**
     * Each inner array is one x,y point, and the player and enemy tables of one size hold the same
     * count.
     */
    public static final int[][] playerSlots1 = {{150, 229}};
    public static final int[][] enemySlots1 = {{41, 75}};
    public static final int[][] playerSlots2 = {{98, 247}, {173, 189}};
    public static final int[][] enemySlots2 = {{10, 87}, {83, 48}};
    public static final int[][] playerSlots3 = {{57, 247}, {127, 220}, {170, 166}};
    public static final int[][] enemySlots3 = {{14, 78}, {57, 37}, {125, 29}};

    // Maps device key codes to the game's own key codes
    public static int mapKeyCode(int key) {
        // Several device codes fold into each game code, and any unlisted code passes through
        // unchanged, so 54 gives 5 while 65 stays 65.
        switch (key) {
            case -22:
            case -7:
            case -11:
                return 12;
            case -21:
            case -6:
            case -5:
            case 13:
            case 53: // '5'
                return 8;
            case -9:
                return 35;
            case -8:
                return 42;
            case -4:
            case 54: // '6'
                return 5;
            case -3:
            case 52: // '4'
                return 2;
            case -2:
            case 56: // '8'
                return 6;
            case -1:
            case 50: // '2'
                return 1;
            default:
                return key;
        }
    }
}
