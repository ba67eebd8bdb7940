/*
 * Holds game-wide static state and the helpers that build the host's spoken lines, bot decisions
 * and money amounts. Bots choose a move through pickEntry, which filters the choices table by
 * kind, menu size and gender weight and then draws one by weight. It rechecks an entry's condition
 * only when that entry is drawn. The host's text is assembled from random phrases keyed on answer
 * streaks, seat, name and clock hour. Amounts are rolled upward in rounded steps and formatted
 * with grouping and an optional currency word. pickEntry writes its work into the public static
 * cnt, fits and weights, so two picks must not run at once.
 */
package com.fendanor.poletwo;

import android.graphics.Bitmap;
import com.fendanor.poletwo.Board;
import com.fendanor.poletwo.GameEngine.Room;
import com.fendanor.poletwo.Label;
import com.fendanor.poletwo.Menu;
import com.fendanor.poletwo.Scene;
import com.fendanor.poletwo.Timer;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Random;

public class GameData {

    /**
     * Supplies an int on demand. Command and Choice hold these as lambdas, so a provider such as a
     * random draw gives a fresh value on each getValue call rather than one fixed when the table
     * was built.
     */
    public interface ValueProvider {
        int getValue();
    }

    static class Command {
        int[] args = new int[3];
        int type;
        int param;
        ValueProvider source;
        ValueProvider action;

        /**
         * Parameter order puts action before source, the reverse of the field declarations, so
         * callers must pass them in this order.
         */
        public Command(int type, int param, int arg0, int arg1, int arg2, ValueProvider action, ValueProvider source) {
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
    public static int selectedIndex = -1;
    public static String currentText;
    public static String pendingText;
    public static boolean soundEnabled;
    public static int budget;
    public static int lastIndex;
    public static String playerName;
    public static Room dialog;
    public static Label sprite;
    public static Room host;
    public static Room overlay;
    protected static Menu menu;
    protected static FormView panel;
    protected static Timer timer;
    public static Room player;
    public static Board board;
    public static Command command;

    private static final String[] messages = new String[10];
    private static final int[] messageTimes = new int[10];
    private static final Menu[] menus = new Menu[10];
    private static final Room[] rooms = new Room[10];
    private static final FormView.ImageButton[] buttons = new FormView.ImageButton[10];
    private static final Sprite[] icons = new Sprite[10];
    private static final Bitmap[] bitmaps = new Bitmap[10];

    private static int loadedIndex = -1;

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
     * Shared generator for the greeting, phrase, pick and amount helpers here. The choices lambdas
     * draw from PoleTwoActivity.random instead. randomEvent reads this field only when run, after
     * class initialisation, so declaring it below the Runnable does no harm.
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
     * Indexed by seat.number in getHallo. Its eleven entries limit that lookup to seat numbers 0
     * through 10.
     */
    public static final String[] ordinals = {"\u043d\u0443\u043b\u0435\u0432\u043e\u0439",
            "\u043f\u0435\u0440\u0432\u044b\u0439", "\u0432\u0442\u043e\u0440\u043e\u0439",
            "\u0442\u0440\u0435\u0442\u0438\u0439", "\u0447\u0435\u0442\u0432\u0435\u0440\u0442\u044b\u0439",
            "\u043f\u044f\u0442\u044b\u0439", "\u0448\u0435\u0441\u0442\u043e\u0439",
            "\u0441\u0435\u0434\u044c\u043c\u043e\u0439", "\u0432\u043e\u0441\u044c\u043c\u043e\u0439",
            "\u0434\u0432\u0435\u044f\u0442\u044b\u0439", "\u0434\u0435\u0441\u044f\u0442\u044b\u0439"};
    public static final String[] ordinalSuffixes = {"-\u043e\u0439", "-\u044b\u0439", "-\u043e\u0439", "-\u0438\u0439",
            "-\u044b\u0439", "-\u044b\u0439", "-\u043e\u0439", "-\u043e\u0439", "-\u043e\u0439", "-\u044b\u0439",
            "-\u044b\u0439"};
    public static final String[] playerWords = {" \u0438\u0433\u0440\u043e\u043a",
            " \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a"};
    /**
     * Slot 0 is null, so the usable entries are at indexes 1 and 2.
     */
    public static final String[] letterKinds = {null, "\u0433\u043b\u0430\u0441\u043d\u044b\u0435",
            "\u0441\u043e\u0433\u043b\u0430\u0441\u043d\u044b\u0435"};
    public static int loadState = 0;

	/**
	 * Returned by hostName when the host avatar's slot 2 holds exactly Avatar.items[140].
	 */
	private static final String HOST_LEONID = "Леонид Аркадьевич";

	/**
	 * Fallback host title, used when the host has no profile or its display name is null or empty.
	 */
	private static final String HOST_UNKNOWN = "Товарищ Ведущий";

	/**
	 * pickWelcome picks one of these four by local hour: under 6, under 12, under 18, and the
	 * rest. Each ends with a space so a name can follow.
	 */
	private static final String AT_MIDNIGHT = "Доброй ночи ";

	private static final String IN_MORNING = "Доброе утро ";

	private static final String IN_DAYTIME = "Добрый день ";

	private static final String IN_EVENING = "Добрый вечер ";

	/**
	 * Time-neutral greetings. pickWelcome returns one of them on three of every seven draws.
	 */
	private static final String TO_SAY_HALLO = "Здравствуйте ";

	private static final String DAY_TIME = "Доброго времени суток ";

	private static final String JUST_SAY_HALLO = "Приветствую ";

	private static final String[] STRANGERS = {"Незнакомка", "Незнакомец"};

	/**
	 * pickWord draws from this list for a positive mood and from CURSES otherwise.
	 */
	public static final String[] EXCLAMATIONS = {
		"О да!",
		"Круто",
		"Зашибись",
		"Отлично",
		"Класс",
		"Супер",
		"Четко",
		"Зашибенно",
		"Еее-ху!",
		"Ура!",
		"Ес-с-с-с!"
	};

	public static final String[] CURSES = {
		"Твою ...",
		"Ппц",
		"Ну капец",
		"Блин!",
		"Черт...",
		"Ну вот...",
		"Атас...",
		"Хана...",
		"Это провал...",
		"Вот непруха!",
		"Засада!",
		"Лажа...",
		"Вот жопа!"
	};

	private static final String[] CURRENCY_SUFFIXES = {" рублей", " руб"};

	private static final DecimalFormat MORE_COUNTER_FORMAT = new DecimalFormat(",###");

	/**
	 * Ten-slot buffers that clearCache resets. It nulls every slot of these four arrays and of no
	 * other field.
	 */
	private static final String[] B_DYNAMIC_TEXT = new String[10];

	private static final Menu[] B_MENU = new Menu[10];

	private static final Room[] B_OBJECTS = new Room[10];

	private static final PoleTwoActivity.Task[] B_TASK = new PoleTwoActivity.Task[10];

	/**
	 * Appended after the digits of the seat number in getHallo and indexed by that same number, so
	 * it must have as many entries as ordinals.
	 */
	public static final String[] genderSuffixes = {
		"-ой",
		"-ый",
		"-ой",
		"-ий",
		"-ый",
		"-ый",
		"-ой",
		"-ой",
		"-ой",
		"-ый",
		"-ый" };

	/**
	 * Each seat-based address in getHallo appends one of these at random. The leading space
	 * separates it from the number or ordinal.
	 */
	public static final String[] roleNames = {
		" игрок",
		" участник" };

	/**
	 * Tested by pickEntry only after its entry has been drawn. A false result drops the entry from
	 * that pick.
	 */
	public interface Checker {
		boolean check();
	}

	/**
	 * The arrays are final, so they are emptied slot by slot instead of being replaced.
	 */
	public static void clearCache() {
		for (int i = 0; i < B_DYNAMIC_TEXT.length; i++) {
			B_DYNAMIC_TEXT[i] = null;
		}
		for (int i = 0; i < B_MENU.length; i++) {
			B_MENU[i] = null;
		}
		for (int i = 0; i < B_OBJECTS.length; i++) {
			B_OBJECTS[i] = null;
		}
		for (int i = 0; i < B_TASK.length; i++) {
			B_TASK[i] = null;
		}
	}

	/**
	 * One bot option. kind groups the options for a decision; options is the menu size it
	 * requires, where -1 matches any size. levels holds the weights for gender values 1 to 3.
	 * showCondition, when present, must hold for the option to be used, and decision yields the
	 * chosen index.
	 */
	static class Choice {
		int kind;

		int options;

		int[] levels = new int[3];

		GameData.Checker showCondition;

		GameData.ValueProvider decision;

		/**
		 * The condition comes before the decision here, the reverse of the field order.
		 */
		public Choice(int kind, int options, int l0, int l1, int l2, GameData.Checker condition, GameData.ValueProvider decision) {
			this.kind = kind;
			this.options = options;
			levels[0] = l0;
			levels[1] = l1;
			levels[2] = l2;
			this.decision = decision;
			showCondition = condition;
		}
	}

	/**
	 * The bots' decisions, read by pickEntry: kind 0 spins (0) or names the word (1), kind 1 takes
	 * the prize (0) or the money (1), kind 2 opens the left (0) or right (1) box, kind 3 takes one
	 * of five keys. Every kind has an entry without a condition.
	 */
	static final Choice[] choices = {
		new Choice(0, 2, 8, 6, 7, null, () -> 0),
		new Choice(0, 2, 6, 8, 7, () -> GameEngine.board.hidden() <= 2, () -> 1),
		new Choice(0, 2, 2, 1, 2, () -> GameEngine.board.hidden() * 3 <= GameEngine.board.word.length(), () -> 1),
		new Choice(1, 2, 4, 6, 5, null, () -> 0),
		new Choice(1, 2, 6, 4, 5, null, () -> 1),
		new Choice(2, 2, 1, 1, 1, null, () -> PoleTwoActivity.random.nextInt(2)),
		new Choice(3, 5, 1, 1, 1, null, () -> PoleTwoActivity.random.nextInt(5))
	};

	/**
	 * Also bounds fits and weights: at most every entry can match, so choices.length slots are
	 * enough.
	 */
	private static final int COUNT = choices.length;

	public static final int weights[] = new int[choices.length];

	public static int cnt;

	/**
	 * Scratch output of pickEntry. fits holds indexes into choices, and weights holds their
	 * matching weights at the same positions. Only the first cnt slots are live.
	 */
	public static final int fits[] = new int[choices.length];

	/**
	 * Collects the entries whose kind and menu size match and whose weight for this gender is
	 * above zero. It then draws by weight until the drawn entry passes its condition. For example,
	 * kind 0, options 2 and gender 1 give fits [0,1,2] and weights [8,6,2]. If entry 1 is drawn
	 * while board.hidden() is 5, its condition fails and the lists shrink to [0,2] and [8,2].
	 */
	public static Choice pickEntry(int kind, int options, int gender) {
		/*
		 * ищем варианты развития сюжета удовлетворяющие нашим требованиям
		 */
		cnt = 0;
		for (int i = 0; i < COUNT; i++) {
			// Only gender 1, 2 or 3 selects a levels slot. Any other value weights every entry
			// equally at 1.
			int weight = (gender > 0 && gender < 4 ? choices[i].levels[gender - 1]
					: 1);
			// подходящий вид варианта с ненулевым весом
			if (choices[i].kind == kind && weight > 0) {
				// Breaking out of this labelled block skips the recording steps, so an entry with
				// the wrong menu size is left out.
				is_match: {
					// условие по размеру меню, если надо
					if (choices[i].options != -1 && choices[i].options != options)
						break is_match;
					fits[cnt] = i;
					weights[cnt] = weight;
					cnt++;
				}
			}
		}
		/*
		 * выбираем одно согласно весам
		 */
		while (true) {
			// The returned position indexes fits and weights, which are kept parallel, and fits
			// maps it back to a choices index.
			int pos = Avatar.weightedPick(weights, cnt);
			int idx = fits[pos];
			// Conditions are evaluated only when drawn, so they read the board state at the moment
			// of the pick.
			if (choices[idx].showCondition != null) {
				if (choices[idx].showCondition.check() == false ) {
					// убираем неподходящий вариант и выбираем снова
					for (int i = pos; i < cnt-1; i++) {
						fits[i] = fits[i + 1];
						weights[i] = weights[i + 1];
					}
					cnt--;
					continue;
				}
			}
			return choices[idx];
		}
	}

	/**
	 * A non-zero milis returns null. At zero, nextInt(7) gives 4 to 6 for the neutral greetings at
	 * indexes 0 to 2. Values 0 to 3 fall through to the hour-based greeting, so at 14:00
	 * IN_DAYTIME is returned.
	 */
	public static String pickWelcome(int milis) {
		if (milis == 0) {
			String greetings[] = { TO_SAY_HALLO, DAY_TIME, JUST_SAY_HALLO };
			int select = random.nextInt(greetings.length + 4);
			if (select > 3) {
				return greetings[select - 4];
			}
			// Calendar.getInstance uses the device's default time zone, so the hour is local time.
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			if (hour < 6)
				return AT_MIDNIGHT;
			if (hour < 12)
				return IN_MORNING;
			if (hour < 18)
				return IN_DAYTIME;
			return IN_EVENING;
		}
		return null;
	}

	/** pick one variant from two */
	public static String B_PICK_2(String i1, String i2) {
		return random.nextInt(2) == 0 ? i1 : i2;
	}

	/** pick one variant from three */
	public static String B_PICK_3(String i1, String i2, String i3) {
		int v=random.nextInt(3);
		// Each argument comes back with probability one in three.
		return v==0?i1:v==1?i2:i3;
	}

	/** pick one variant from four */
	public static String B_PICK_4(String i1, String i2, String i3, String i4) {
		int v=random.nextInt(4);
		return v==0?i1:v==1?i2:v==2?i3:i4;
	}

	/** pick one variant from five */
	public static String B_PICK_5(String i1, String i2, String i3, String i4, String i5) {
		int v=random.nextInt(5);
		return v==0?i1:v==1?i2:v==2?i3:v==3?i4:i5;
	}

	/*
	 * обращение к участнику: по номеру места или по имени,
	 * иначе "незнакомец"/"незнакомка"
	 */
	public static String getHallo(Room person) {
		// The choice of address comes from two facts. Without a seat, a name gives variant 1 and
		// no name gives variant 0, the stranger form. A seat without a name gives variant 2. A
		// seat with a name gives variant 2 one time in ten and variant 1 otherwise.
		Label seat = person.seat;
		boolean hasName = person.profile != null
				&& (person.profile.name != null || person.profile.surname != null);
		int variant;
		if (seat == null && hasName)
			variant = 1;
		else
			variant = 0;
		if (seat != null && !hasName)
			variant = 2;
		if (seat != null && hasName)
			variant = random.nextInt(10) == 1 ? 2 : 1;

		// The seat form is either an ordinal word plus a role word, or the digits plus a suffix
		// plus a role word. select is only ever 0 or 1, so one of the two returns always fires.
		if (variant == 2) {
			int select = random.nextInt(2);
			if (select == 0)
				return ordinals[seat.number] + roleNames[random.nextInt(roleNames.length)];
			if (select == 1)
				return String.valueOf(seat.number) + genderSuffixes[seat.number]
						+ roleNames[random.nextInt(roleNames.length)];
		}
		if (variant == 1) {
			// displayName receives 1 on one draw in ten and 0 otherwise.
			int form = random.nextInt(10) == 1 ? 1 : 0;
			return person.profile.displayName(form);
		}
		// Gender 2 gets STRANGERS[0]; every other value gets STRANGERS[1].
		if (person.gender() == 2)
			return STRANGERS[0];
		return STRANGERS[1];
	}

	/**
	 * host and host.avatar are dereferenced without checks, so both must be set before this is
	 * called.
	 */
	public static String hostName() {
		if (host.avatar.slots[2] == Avatar.items[140])
			return HOST_LEONID;
		if (host.profile == null)
			return HOST_UNKNOWN;
		String name = host.profile.displayName(1);
		// An empty or null display name counts as no name and gives the fallback title.
		return name == null || name.length() < 1 ? HOST_UNKNOWN : name;
	}

    public static int currentIndex = -1;

    /**
     * Builds the host's reaction to an answer as an optional opening phrase plus a verdict phrase.
     * For a wrong answer with rand 13 and a verdict draw of 15, the result is "О, как!" followed
     * by either "#n#p" or "#c" and then "Промах!".
     */
    public static String makeReply(int streakNum, boolean isCorrect) {
        String prefix;
        String reply = null;
        if (streakNum != 1 && isCorrect) {
            prefix = null;
        } else {
            // nextInt(45)-22 spans -22..22 and only 0..22 have a phrase, so a prefix appears on
            // about 23 of 45 rolls; negative values leave prefix null. A prefix is rolled for
            // every wrong answer and, among correct ones, only when streakNum is 1.
            int rand = random.nextInt(45) - 22;
            switch (rand) {
                case 0:
                    prefix = "Посмотрим!";
                    break;
                case 1:
                    prefix = "Так, так, так...";
                    break;
                case 2:
                    prefix = "Значит так!";
                    break;
                case 3:
                    prefix = "Как сами то думаете?";
                    break;
                case 4:
                    prefix = "Не может быть!";
                    break;
                case 5:
                    // The cases from 5 to 9 put currentText into the phrase, so its value at call
                    // time appears in the reply.
                    prefix = currentText + ", вы уверены?";
                    break;
                case 6:
                    prefix = currentText + ", правда?";
                    break;
                case 7:
                    prefix = "Что вы говорите?";
                    break;
                case 8:
                    prefix = currentText + " ?????!!!!";
                    break;
                case 9:
                    prefix = "Ну зачем сразу " + currentText;
                    break;
                case 10:
                    prefix = "Ну зачем вы так?";
                    break;
                case 11:
                    prefix = "Не расстраивайте меня!";
                    break;
                case 12:
                    prefix = "Вы меня расстраиваете...";
                    break;
                case 13:
                    prefix = "О, как!";
                    break;
                case 14:
                    prefix = "Мужайтесь!";
                    break;
                case 15:
                    prefix = "Не переживайте!";
                    break;
                case 16:
                    prefix = "Ого!";
                    break;
                case 17:
                    prefix = "Ого-го!";
                    break;
                case 18:
                    prefix = "Улыбнитесь же!";
                    break;
                case 19:
                    prefix = "У меня для вас новость!";
                    break;
                case 20:
                    prefix = "Смело...";
                    break;
                case 21:
                    prefix = "Сейчас узнаем...";
                    break;
                case 22:
                    prefix = "Ни фига себе!";
                    break;
                default:
                    prefix = null;
                    break;
            }
        }
        // Correct answers choose their phrase set by streak. A streak of 0 or less matches none of
        // the three branches and always gets the B_PICK_3 default.
        if (isCorrect) {
            if (streakNum == 1) {
                // Spans -15..15; only 0..15 set a phrase, so the rest fall through to the
                // B_PICK_3 default below.
                switch (random.nextInt(31) - 15) {
                    case 0:
                        reply = "Абсолютно верно!";
                        break;
                    case 1:
                        reply = "Вы угадали!";
                        break;
                    case 2:
                        reply = "Правильно!";
                        break;
                    case 3:
                        reply = "Есть!";
                        break;
                    case 4:
                        reply = "В точку!";
                        break;
                    case 5:
                        reply = "Точно в цель!";
                        break;
                    case 6:
                        reply = "Поздравляю!";
                        break;
                    case 7:
                        reply = "Сожалею...#p Верно!";
                        break;
                    case 8:
                        reply = "В яблочко!";
                        break;
                    case 9:
                        reply = "Извините...#p Но вы угадали!";
                        break;
                    case 10:
                        reply = "Эх...#p Верно!";
                        break;
                    case 11:
                        reply = "Да!";
                        break;
                    case 12:
                        reply = "Да, да, да!";
                        break;
                    case 13:
                        reply = "Именно!";
                        break;
                    case 14:
                        reply = "Умничка!";
                        break;
                    case 15:
                        reply = "Так держать!";
                        break;
                }
            }
            if (streakNum == 2) {
                // nextInt(20)-8 spans -8 to 11. Cases 0 to 11 are covered, so 12 of 20 draws set a
                // phrase and the other 8 use the default.
                switch (random.nextInt(20) - 8) {
                    case 0:
                        reply = "Вторая подряд!";
                        break;
                    case 1:
                        reply = "Лихо!";
                        break;
                    case 2:
                        reply = "Вот это везение!";
                        break;
                    case 3:
                        reply = "Вам везет!";
                        break;
                    case 4:
                        reply = "Не разгоняйтесь так!";
                        break;
                    case 5:
                        reply = "Гоните за двумя шкатулками?";
                        break;
                    case 6:
                        reply = "Опять верно!";
                        break;
                    case 7:
                        reply = "Опять 25!";
                        break;
                    case 8:
                        reply = "И снова я говорю ДА!";
                        break;
                    case 9:
                        reply = "Вы снова правы!";
                        break;
                    case 10:
                        reply = "Вы снова в деле!";
                        break;
                    case 11:
                        reply = "Опять таки, Да!";
                        break;
                }
            }
            if (streakNum > 2) {
                // Same spread and odds as the streak-2 branch, with its own phrase set for streaks
                // of three or more.
                switch (random.nextInt(20) - 8) {
                    case 0:
                        reply = "Ну поперло!";
                        break;
                    case 1:
                        reply = "Вы наверно уже слово знаете?";
                        break;
                    case 2:
                        reply = "Это уже не смешно!";
                        break;
                    case 3:
                        reply = "Это уже серьезно!";
                        break;
                    case 4:
                        reply = "Вам подсказывают?!!";
                        break;
                    case 5:
                        reply = "Вы остальным то оставьте!";
                        break;
                    case 6:
                        reply = "Вот это фортуна!";
                        break;
                    case 7:
                        reply = "Удача от вас не отворачивается!!";
                        break;
                    case 8:
                        reply = "Что творится...!";
                        break;
                    case 9:
                        reply = "Вам не надоело?!!";
                        break;
                    case 10:
                        reply = "Ну уже скучно...!";
                        break;
                    case 11:
                        reply = "Как, опять?!";
                        break;
                }
            }
            if (reply == null) {
                reply = B_PICK_3("Ну конечно!", "Верно!", "Есть такая буква!");
            }
        }
        if (!isCorrect) {
            // nextInt(16) yields only 0 to 15 and every value has a case, so a wrong answer always
            // gets a reply.
            switch (random.nextInt(16)) {
                case 0:
                    reply = "Абсолютно не верно!";
                    break;
                case 1:
                    reply = "Ошибочка вышла!";
                    break;
                case 2:
                    reply = "Нет такой буквы!";
                    break;
                case 3:
                    reply = "Поздравляю, #p НЕТ!!";
                    break;
                case 4:
                    reply = "Ну конечно Нет!";
                    break;
                case 5:
                    reply = "Сожалею... #p Но нет!!";
                    break;
                case 6:
                    reply = "Верно!#p Но не здесь!";
                    break;
                case 7:
                    reply = "В точку!#p Но не в ту!";
                    break;
                case 8:
                    reply = "В яблочко!#p Но не в то!";
                    break;
                case 9:
                    reply = "Извините...#p Мимо!";
                    break;
                case 10:
                    reply = "Эх...#p В молоко!";
                    break;
                case 11:
                    reply = "Хотелось бы!#p Но нет!";
                    break;
                case 12:
                    reply = "Ну нет же!";
                    break;
                case 13:
                    reply = "Мимо...";
                    break;
                case 14:
                    reply = "Вы ошиблись!";
                    break;
                case 15:
                    reply = "Промах!";
                    break;
            }
        }
        // The two joining markers are chosen with equal odds. With no prefix, the verdict is
        // returned alone.
        if (prefix != null) {
            if (random.nextInt(2) == 0) {
                return prefix + "#n#p" + reply;
            } else {
                return prefix + "#c" + reply;
            }
        }
        return reply;
    }

    /**
     * Maps a level to an item index: below 10000 gives 102, 10000 to 24999 gives 103, and 25000 to
     * 49999 gives 76. From 50000 the index steps up once, and again from 100000, giving 77 and
     * then 78. Negative levels give 102.
     */
    public static Avatar.ItemDef getLevel(int level) {
        int i = 102;
        if ((level >= 10000) && (level < 25000)) {
            i = 103;
        }
        if (level >= 25000) {
            i = 76;
        }
        if (level >= 50000) {
            i += 1;
        }
        if (level >= 100000) {
            i += 1;
        }
        return Avatar.items[i];
    }

    /**
     * 1 selects EXCLAMATIONS and any other non-zero value selects CURSES. Zero is first turned
     * into 1 or -1 with even odds, since 1 - 0*2 = 1 and 1 - 1*2 = -1.
     */
    public static String pickWord(int isGood) {
        if (isGood == 0) {
            isGood = 1 - random.nextInt(2) * 2;
        }
        String[] variants;
        if (isGood == 1) {
            variants = EXCLAMATIONS;
        } else {
            variants = CURSES;
        }
        return variants[random.nextInt(variants.length)];
    }

    private static final String[] currencySuffixes = new String[]{" рублей"," руб"};

    private static final DecimalFormat numberFormat = new DecimalFormat(",###");

    /**
     * DecimalFormat with ",###" groups thousands using the default locale's separator, so 1234567
     * prints as 1,234,567 in a US locale. Type 0 adds no suffix, 1 adds the long currency word and
     * 2 the short one. A negative type picks one of these three at random, and only 0 to 2 are in
     * range.
     */
    public static String formatAmount(int amount, int currencyType) {
        String text = numberFormat.format(amount);

        if (currencyType < 0) {
            currencyType = random.nextInt(3);
        }

        if (currencyType > 0) {
            currencyType--;
            text += currencySuffixes[currencyType];
        }

        return text;
    }

    // Picks a new amount above the given one, rounded down to a step that grows with the amount.
    public static int rollAmount(int level) {
        // At level 0 the result is 1 to 7 hundreds on two draws in three, otherwise 1 to 7
        // thousands, so 100 to 700 or 1000 to 7000.
        int digitGroupSize = 1000;
        if (level == 0) {
            int baseAmount = random.nextInt(7) + 1;
            if (random.nextInt(3) < 2) {
                baseAmount *= 100;
            } else {
                baseAmount *= 1000;
            }

            return baseAmount;
        }

        // These steps set the largest percent rise and the rounding step. Below 2000 they give
        // 500% and 100. From 2000 up to 5000 they give 200% and 1000, since exactly 2000 takes the
        // else branch. Above 5000 the rise is 100%, the step becomes 5000 above 20000, the rise
        // drops to 50% above 50000, and above 100000 it is 30% with step 10000.
        int maxPercentDiff = 500;
        if (level > 2000) {
            maxPercentDiff = 300;
        }
        if (level < 2000) {
            digitGroupSize = 100;
        } else {
            maxPercentDiff = 200;
        }

        if (level > 5000) {
            maxPercentDiff = 100;
        }

        if (level > 20000) {
            digitGroupSize = 1000 * 5;
        }

        if (level > 50000) {
            maxPercentDiff = 50;
        }

        if (level > 100000) {
            maxPercentDiff = 30;
            digitGroupSize = 1000 * 10;
        }

        // The rise is drawn from maxPercentDiff/10 up to maxPercentDiff-1 percent of level. At
        // level 3000 that is 20% to 199%, so a draw of 30 gives 3000*50/100 = 1500.
        int percentRange = maxPercentDiff / 10;
        int percent = maxPercentDiff - percentRange;
        int amount = (level * (percentRange + random.nextInt(percent))) / 100;

        // Raising the increase to at least one step guarantees the rounded result lands above
        // level. Continuing the example, 1500 + 3000 = 4500, which rounds down to 4000.
        if (amount < digitGroupSize) {
            amount = digitGroupSize;
        }

        amount += level;
        level = amount / digitGroupSize;
        amount = level * digitGroupSize;

        return amount;
    }

    public interface IntProvider {
        int getValue();
    }

}
