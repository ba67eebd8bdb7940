package com.fendanor.poletwo;

import com.fendanor.poletwo.Label;
import com.fendanor.poletwo.Menu;
import com.fendanor.poletwo.model.Person;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Random;

public class GameData {
	private static final String HOST_LEONID = "Леонид Аркадьевич";

	private static final String HOST_UNKNOWN = "Товарищ Ведущий";

	private static final String AT_MIDNIGHT = "Доброй ночи ";

	private static final String IN_MORNING = "Доброе утро ";

	private static final String IN_DAYTIME = "Добрый день ";

	private static final String IN_EVENING = "Добрый вечер ";

	private static final String TO_SAY_HALLO = "Здравствуйте ";

	private static final String DAY_TIME = "Доброго времени суток ";

	private static final String JUST_SAY_HALLO = "Приветствую ";

	private static final String[] NONSECT = {"Незнакомка", "Незнакомец"};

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

	public static int selectedIndex = -1;

	public static Person background;

	private static final String[] B_DYNAMIC_TEXT = new String[10];

	private static final Menu[] B_MENU = new Menu[10];

	private static final Person[] B_OBJECTS = new Person[10];

	private static final PoleTwoActivity.Task[] B_TASK = new PoleTwoActivity.Task[10];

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

	public static final String[] roleNames = {
		" игрок",
		" участник" };

	private static Random random = new Random();

	public interface Checker {
		boolean check();
	}

	/**
	 * Clears every slot of the four buffers so no earlier entries stay reachable.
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

	static class Choice {
		int kind;

		int high;

		/**
		 * One weight per gender 1 to 3, read by pickEntry.
		 */
		int[] levels = new int[3];

		GameData.Checker showCondition;

		GameData.Action bonusCondition;

		public Choice(int k, int h, int l0, int l1, int l2, GameData.Checker idx1, GameData.Action o) {
			kind = k;
			high = h;
			levels[0] = l0;
			levels[1] = l1;
			levels[2] = l2;
			bonusCondition = o;
			showCondition = idx1;
		}
	}

	private static final int COUNT = choices.length;

	public static final int weights[] = new int[choices.length];

	/**
	 * fits, weights and cnt are shared scratch state that every pickEntry call overwrites.
	 */
	public static int cnt;

	public static final int fits[] = new int[choices.length];

	public static Choice pickEntry(int _kind, int menulen, int gender) {
		/*
		 * ищем варианты развития сюжета удовлетворяющие нашим требованиям
		 */
		cnt = 0;
		for (int i = 0; i < COUNT; i++) {
			// For gender 1 to 3 the weight comes from levels[gender - 1]; any other gender gives
			// every entry weight 1. Entries whose weight is zero or below are never candidates.
			int curmatch = (gender > 0 && gender < 4 ? choices[i].levels[gender - 1]
					: 1);
			// подходящий вид варианта с ненулевым весом
			if (choices[i].kind == _kind && curmatch > 0) {
				is_match: {
					// условие по размеру меню, если надо
					if (choices[i].high != -1 && choices[i].high != menulen)
						break is_match;
					fits[cnt] = i;
					weights[cnt] = curmatch;
					cnt++;
				}
			}
		}
		/*
		 * выбираем одно согласно весам
		 */
		while (true) {
			int pos = Avatar.weightedPick(weights, cnt);
			int idx = fits[pos];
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

	public static String pickWelcome(int milis) {
		if (milis == 0) {
			String init[] = { TO_SAY_HALLO, DAY_TIME, JUST_SAY_HALLO };
			// select runs 0 to 6, so 4 to 6 (three chances in seven) give a time-independent
			// greeting.
			int select = random.nextInt(init.length + 4);
			if (select > 3) {
				return init[select - 4];
			}
			int addr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// Hours 0-5 night, 6-11 morning, 12-17 day, 18-23 evening.
			if (addr < 6)
				return AT_MIDNIGHT;
			if (addr < 12)
				return IN_MORNING;
			if (addr < 18)
				return IN_DAYTIME;
			return IN_EVENING;
		}
		// Any nonzero milis gets no greeting.
		return null;
	}

	/** pick one variant from two */
	public static String B_PICK_2(String i1, String i2) {
		return random.nextInt(2) == 0 ? i1 : i2;
	}

	/** pick one variant from three */
	public static String B_PICK_3(String i1, String i2, String i3) {
		int v=random.nextInt(3);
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
	public static String getHallo(Person person) {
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
		// With both seat and name, about one call in ten addresses the person by seat.
		if (seat != null && hasName)
			variant = random.nextInt(10) == 1 ? 2 : 1;

		if (variant == 2) {
			int select = random.nextInt(2);
			if (select == 0)
				return ordinals[seat.number] + roleNames[random.nextInt(roleNames.length)];
			if (select == 1)
				return String.valueOf(seat.number) + genderSuffixes[seat.number]
						+ roleNames[random.nextInt(roleNames.length)];
		}
		if (variant == 1) {
			// Form 1 is used about one time in ten.
			int form = random.nextInt(10) == 1 ? 1 : 0;
			return person.profile.displayName(form);
		}
		// Gender 2 gets NONSECT[0]; every other value gets NONSECT[1].
		if (person.gender() == 2)
			return NONSECT[0];
		return NONSECT[1];
	}

	public static String hostName() {
		// This is a reference comparison, so only that same element object matches, not an equal
		// copy.
		if (background.appearance.parts[2] == Avatar.PARTS[140])
			return HOST_LEONID;
		if (background.profile == null)
			return HOST_UNKNOWN;
		String name = background.profile.displayName(1);
		// A null or empty name falls back to HOST_UNKNOWN.
		return name == null || name.length() < 1 ? HOST_UNKNOWN : name;
	}

}
