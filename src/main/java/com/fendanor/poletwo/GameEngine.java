/*
 * Runs the whole show as a step machine: update() reads GameData.count, does one step and stores
 * the next one. Most steps start a speech bubble, form or banner, and that task keeps the loop
 * from calling again until a tap or a timer closes it. The turn moves through board.cursor, and
 * the sector the drum stops at picks which branch of steps follows. Shared statics such as board,
 * players, sector, streak, offer and total carry state from step to step. Touches and keys only
 * change flags and tasks, while statistics, the user's name and won items go to prefs at once.
 */
package com.fendanor.poletwo;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.io.IOException;

/**
 * The core: boots the game and runs its script, one step per update() call, with GameData.count as
 * the step. A step shows a form, a message or a speech bubble (active tasks), sets the next step and
 * returns; the loop calls update() again once no task is active.
 */
public class GameEngine
{
	/** A character on the stage: the host, a player, or the viewer on the phone. */
	static class Room
	{
		/** Design units; posY counts from layout.topMargin down. */
		int posX, posY;
		/** The figure's width: bubbles mirror around it. */
		int originX = 80;
		boolean flipped = false;
		/** 0 on the stage, 1 the user (bubble pinned bottom-left), 2 the viewer (bottom-right). */
		int tier = 0;
		/** The voice's pitch for the typing blip. */
		float speedScale = 1;
		Avatar avatar;
		/** The room's animator: while the room speaks it is unpaused and redraws the stage. */
		Timer timer = new Timer();
		/** The room's last move; rooms stand still, so it has always finished. */
		Timer target = new Timer();
		/** The live speech bubble. */
		PoleRenderer.SpeechBubble bubble;
		Label seat;
		Profile profile;
		/** 1 male, 2 female. */
		int sex = 1;
		int money;
		/** Out of the round. */
		boolean out;

		Room()
		{
			timer.paused = true;
		}

		/** {head centre x, head top y, head right x, head left x}, relative to posX, posY. */
		int[] anchorPoint()
		{
			int[] head = avatar.slots[2].shapes[0];
			return new int[] { head[0] + head[3] / 2, head[1], head[0] + head[3], head[0] };
		}

		int gender()
		{
			return sex;
		}
	}

	static class Profile
	{
		String name, surname;

		Profile(String name, String surname)
		{
			this.name = name;
			this.surname = surname;
		}

		/** 0 the name, 1 the name and surname; null parts are left out. */
		String displayName(int form)
		{
			// With no name, the surname is returned for either form. Profile("А", "Б") gives "А"
			// for form 0 and "А Б" for form 1.
			String second = (form == 1 || name == null) ? surname : null;
			if (name == null)
			{
				return second;
			}
			return (second == null) ? name : name + " " + second;
		}
	}

	static class Layout
	{
		/** The height of the board band at the top of the stage; rooms stand below it. */
		int topMargin = 120;
	}

	static final int designWidth = 800, designHeight = 480;
	static Typeface typeface;
	static Bitmap background;
	static Menu menu;
	static Board board;
	static Scene scene;
	static SoundPool soundPool;
	/**
	 * Indexed by sound id rather than load order, so the arrays reach the largest id in SOUNDS. An
	 * id whose file failed to load keeps 0.
	 */
	static final int[] soundIds = new int[23];
	static final float[] volumes = new float[23];
	static int soundOn = 1;
	static MediaPlayer music;
	static Timer pauseTimer;
	static int shakeTicks;
	/**
	 * Loaded from prefs keys stat0 to stat31 and written back one at a time by stat().
	 */
	static final int[] stats = new int[32];
	static final Layout layout = new Layout();
	/**
	 * The index of the form child that had focus after the last accepted press, or -1 before any.
	 */
	static int lastTouchIndex = -1;

	static PoleTwoActivity activity;
	static Room host, user, viewer;
	static final Room[] players = new Room[3];
	static String theme;
	/** The round, 1 to 3, and 4 for the super game; the words table row of its word. */
	static int round, wordRow;
	/** The sector the drum stopped at, and the one it shows while it spins. */
	static int sector = -1, shown = -1;
	/**
	 * streak counts letters found in a row within one turn, and offer and offers drive the prize
	 * bargaining. total sums the user's round winnings for the super game, and spinTicks counts
	 * drum ticks.
	 */
	static int streak, offer, offers, total, spinTicks;

	/**
	 * Indices 0 to 7 are amounts worth (i + 3) * 100. update() derives the value and the next step
	 * from the index, so this order must match SECTOR_STATS and the jump table in step 63.
	 */
	static final String[] SECTORS = { "300", "400", "500", "600", "700", "800", "900", "1000", "БАНКРОТ", "0",
			"ШАНС", "ПЛЮС", "ПРИЗ", "КЛЮЧ", "x2", "x4" };
	/** The statistics entry of each sector, -1 for an amount. */
	private static final int[] SECTOR_STATS = { -1, -1, -1, -1, -1, -1, -1, -1, 10, 11, 12, 13, 14, 17, 16, 15 };
	/** How often a bot names each letter of the alphabet. */
	private static final String LETTER_WEIGHTS = "82423812713437935563111211122112";
	private static final String[] MEDIA = { "stage", "drum", "cell", "erase", "banner", "title", "stats", "sound_on",
			"sound_off" };
	/**
	 * Ids of the files sound/<id>.wav that init() loads.
	 */
	private static final int[] SOUNDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 22 };

	/** Holds the script while GAME OVER shows, until a tap makes it inactive. */
	static final PoleTwoActivity.Task hold = new PoleTwoActivity.Task();
	/** Turns the drum: it shows the sectors one after another and stops at the chosen one. */
	static final PoleTwoActivity.Task spin = new PoleTwoActivity.Task(80, new Runnable()
	{
		public void run()
		{
			spinTicks++;
			// Ticks 1 to 11 advance the shown sector by 1 to 3 places, wrapping at 16. Tick 12
			// shows the real sector and stops the task.
			shown = (spinTicks < 12) ? (shown + 1 + PoleTwoActivity.random.nextInt(3)) % SECTORS.length : sector;
			if (spinTicks == 12)
			{
				spin.stop(false);
			}
		}
	});

	/** The title's stage redraw: it shakes while the title counts shakeTicks down. */
	static final Runnable shake = new Runnable()
	{
		public void run()
		{
			// Redraws only while shakeTicks is positive; a count of 1 is cleared here, so no
			// redraw follows it.
			if (shakeTicks > 0)
			{
				if (shakeTicks == 1)
				{
					shakeTicks = 0;
				}
				menu.show();
			}
		}
	};

	public GameEngine(PoleTwoActivity activity)
	{
		// Only stores the activity and reads the saved sound setting and statistics; init() does
		// the loading.
		GameEngine.activity = activity;
		SharedPreferences prefs = PoleTwoActivity.prefs;
		soundOn = prefs.getInt("snd", 1);
		for (int i = 0; i < stats.length; i++)
		{
			stats[i] = prefs.getInt("stat" + i, 0);
		}
	}

	/** Loads the database, media and sounds, builds the stage and starts the script at step 0. */
	static void init(PoleTwoActivity activity)
	{
		// The database must be read first, because the items table feeds every Avatar and both the
		// host and dress() index Avatar.items.
		new ScriptDatabase(PoleTwoActivity.assets);
		ScriptDatabase.Table table = ScriptDatabase.findTable("items");
		Avatar.itemCount = table.rowCount;
		Avatar.items = new Avatar.ItemDef[table.rowCount];
		for (int i = 0; i < table.rowCount; i++)
		{
			Avatar.items[i] = new Avatar.ItemDef(table, i);
		}
		scene = new Scene();
		// The bitmaps follow MEDIA's order and are shared by Menu and GameScreens.loadAssets.
		Bitmap[] media = new SpriteArchive(PoleTwoActivity.assets, "media.bin", true).loadBitmaps(MEDIA, true);
		background = Bitmap.createBitmap(designWidth, designHeight, Bitmap.Config.ARGB_8888);
		board = new Board();
		menu = new Menu(media);
		pauseTimer = new Timer();
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		for (int id : SOUNDS)
		{
			// Sound 20 plays at 0.3 of full volume and every other sound at full.
			volumes[id] = (id == 20) ? 0.3f : 1f;
			try (AssetFileDescriptor fd = PoleTwoActivity.assets.openFd("sound/" + id + ".wav"))
			{
				soundIds[id] = soundPool.load(fd, 1);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		host = new Room();
		// Each of items 2, 140 and 1 goes to its own slot; dress() never gives item 140 to anyone
		// else.
		host.avatar = new Avatar(Avatar.items[2], Avatar.items[140], Avatar.items[1]);
		host.posX = 30;
		host.posY = 105;
		host.speedScale = 0.8f;
		GameData.host = host;
		GameScreens.loadAssets(media);
		GameScreens.fillLetters(board.letters);
		// Step 0 makes the first update() boot the title.
		GameData.count = 0;
	}

	static void playSound(int id, int loop, float rate)
	{
		// Silent when sound is off or after releaseAll has dropped the pool.
		if (soundOn == 1 && soundPool != null)
		{
			soundPool.play(soundIds[id], volumes[id], volumes[id], 0, loop, rate);
		}
	}

	/** The interstitial closed: the music that was paused to show it goes on. */
	public void onInterstitialClosed()
	{
		if (music != null)
		{
			music.start();
		}
	}

	static void releaseAll()
	{
		stopMusic();
		if (soundPool != null)
		{
			soundPool.release();
			// Nulled so that playSound stays silent afterwards.
			soundPool = null;
		}
	}

	static void resetAll()
	{
		// Sends the script back to boot and clears the flag that keeps update() idle.
		GameData.count = 0;
		PoleTwoActivity.pendingReset = -1;
	}

	static void clearAll()
	{
		GameData.clearCache();
	}

	static boolean handleKey(int keyCode)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The Back key only opens the exit dialog and is reported as unhandled.
			activity.runOnUiThread(PoleTwoActivity.showExitDialogTask);
			return false;
		}
		if (keyCode == 31337)
		{
			// The exit dialog's Yes: the loop clears every task and the title starts from clean.
			PoleTwoActivity.pendingReset = 1;
			PoleTwoActivity.pauseAllTasks();
			return true;
		}
		return false;
	}

	/** Runs before the tasks tick, so it only changes flags and activity. */
	static boolean handleTouch(int x, int y, int action)
	{
		// An open form (task id 5) gets the touch first. y is shifted by the scroll to test it in
		// form space, then made relative to the form for onPress.
		PoleTwoActivity.Task task = PoleTwoActivity.findTaskById(5);
		int formY = y - GameScreens.scrollPos;
		if (task != null && ((FormView) task).contains(x, formY))
		{
			FormView form = (FormView) task;
			// A press the form rejects is not consumed, and nothing below it is tried.
			if (!form.onPress(x - form.x, formY - form.y))
			{
				return false;
			}
			// Records by index which child now has focus.
			for (int i = 0; i < form.childCount; i++)
			{
				if (form.children[i] == form.focused)
				{
					lastTouchIndex = i;
				}
			}
			return true;
		}
		// Once its pause is over, a message banner that has scrolled fully in is sent out by a
		// tap.
		if (GameScreens.screenMode == 5 && pauseTimer.finished && GameScreens.ticker.scheduled && GameScreens.scrollPhase == 2)
		{
			GameScreens.beginTransitionOut(null);
			return true;
		}
		// On GAME OVER, a tap ends the hold that step 96 set, so step 97 can run.
		if (GameScreens.screenMode == 4 && hold.scheduled && hold.active)
		{
			hold.setActive(false);
			return true;
		}
		boolean changed = false;
		// Otherwise a tap closes every open speech bubble at once, letting the script move on.
		for (int k = 0; k < PoleRenderer.bubbleCount; k++)
		{
			if (PoleRenderer.bubbles[k].active)
			{
				PoleRenderer.bubbles[k].setActive(false);
				changed = true;
			}
		}
		return changed;
	}

	static void update()
	{
		// While a reset is pending, nothing runs until resetAll clears it.
		if (PoleTwoActivity.pendingReset != -1)
		{
			return;
		}
		// p is the player whose turn it is, and mine tells whether that player is the user;
		// statistics are counted only for the user.
		Room p = players[board.cursor];
		boolean mine = p != null && p == user;
		// The money per opened cell: sector 0 pays 300, sector 7 pays 1000, ШАНС (10) pays 500,
		// and every other sector pays 0.
		int value = (sector >= 0 && sector < 8) ? (sector + 3) * 100 : (sector == 10) ? 500 : 0;
		switch (GameData.count)
		{
		case 0: // boot
			stat(0);
			PoleTwoActivity.adManager.showBanner();
			PoleTwoActivity.adManager.loadInterstitial();
			GameData.count = 1;
			break;
		case 1: // the title
			stopMusic();
			GameScreens.resetScroll();
			board.setWord(null);
			for (int i = 0; i < players.length; i++)
			{
				seat(i, null);
			}
			shown = -1;
			PoleTwoActivity.adManager.showBanner();
			GameScreens.titleLabel.setLines(new String[] { GameData.pickWelcome(0) + PoleTwoActivity.prefs.getString("name", "") });
			menu.pendingAction = shake;
			GameScreens.showTitle();
			GameData.count = 31;
			break;
		case 31: // the title's choice
			menu.pendingAction = null;
			// Any choice stops the title shake. Every choice but a new game returns to the title
			// at step 1 once its screen closes.
			shakeTicks = 0;
			GameData.count = 1;
			if (GameData.lastIndex == 0)
			{
				GameData.count = 40;
			}
			if (GameData.lastIndex == 1 || GameData.lastIndex == 2)
			{
				GameScreens.buildOptionsScreen(owned(GameData.lastIndex == 1 ? "home" : "garage"));
			}
			if (GameData.lastIndex == 4)
			{
				GameScreens.showStatistics();
			}
			break;
		case 40: // a new game
			PoleTwoActivity.adManager.hideBanner();
			GameScreens.showGenderSelect();
			GameData.count = 41;
			break;
		case 41:
			user = new Room();
			// Answer 0 or 1 from the gender form becomes sex 1 or 2.
			user.sex = GameData.lastIndex + 1;
			GameScreens.buildConfirmScreen("Как вас зовут?", PoleTwoActivity.prefs.getString("name", ""));
			GameData.count = 42;
			break;
		case 42:
			// A cancelled name form returns to the title.
			if (GameData.playerName == null)
			{
				GameData.count = 1;
				break;
			}
			String name = GameData.playerName.trim();
			PoleTwoActivity.prefs.edit().putString("name", name).commit();
			// A blank name leaves the profile without a name instead of an empty one.
			user.profile = new Profile(name.length() > 0 ? name : null, null);
			dress(user);
			user.tier = 1;
			startMusic();
			// round starts at 0 because step 50 raises it before use.
			round = 0;
			total = 0;
			say(host, GameData.pickWelcome(0) + GameData.getHallo(user) + "!");
			GameData.count = 50;
			break;
		case 50: // a round starts
			round++;
			// From the second round on, a loaded interstitial is shown, with the music paused
			// until onInterstitialClosed.
			if (round > 1 && AdManager.interstitialAd != null && AdManager.interstitialAd.isLoaded())
			{
				if (music != null)
				{
					music.pause();
				}
				PoleTwoActivity.adManager.showInterstitial();
			}
			ScriptDatabase.Table words = ScriptDatabase.findTable("words");
			// Every round, the super game included, draws a fresh word by the table's weights.
			wordRow = words.pickWeightedRow(new ScriptDatabase.Criterion[0], true);
			board.setWord(words.getString(wordRow, 0));
			theme = words.getReferencedString(wordRow, 1, 0);
			sector = -1;
			shown = -1;
			streak = 0;
			// Round 4 is the super game: only the user is seated, and play continues at step 140.
			if (round == 4)
			{
				stat(4);
				seat(0, user);
				seat(1, null);
				seat(2, null);
				board.cursor = 0;
				message("СУПЕР ИГРА", theme);
				GameData.count = 140;
				break;
			}
			stat(round);
			ScriptDatabase.Table names = ScriptDatabase.findTable("names");
			int first = names.pickRandomRow(null);
			int second;
			// The second bot is drawn again until it differs from the first, so the names table
			// needs at least two rows.
			do
			{
				second = names.pickRandomRow(null);
			} while (second == first);
			seat(0, user);
			seat(1, bot(names, first));
			seat(2, bot(names, second));
			// Any of the three seats may start.
			board.cursor = PoleTwoActivity.random.nextInt(players.length);
			message("ТУР " + round, theme);
			GameData.count = 51;
			break;
		case 51:
			// While the banner is still up, bannerUp starts it scrolling out and count stays 51,
			// so the same step is tried again on the next update. Steps 91, 140 and 145 wait the
			// same way.
			if (bannerUp())
			{
				break;
			}
			say(host, GameData.pickWelcome(0).trim() + "!#cВ " + GameData.ordinals[round] + " тур выходят: "
					+ GameData.getHallo(players[0]) + ", " + GameData.getHallo(players[1]) + " и " + GameData.getHallo(players[2])
					+ ".#cТема: " + theme + ". Слово " + GameData.adjectives[PoleTwoActivity.random.nextInt(GameData.adjectives.length)]
					+ ", букв в нём " + board.word.length() + ".");
			GameData.count = 52;
			break;
		case 52:
			say(user, GameData.pickWelcome(0) + GameData.hostName() + "!");
			GameData.count = 60;
			break;
		case 60: // a turn: spin or name the word
			// Kind 0 is the spin-or-name choice: answer 0 spins and 1 names the word.
			ask(p, 0, () -> GameScreens.showPair("КРУТИТЬ/БАРАБАН", "НАЗВАТЬ/СЛОВО"), "Кручу барабан!", "Я знаю слово!");
			GameData.count = 61;
			break;
		case 61:
			if (GameData.lastIndex != 0)
			{
				GameData.count = 80;
				break;
			}
			if (mine)
			{
				stat(9);
			}
			sector = PoleTwoActivity.random.nextInt(SECTORS.length);
			spinTicks = 0;
			// The drum task is active while it turns, so the announcement at step 62 waits for it
			// to land.
			spin.active = true;
			spin.cancel();
			playSound(3, 0, 1);
			GameData.count = 62;
			break;
		case 62: // the host announces the sector
			// Amounts are announced as money, and other sectors by their name.
			say(host, (sector < 8) ? "На барабане " + GameData.formatAmount(value, -1) + "!" : "Сектор " + SECTORS[sector] + "!");
			GameData.count = 63;
			break;
		case 63:
			if (mine && SECTOR_STATS[sector] >= 0)
			{
				stat(SECTOR_STATS[sector]);
			}
			// Maps the sector to its next step: amounts and x2/x4 go to a letter (65), БАНКРОТ and
			// 0 pass the turn (70), ШАНС goes to 100, ПЛЮС to 64, ПРИЗ to 110 and КЛЮЧ to 120.
			GameData.count = new int[] { 65, 65, 65, 65, 65, 65, 65, 65, 70, 70, 100, 64, 110, 120, 65, 65 }[sector];
			if (sector == 8)
			{
				// БАНКРОТ wipes the player's money before the turn passes.
				p.money = 0;
			}
			if (sector == 8 || sector == 9)
			{
				say(p, GameData.pickWord(-1));
			}
			if (sector >= 10)
			{
				say(p, GameData.pickWord(1));
			}
			break;
		case 64: // Плюс: the player opens any cell
			if (mine)
			{
				GameScreens.showPuzzle();
			}
			else
			{
				int cell;
				// A bot picks a random closed cell. One always exists, because a fully open board
				// ends the round at step 67. Here lastIndex holds a cell, not a letter, for step
				// 68.
				do
				{
					cell = PoleTwoActivity.random.nextInt(board.word.length());
				} while (board.revealed[cell] == 1);
				GameData.lastIndex = cell;
				say(p, "Откройте " + (cell + 1) + "-ю букву!");
			}
			GameData.count = 68;
			break;
		case 65: // a letter
			if (mine)
			{
				GameScreens.showGameMode(0);
			}
			else
			{
				int[] weights = new int[board.letters.length];
				for (int i = 0; i < weights.length; i++)
				{
					// Named letters get weight 0, so a bot never repeats one.
					weights[i] = (board.flags[i] == 0) ? LETTER_WEIGHTS.charAt(i) - '0' : 0;
				}
				GameData.lastIndex = Avatar.weightedPick(weights, weights.length);
				say(p, "Буква " + board.letters[GameData.lastIndex] + "!");
			}
			GameData.count = 66;
			break;
		case 66:
			GameData.currentText = String.valueOf(board.letters[GameData.lastIndex]);
			if (mine)
			{
				stat(20);
			}
			int opened = board.open(GameData.lastIndex);
			if (opened > 0)
			{
				if (mine)
				{
					stat(21);
				}
				// Each opened cell pays the sector value, and x2 or x4 then multiplies the
				// player's whole money. Those sectors are worth 0, so 700 becomes 1400 on x2
				// whatever the number of cells.
				p.money += value * opened;
				if (sector == 14)
				{
					p.money *= 2;
				}
				if (sector == 15)
				{
					p.money *= 4;
				}
				streak++;
				GameData.randomEvent.run();
				say(host, GameData.makeReply(streak, true));
				GameData.count = 67;
			}
			else
			{
				say(host, GameData.makeReply(streak, false));
				GameData.count = 70;
			}
			break;
		case 67: // the same player turns again, after the boxes at a streak of three
			GameData.count = 60;
			// An open board wins the round before any streak bonus. Three letters found in a row
			// send the same player to the boxes and then back to step 60.
			if (board.hidden() == 0)
			{
				GameData.count = 90;
			}
			else if (streak == 3)
			{
				streak = 0;
				GameData.count = 130;
			}
			break;
		case 68:
			int letter = board.answers[GameData.lastIndex];
			// Opening by the cell's letter uncovers every cell with that letter, not only the one
			// chosen.
			board.open(letter);
			say(host, "Открываем букву " + board.letters[letter] + "!");
			GameData.count = 67;
			break;
		case 70: // the turn passes
			streak = 0;
			board.shiftCursor(1);
			GameData.count = 60;
			break;
		case 80: // naming the word
			if (mine)
			{
				GameScreens.showGameMode(1);
			}
			else
			{
				GameData.pendingText = botWord();
				say(p, "Это слово " + GameData.pendingText + "!");
			}
			GameData.count = 81;
			break;
		case 81:
			// Clears the letters typed into the cells before the verdict.
			for (int i = 0; i < board.cells.length; i++)
			{
				board.setCell(i, -1);
			}
			GameData.count = 60;
			if (GameData.pendingText == null)
			{
				// abandoned: the listener has passed the turn
				break;
			}
			if (mine)
			{
				stat(22);
			}
			if (GameData.pendingText.equals(board.word))
			{
				if (mine)
				{
					stat(23);
				}
				openAll();
				say(host, "Абсолютно верно! Это слово " + board.word + "!");
				GameData.count = 90;
			}
			else
			{
				// A wrong word puts the player out for the rest of the round.
				p.out = true;
				say(host, "Нет, это не " + GameData.pendingText + ". Вы выбываете!");
				GameData.count = 82;
			}
			break;
		case 82: // a player is out: the last one left wins
			// The user being out ends the game.
			if (mine)
			{
				GameData.count = 95;
				break;
			}
			board.shiftCursor(1);
			// shiftCursor has already moved past the player who is out, so with one player left
			// the cursor sits on the winner, whom step 90 reads as p. With seat 1 out and seat 2
			// wrong, the turn lands on seat 0, left is 1, and seat 0 wins.
			int left = 0;
			for (Room r : players)
			{
				left += (r.out) ? 0 : 1;
			}
			GameData.count = (left == 1) ? 90 : 60;
			break;
		case 90: // the round is won
			if (!mine)
			{
				// A bot's win ends the user's game.
				say(host, "Победил " + GameData.getHallo(p) + "!");
				GameData.count = 95;
				break;
			}
			// Round wins count in stats 5 to 7; round starts use 1 to 3 and the super game 4.
			stat(4 + round);
			// total collects the user's winnings across rounds for the super game prize.
			total += p.money;
			playSound(8, 0, 1);
			message("ВЫ ПОБЕДИЛИ!", "Выигрыш: " + GameData.formatAmount(p.money, 1));
			GameData.count = 91;
			break;
		case 91: // the shop
			if (bannerUp())
			{
				break;
			}
			// The user's round money becomes the shop budget.
			GameData.budget = user.money;
			FormView shop = GameScreens.showShop();
			if (shop != null)
			{
				GameScreens.showResult(shop);
			}
			GameData.count = 92;
			break;
		case 92:
			String bought = "";
			// lastIndex is the number of items bought and scores holds their item indices; each
			// item is filed in home or garage.
			for (int i = 0; i < GameData.lastIndex; i++)
			{
				own(GameData.scores[i]);
				bought += (i > 0 ? ", " : "") + Avatar.items[GameData.scores[i]].getName();
			}
			say(host, "Ваши призы: " + bought + "!");
			// Back to step 50, which after round 3 starts the super game.
			GameData.count = 50;
			break;
		case 95: // GAME OVER
			GameScreens.showGameOver();
			GameData.count = 96;
			break;
		case 96: // it has scrolled in: hold the script until a tap
			// The hold keeps the script at step 97 until a tap in handleTouch makes it inactive.
			hold.active = true;
			hold.cancel();
			GameData.count = 97;
			break;
		case 97:
			hold.stop(false);
			// Starts the GAME OVER banner scrolling out, and step 98 then returns to the title.
			bannerUp();
			GameData.count = 98;
			break;
		case 98:
			GameData.count = 1;
			break;
		case 100: // Шанс: a call to a viewer
			if (mine)
			{
				stat(26);
			}
			ScriptDatabase.Table viewers = ScriptDatabase.findTable("names");
			// The viewer is a one-off figure from the names table, with its bubble at the bottom
			// right.
			viewer = bot(viewers, viewers.pickRandomRow(null));
			viewer.tier = 2;
			say(host, "Звонок зрителю! Алло, вы в эфире!");
			GameData.count = 101;
			break;
		case 101:
			// in the word with even odds; a hidden cell's letter is always left to name
			boolean right = PoleTwoActivity.random.nextInt(2) == 0 || !hasLetter(false);
			int[] pool = new int[board.letters.length];
			for (int i = 0; i < pool.length; i++)
			{
				// Candidates are the unnamed letters on the chosen side, each with equal weight.
				pool[i] = (board.flags[i] == 0 && inWord(i) == right) ? 1 : 0;
			}
			GameData.lastIndex = Avatar.weightedPick(pool, pool.length);
			if (mine && right)
			{
				stat(27);
			}
			say(viewer, "Алло! Я думаю, это буква " + board.letters[GameData.lastIndex] + "!");
			// The viewer's letter is then scored at step 66 as the current player's own.
			GameData.count = 66;
			break;
		case 110: // Приз: money offers
			if (mine)
			{
				stat(28);
			}
			// offer restarts from 0, and each bargaining round raises it through rollAmount.
			offer = 0;
			offers = 0;
			GameData.count = 111;
			break;
		case 111:
			offer = GameData.rollAmount(offer);
			offers++;
			say(host, "Приз или деньги? Даю " + GameData.formatAmount(offer, 1) + "!");
			GameData.count = 112;
			break;
		case 112:
			// Kind 1: answer 0 takes the prize and 1 takes the money.
			ask(p, 1, () -> GameScreens.showPair("ПРИЗ", GameData.formatAmount(offer, 0)), "Приз!", "Беру деньги!");
			GameData.count = 113;
			break;
		case 113:
			GameData.count = 70;
			// Taking the money ends the bargaining and passes the turn. A refusal raises the
			// offer, up to three times, and the third refusal gives a shop-weighted prize from
			// slot 9.
			if (GameData.lastIndex == 1)
			{
				if (mine)
				{
					stat(29);
				}
				p.money += offer;
			}
			else if (offers < 3)
			{
				GameData.count = 111;
			}
			else
			{
				int prize = pick(9, true);
				if (mine)
				{
					own(prize);
				}
				say(host, "Ваш приз: " + Avatar.items[prize].getName() + "!");
			}
			break;
		case 120: // Ключ: five keys, one opens a car
			if (mine)
			{
				stat(30);
			}
			ask(p, 3, () -> GameScreens.showList(new String[] { "КЛЮЧ/1", "КЛЮЧ/2", "КЛЮЧ/3", "КЛЮЧ/4", "КЛЮЧ/5" }),
					"Первый ключ!", "Второй ключ!", "Третий ключ!", "Четвёртый ключ!", "Пятый ключ!");
			GameData.count = 121;
			break;
		case 121:
			GameData.count = 70;
			// One key in five fits: the drawn number must equal the chosen key's index.
			if (PoleTwoActivity.random.nextInt(5) != GameData.lastIndex)
			{
				say(host, "Увы, этот ключ не подошёл.");
				break;
			}
			// Cars come from slot 10 with even odds, and own() files them under garage.
			int car = pick(10, false);
			if (mine)
			{
				stat(31);
				own(car);
			}
			say(host, "Ключ подошёл! Ваш приз: " + Avatar.items[car].getName() + "!");
			break;
		case 130: // the boxes
			if (mine)
			{
				stat(24);
			}
			ask(p, 2, () -> GameScreens.showPair("ЛЕВАЯ", "ПРАВАЯ"), "Левая!", "Правая!");
			GameData.count = 131;
			break;
		case 131:
			GameData.count = 60;
			// One box in two is full, decided the same way.
			if (PoleTwoActivity.random.nextInt(2) != GameData.lastIndex)
			{
				say(host, "Шкатулка пуста!");
				break;
			}
			// The amount is added without passing the turn; step 60 follows either way.
			int amount = GameData.rollAmount(0);
			p.money += amount;
			if (mine)
			{
				stat(25);
			}
			say(host, "В шкатулке " + GameData.formatAmount(amount, 1) + "!");
			break;
		case 140: // the super game: five letters at once
			if (bannerUp())
			{
				break;
			}
			say(host, "Назовите сразу пять букв!");
			GameData.count = 141;
			break;
		case 141:
			// Five letters are asked for, and step 142 reads their indices from scores[0] to
			// scores[4].
			GameData.lastIndex = 5;
			GameScreens.showGameMode(2);
			GameData.count = 142;
			break;
		case 142:
			for (int i = 0; i < 5; i++)
			{
				board.open(GameData.scores[i]);
			}
			// pendingText is preset to the word, so a board that the five letters open completely
			// counts as won at step 144 without the word form.
			GameData.pendingText = board.word;
			GameData.count = 144;
			if (board.hidden() > 0)
			{
				say(host, "Открываем! А теперь слово.");
				GameData.count = 143;
			}
			break;
		case 143:
			GameScreens.showGameMode(3);
			GameData.count = 144;
			break;
		case 144:
			for (int i = 0; i < board.cells.length; i++)
			{
				board.setCell(i, -1);
			}
			// The word is shown in full whether won or lost, and a loss goes straight to GAME
			// OVER.
			boolean won = board.word.equals(GameData.pendingText);
			openAll();
			GameData.count = 95;
			if (won)
			{
				stat(8);
				// The prize depends on total: every catalogue entry that is the level item, except
				// index 0, is owned.
				Avatar.ItemDef level = GameData.getLevel(total);
				for (int i = 1; i < Avatar.itemCount; i++)
				{
					if (Avatar.items[i] == level)
					{
						own(i);
					}
				}
				playSound(8, 0, 1);
				message("ВЫ ВЫИГРАЛИ!", level.getName());
				GameData.count = 145;
			}
			break;
		case 145:
			if (bannerUp())
			{
				break;
			}
			GameData.count = 1;
			break;
		}
		menu.show();
	}

	/** Counts stats[i] for the user and keeps it. */
	static void stat(int i)
	{
		// Saved at once with commit, so the count survives the app closing mid-game.
		stats[i]++;
		PoleTwoActivity.prefs.edit().putInt("stat" + i, stats[i]).commit();
	}

	/** A message or GAME OVER banner that is still up scrolls out; true while it does. */
	static boolean bannerUp()
	{
		// Callers break while this is true and run the same step again on the next update.
		if (GameScreens.ticker.scheduled)
		{
			GameScreens.beginTransitionOut(null);
			return true;
		}
		return false;
	}

	static void message(String line1, String line2)
	{
		// Clearing finished blocks handleTouch's tap-to-dismiss until the pause timer is finished
		// again.
		pauseTimer.finished = false;
		GameScreens.showMessage(line1, line2);
	}

	/** The room says the text in a bubble; the script goes on once the bubble closes. */
	static void say(Room room, String text)
	{
		// A room has one bubble: the old one is stopped before the new one starts.
		if (room.bubble != null)
		{
			room.bubble.stop(false);
		}
		PoleRenderer.SpeechBubble bubble = PoleRenderer.obtainBubble();
		bubble.setContent(room, text, 1500, true, 40);
		bubble.active = true;
		bubble.cancel();
		room.bubble = bubble;
	}

	/** Seats the room at place i (null empties it); a seated room's animator runs. */
	static void seat(int i, Room room)
	{
		Room old = players[i];
		// Stops the animator of a room leaving its seat, keeping animatorCount equal to the timers
		// running.
		if (old != null && old != room && old.timer.scheduled)
		{
			old.timer.stop(false);
			Avatar.animatorCount--;
		}
		players[i] = room;
		if (room == null)
		{
			return;
		}
		// Seats stand at x 330, 470 and 610, flipped.
		room.posX = 330 + i * 140;
		room.posY = 105;
		room.flipped = true;
		room.seat = new Label(i + 1);
		// Seating resets money and the out flag, so each round starts clean.
		room.money = 0;
		room.out = false;
		// The host's animator starts with the first seated player, and a running timer is neither
		// restarted nor counted twice.
		for (Room r : new Room[] { host, room })
		{
			if (!r.timer.scheduled)
			{
				r.timer.reschedule(100);
				Avatar.animatorCount++;
			}
		}
	}

	/** A player from row i of table names, with a random figure. */
	static Room bot(ScriptDatabase.Table names, int i)
	{
		Room r = new Room();
		r.profile = new Profile(names.getString(i, 0), names.getString(i, 1));
		// Column 2 holds "ж" for a woman; anything else makes a man.
		r.sex = "ж".equals(names.getString(i, 2)) ? 2 : 1;
		dress(r);
		return r;
	}

	static void dress(Room r)
	{
		int head;
		// Item 140 is the host's and is drawn again if it comes up.
		do
		{
			head = pick(2, false);
		} while (head == 140);
		// A head whose mouth value is 2 gets no separate mouth.
		Avatar.ItemDef mouth = (Avatar.items[head].shapes[1][4] == 2) ? null : Avatar.items[pick(8, false)];
		r.avatar = new Avatar(Avatar.items[pick(0, false)], Avatar.items[head], mouth);
		// Women speak with a higher-pitched typing blip.
		r.speedScale = (r.sex == 2) ? 1.4f : 1f;
	}

	/** An item of the slot: from the shop by its counts, or any with even odds. */
	static int pick(int slot, boolean shop)
	{
		int[] weights = new int[Avatar.itemCount];
		// Starting at 1 leaves item 0 at weight 0, so it is never picked. With shop set, items the
		// shop never offers (count 0) cannot come up.
		for (int i = 1; i < Avatar.itemCount; i++)
		{
			if (Avatar.items[i].shapes[0][2] == slot)
			{
				weights[i] = shop ? Avatar.items[i].counts[0] : 1;
			}
		}
		return Avatar.weightedPick(weights, weights.length);
	}

	/** The user answers on the form; a bot decides among the words by its choices of the kind and says one. */
	static void ask(Room p, int kind, Runnable form, String... words)
	{
		if (p == user)
		{
			form.run();
			return;
		}
		// A bot's choice goes into lastIndex just as the user's form answer would, so the next
		// step reads both alike.
		GameData.lastIndex = decide(kind, words.length, p);
		say(p, words[GameData.lastIndex]);
	}

	static int decide(int kind, int options, Room p)
	{
		return GameData.pickEntry(kind, options, p.gender()).decision.getValue();
	}

	/** A bot's word: the right one when at most one cell is hidden, else one of the theme that fits. */
	static String botWord()
	{
		// With one closed cell or none, the bot always names the right word.
		if (board.hidden() > 1)
		{
			ScriptDatabase.Table words = ScriptDatabase.findTable("words");
			byte[] key = ScriptDatabase.toPrefixedBytes(board.word);
			for (int i = 0; i < board.revealed.length; i++)
			{
				if (board.revealed[i] == 0)
				{
					// Closed cells are zeroed in the key; cell i is byte i + 1 because the first
					// byte is the prefix.
					key[i + 1] = 0;
				}
			}
			// The theme cell of the current word row limits the match, and with no match the right
			// word is named.
			String guess = words.randomMatchString(key, ScriptDatabase.toPrefixedBytes(board.word), words.getCellBytes(wordRow, 1));
			if (guess != null)
			{
				return guess;
			}
		}
		return board.word;
	}

	static boolean inWord(int letter)
	{
		return board.word.indexOf(board.letters[letter]) >= 0;
	}

	/** Whether a letter in the word, or one not in it, is left to name. */
	static boolean hasLetter(boolean inWord)
	{
		for (int i = 0; i < board.letters.length; i++)
		{
			if (board.flags[i] == 0 && inWord(i) == inWord)
			{
				return true;
			}
		}
		return false;
	}

	static void openAll()
	{
		for (int i = 0; i < board.answers.length; i++)
		{
			// Opens by letter, so every letter of the word is also marked as named.
			board.open(board.answers[i]);
		}
	}

	/** Home (slot-9 prizes and the rest) or garage (vehicles), newest first, kept in prefs. */
	static void own(int item)
	{
		// Slot-10 items go to garage and everything else to home. The new index goes in front, so
		// newest comes first: own(12) on "7" leaves "12,7".
		String key = (Avatar.items[item].shapes[0][2] == 10) ? "garage" : "home";
		String old = PoleTwoActivity.prefs.getString(key, "");
		PoleTwoActivity.prefs.edit().putString(key, item + (old.length() > 0 ? "," + old : "")).commit();
	}

	/** The 16 newest items of home or garage, 0 where empty. */
	static int[] owned(String key)
	{
		int[] slots = new int[16];
		String list = PoleTwoActivity.prefs.getString(key, "");
		// An empty list gives no parts instead of one empty string, which parseInt would reject;
		// "12,7" gives {12, 7, 0, ...}.
		String[] parts = list.length() > 0 ? list.split(",") : new String[0];
		for (int i = 0; i < parts.length && i < slots.length; i++)
		{
			slots[i] = Integer.parseInt(parts[i]);
		}
		return slots;
	}

	static void startMusic()
	{
		// With sound off no player is made, so music stays null.
		if (soundOn != 1)
		{
			return;
		}
		try (AssetFileDescriptor fd = PoleTwoActivity.assets.openFd("music.wav"))
		{
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			player.setLooping(true);
			player.prepare();
			player.start();
			// music is set only once the player has started; a failed open leaves it as it was.
			music = player;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	static void stopMusic()
	{
		if (music != null)
		{
			music.stop();
			// Released and nulled, so onInterstitialClosed and a later stopMusic do nothing.
			music.release();
			music = null;
		}
	}
}
