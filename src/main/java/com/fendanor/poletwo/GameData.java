package com.fendanor.poletwo;

import android.graphics.Bitmap;
import com.fendanor.poletwo.Board;
import com.fendanor.poletwo.Effects;
import com.fendanor.poletwo.Icon;
import com.fendanor.poletwo.Label;
import com.fendanor.poletwo.Menu;
import com.fendanor.poletwo.Panel;
import com.fendanor.poletwo.Player;
import com.fendanor.poletwo.Room;
import com.fendanor.poletwo.Scene;
import com.fendanor.poletwo.Timer;
import java.util.Random;

/**
 * Every member is static, so this state lives for the whole process and is shared by every caller.
 */
public class GameData {

    public interface ValueProvider {
        int getValue();
    }

    static class Command {
        /**
         * Always exactly three slots. The constructor fills all of them.
         */
        int[] args = new int[3];
        int type;
        int param;
        ValueProvider source;
        Action action;

        /**
         * arg0 to arg2 land in args[0] to args[2] in that order.
         */
        public Command(int type, int param, int arg0, int arg1, int arg2, Action action, ValueProvider source) {
            this.type = type;
            this.param = param;
            args[0] = arg0;
            args[1] = arg1;
            args[2] = arg2;
            this.source = source;
            this.action = action;
        }
    }

    public static int count;
    private static FormView formView;
    private static Scene scene;
    public static int moveCount;
    /**
     * Starts at -1, which is never a valid array index.
     */
    public static int selectedIndex = -1;
    public static String currentText;
    public static String pendingText;
    public static boolean soundEnabled;
    public static int frameCount;
    public static int lastIndex;
    public static String playerName;
    public static Room dialog;
    public static Label sprite;
    public static Room background;
    public static Room overlay;
    protected static Menu menu;
    protected static Panel panel;
    protected static Timer timer;
    protected static Effects effects;
    public static Player player;
    public static Board board;
    public static Command command;

    /**
     * Every per-slot array here has a fixed capacity of 10, so valid indices are 0 to 9.
     */
    private static final String[] messages = new String[10];
    /**
     * Has the same length as messages, so one index addresses both arrays.
     */
    private static final int[] messageTimes = new int[10];
    private static final Menu[] menus = new Menu[10];
    private static final Room[] rooms = new Room[10];
    private static final PoleTwoActivity.Button[] buttons = new PoleTwoActivity.Button[10];
    private static final Assets.Texture[] textures = new Assets.Texture[10];
    private static final Assets.Animation[] animations = new Assets.Animation[10];
    private static final Icon[] icons = new Icon[10];
    private static final Bitmap[] bitmaps = new Bitmap[10];

    /**
     * Starts at -1, which lies outside 0..9 for the ten-slot arrays above.
     */
    private static int loadedIndex = -1;

    /**
     * Thirty slots, all zero until written.
     */
    public static int[] scores = new int[30];

    // Plays sound 22 in five cases out of six.
    public static final Runnable randomEvent = new Runnable() {
        @Override
        public void run() {
            if (GameData.random.nextInt(6) != 3) {
                GameEngine.playSound(22, 0, 1.0F);
            }
        }
    };

    /**
     * random is declared after randomEvent, but run() reads it on each call rather than at
     * construction, so the order is harmless once class initialization has finished.
     */
    private static Random random = new Random();

    public static final String[] adjectives = {"\u043f\u0440\u043e\u0441\u0442\u043e\u0435",
            "\u043d\u0435\u0441\u043b\u043e\u0436\u043d\u043e\u0435",
            "\u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0430\u0440\u043d\u043e\u0435",
            "\u0431\u044b\u0442\u043e\u0432\u043e\u0435", "\u0434\u0435\u0442\u0441\u043a\u043e\u0435",
            "\u043d\u0430\u0443\u0447\u043d\u043e\u0435", "\u043d\u0435\u043d\u0430\u0443\u0447\u043e\u0435",
            "\u0436\u0430\u0440\u0433\u043e\u043d\u043d\u043e\u0435", "\u043c\u043e\u0434\u043d\u043e\u0435",
            "\u0438\u043d\u0442\u0435\u0441\u043d\u043e\u0435",
            "\u0432\u043e\u043b\u043d\u0443\u044e\u0449\u0435\u0435",
            "\u0441\u0442\u0440\u0430\u0441\u0442\u043d\u043e\u0435", "\u0432\u0435\u0441\u0435\u043b\u043e\u0435",
            "\u0440\u043e\u043c\u0430\u043d\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0435",
            "\u043d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u043e\u0435",
            "\u043f\u043b\u043e\u0445\u043e\u0435", "\u043d\u0435\u0434\u0435\u0442\u0441\u043a\u043e\u0435",
            "\u0432\u0437\u0440\u043e\u0441\u043b\u043e\u0435",
            "\u043f\u0440\u0435\u043a\u0440\u0430\u0441\u043d\u043e\u0435",
            "\u0448\u0438\u043a\u0430\u0440\u043d\u043e\u0435", "\u043f\u043e\u0445\u0430\u0431\u043d\u043e\u0435",
            "\u043c\u0438\u043b\u043e\u0435", "\u0434\u0435\u0440\u0437\u043a\u043e\u0435",
            "\u043c\u0443\u0442\u043d\u043e\u0435", "\u043d\u0435\u043f\u043e\u043d\u044f\u0442\u043d\u043e\u0435",
            "\u0441\u0442\u0440\u0430\u043d\u043d\u043e\u0435",
            "\u043f\u043e\u0434\u043e\u0437\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0435",
            "\u043e\u043f\u0430\u0441\u043d\u043e\u0435",
            "\u0441\u043e\u043c\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0435",
            "\u0440\u043e\u043a\u043e\u0432\u043e\u0435", "\u0441\u0435\u0440\u044c\u0435\u0437\u043d\u043e\u0435",
            "\u0441\u043f\u043e\u0440\u043d\u043e\u0435", "\u0441\u0442\u0440\u0430\u0448\u043d\u043e\u0435",
            "\u0433\u0440\u044f\u0437\u043d\u043e\u0435", "\u043c\u0440\u0430\u0447\u043d\u043e\u0435",
            "\u043f\u043e\u0434\u043b\u043e\u0435", "\u043f\u043e\u0448\u043b\u043e\u0435",
            "\u0446\u0438\u043d\u0438\u0447\u043d\u043e\u0435", "\u043c\u0430\u0442\u0435\u0440\u043d\u043e\u0435",
            "\u043a\u0430\u043a\u043e\u0435 \u0442\u043e"};
    /**
     * Eleven entries, indices 0 to 10. Any index above 10 throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] ordinals = {"\u043d\u0443\u043b\u0435\u0432\u043e\u0439",
            "\u043f\u0435\u0440\u0432\u044b\u0439", "\u0432\u0442\u043e\u0440\u043e\u0439",
            "\u0442\u0440\u0435\u0442\u0438\u0439", "\u0447\u0435\u0442\u0432\u0435\u0440\u0442\u044b\u0439",
            "\u043f\u044f\u0442\u044b\u0439", "\u0448\u0435\u0441\u0442\u043e\u0439",
            "\u0441\u0435\u0434\u044c\u043c\u043e\u0439", "\u0432\u043e\u0441\u044c\u043c\u043e\u0439",
            "\u0434\u0432\u0435\u044f\u0442\u044b\u0439", "\u0434\u0435\u0441\u044f\u0442\u044b\u0439"};
    /**
     * Has the same length as ordinals, so one index in 0..10 selects the matching entry in both
     * arrays.
     */
    public static final String[] ordinalSuffixes = {"-\u043e\u0439", "-\u044b\u0439", "-\u043e\u0439", "-\u0438\u0439",
            "-\u044b\u0439", "-\u044b\u0439", "-\u043e\u0439", "-\u043e\u0439", "-\u043e\u0439", "-\u044b\u0439",
            "-\u044b\u0439"};
    /**
     * Each entry begins with a space, so it can be appended straight after another word.
     */
    public static final String[] playerWords = {" \u0438\u0433\u0440\u043e\u043a",
            " \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a"};
    /**
     * Index 0 holds null, so only indices 1 and 2 yield text. String concatenation with index 0
     * would produce the literal "null".
     */
    public static final String[] letterKinds = {null, "\u0433\u043b\u0430\u0441\u043d\u044b\u0435",
            "\u0441\u043e\u0433\u043b\u0430\u0441\u043d\u044b\u0435"};
    public static int loadState = 0;
}
