/*
 * Drives the real PoleTwoActivity under Robolectric for the UI tests. start launches it and hands
 * the game view a surface whose canvas draws into a shared bitmap, while boot loads the game on
 * the test thread with no game thread at all. Small helpers feed taps and Back to the activity and
 * answer the exit dialog. They poll the game's static state (GameData.count, GameScreens, the
 * board) in real time, idling the main looper so that posted work runs. form, press, choose, reach
 * and newGame chain these so a test can walk from screen to screen, and stop must follow start to
 * end the game thread and empty the task table.
 */
package com.fendanor.poletwo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part in tests and in the start: the real activity on an 800 x 480 screen whose surface
 * draws into a bitmap, played with taps, Back and the exit dialog in real time.
 */
public class Stage
{
	/** Robolectric's surface gives no canvas: this one locks a canvas on the screen bitmap. */
	@Implements(SurfaceView.class)
	public static class ShadowSurface extends ShadowSurfaceView
	{
		/**
		 * Every SurfaceView under this shadow hands out the one static HOLDER, so whatever the
		 * game view draws lands in the shared screen bitmap.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			return HOLDER;
		}
	}

	/**
	 * Created by start; HOLDER wraps it on every lock and shot encodes it, so both need start to
	 * have run first.
	 */
	static Bitmap screen;

	/**
	 * Callback, size, format and keep-on calls are ignored, so surfaceCreated never fires by
	 * itself and start calls it by hand. Each lockCanvas returns a fresh Canvas on the bitmap, and
	 * posting does nothing because the pixels are already in place.
	 */
	static final SurfaceHolder HOLDER = new SurfaceHolder()
	{
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas() { return lockCanvas(null); }
		public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
		// No real Surface stands behind this holder, so this gives null.
		public Surface getSurface() { return null; }
	};

	/**
	 * Both are set by start or boot; tests use the controller for lifecycle steps such as pause
	 * and resume.
	 */
	PoleTwoActivity activity;
	ActivityController<PoleTwoActivity> controller;

	/** The activity's preferences, to set before a launch or read after a job. */
	static SharedPreferences prefs()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PoleTwoActivity", 0);
	}

	/** How many sounds the game's sound pool has played. */
	static int played()
	{
		try
		{
			// ShadowSoundPool keeps one entry per play in its private playedSounds list, read here
			// by reflection; if the field cannot be found, the error is rethrown as an
			// AssertionError so the test fails plainly.
			Field field = ShadowSoundPool.class.getDeclaredField("playedSounds");
			field.setAccessible(true);
			return ((java.util.List<?>) field.get(shadowOf(GameEngine.soundPool))).size();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Launches the activity (the ad config's next fetch put in the future) and starts the game thread. */
	Stage start()
	{
		// Gives every data source an empty MediaInfo, since ShadowMediaPlayer rejects a source it
		// has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// commit, unlike apply, writes before it returns, so onCreate inside setup already sees
		// the value.
		prefs().edit().putInt("bomda_date", 9999001).commit();
		// setup drives the activity through create, start and resume on this thread.
		controller = Robolectric.buildActivity(PoleTwoActivity.class).setup();
		activity = controller.get();
		// The bitmap has to exist before surfaceCreated, because every lockCanvas from then on
		// wraps it.
		screen = Bitmap.createBitmap(PoleTwoActivity.screenWidth, PoleTwoActivity.screenHeight, Bitmap.Config.ARGB_8888);
		// HOLDER ignores addCallback, so the surface callback is invoked here directly.
		PoleTwoActivity.gameView.surfaceCreated(HOLDER);
		return this;
	}

	/**
	 * Launches the activity and loads the game on this thread, without the game thread, so that a
	 * test can run the script's steps itself; tasks may be scheduled until the next pass of a loop.
	 */
	Stage boot() throws Exception
	{
		prefs().edit().putInt("bomda_date", 9999001).commit();
		controller = Robolectric.buildActivity(PoleTwoActivity.class).setup();
		activity = controller.get();
		// Loads the game on the test thread; without a surfaceCreated call there is no game thread
		// to advance it.
		activity.initGame();
		// tasksBlocked is a static field, hence the null target; it is cleared and the task table
		// emptied so that the test's own steps schedule from a clean state.
		Field blocked = PoleTwoActivity.class.getDeclaredField("tasksBlocked");
		blocked.setAccessible(true);
		blocked.setBoolean(null, false);
		PoleTwoActivity.clearAllTasks();
		return this;
	}

	/** Stops the game thread (the activity is never destroyed: onDestroy ends the process). */
	void stop() throws Exception
	{
		// gameThread is private to GameView and is read from the static gameView by reflection.
		Field field = PoleTwoActivity.GameView.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		PoleTwoActivity.GameThread thread = (PoleTwoActivity.GameThread) field.get(PoleTwoActivity.gameView);
		// Skipped when no thread was set, so stop is harmless when none was made.
		if (thread != null)
		{
			thread.stopThread();
			// join waits for the loop to exit, so no stale thread keeps writing the statics the
			// next test reads; clearAllTasks runs after it so that nothing the thread scheduled
			// last survives.
			thread.join();
		}
		PoleTwoActivity.clearAllTasks();
	}

	/** Waits, idling the main looper for what the thread posts, until the condition holds. */
	void waitFor(String what, BooleanSupplier condition, long ms) throws InterruptedException
	{
		// The limit is wall-clock time because the game thread runs in real time. Each pass idles
		// the main looper so that what the thread posted runs, then sleeps 10 ms; 5000 ms allows
		// about 500 checks.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " at " + state());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle after success, so work posted together with the change has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void pause(long ms) throws InterruptedException
	{
		// Drains the looper in the same way as waitFor, for a fixed real-time span with no
		// condition.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	void tap(int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with down time equal to event time and no meta state; no
		// ACTION_UP follows.
		PoleTwoActivity.gameView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	void back()
	{
		// onKeyDown is called directly rather than through dispatch; the idle afterwards lets the
		// activity's posted work, such as showing the exit dialog, run.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the exit dialog. */
	void answer(boolean yes)
	{
		// The dialog must be showing; the idle lets the button's handler, and what it posts,
		// finish before the caller checks.
		PoleTwoActivity.exitDialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The live form, once it has scrolled in and waits for a press. */
	FormView form() throws InterruptedException
	{
		// A one-element array, because the lambda may only capture effectively final locals.
		FormView[] found = new FormView[1];
		waitFor("a form", () -> {
			try
			{
				found[0] = (FormView) PoleTwoActivity.findTaskById(5);
			}
			catch (NullPointerException e)
			{
				// the table is being compacted
				found[0] = null;
			}
			// A form counts as ready only when it is visible, the scroll is in phase 2 with the
			// ticker unscheduled, and its timer has no press pending; the 60 s limit leaves room
			// for launch and scroll-in in real time.
			return found[0] != null && found[0].visible && GameScreens.scrollPhase == 2 && !GameScreens.ticker.scheduled
					&& pressTimer(found[0]).getInterval() <= 0;
		}, 60000);
		return found[0];
	}

	/** The form's press timer: its interval is positive while a press is pending. */
	static PoleTwoActivity.Task pressTimer(FormView form)
	{
		try
		{
			Field field = FormView.class.getDeclaredField("timer");
			field.setAccessible(true);
			return (PoleTwoActivity.Task) field.get(form);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Presses child i of the live form and waits until the form has taken it. */
	FormView press(int i) throws InterruptedException
	{
		FormView form = form();
		FormView.Widget w = form.children[i];
		// Taps the child's centre in screen pixels: form offset plus child offset, with scrollPos
		// added on the vertical axis; for example, form.x 100, left 20 and width 60 give x = 150.
		// It returns as soon as the tap is sent, and the next form() call is what waits for the
		// press timer to clear.
		tap(form.x + w.left + w.width / 2, GameScreens.scrollPos + form.y + w.top + w.height / 2);
		return form;
	}

	/** Presses child i and waits until its form has closed and scrolled away. */
	void choose(int i) throws InterruptedException
	{
		FormView form = press(i);
		// The form's own task and the scroll ticker must both be unscheduled, meaning that the
		// form has gone and the scroll has ended.
		waitFor("the form to close", () -> !form.scheduled && !GameScreens.ticker.scheduled, 10000);
	}

	/** Waits for the step, tapping the stage now and then so that bubbles and messages let the script go on. */
	void reach(int step, long ms) throws InterruptedException
	{
		reach("step " + step, () -> GameData.count == step, ms);
	}

	/**
	 * Polls every 100 ms of real time; while a bubble is up or screenMode is 5, it taps the corner
	 * at (5, 5) once per pass so the script can move on.
	 */
	void reach(String what, BooleanSupplier condition, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " at " + state());
			}
			if (PoleRenderer.bubbleCount > 0 || GameScreens.screenMode == 5)
			{
				tap(5, 5);
			}
			pause(100);
		}
	}

	/** From the title through the gender and name screens to round 1's message, the user in seat 1 to play first. */
	void newGame() throws Exception
	{
		// Title child 2 is its first key (new game), then comes child 0 on the gender screen and
		// child 2, OK, on the name screen, with the name input left as it was.
		start();
		choose(2);
		choose(0);
		choose(2);
		reach(51, 20000);
		// Forced to 0 once round 1's message is reached, since turn requires cursor 0 for the
		// user's turn.
		GameEngine.board.cursor = 0;
	}

	/** Waits for the user's choice to spin or name the word. */
	FormView turn() throws Exception
	{
		reach(61, 60000);
		FormView form = form();
		// Fails at once with the state if the form belongs to another screen or seat, so a later
		// press cannot go astray.
		if (GameScreens.screenMode != 1 || GameEngine.board.cursor != 0)
		{
			throw new AssertionError("not the user's turn at " + state());
		}
		return form;
	}

	/** The user spins, the drum to stop at the sector. */
	void spin(int sector) throws Exception
	{
		turn();
		// Seeded after the form is up and before the press, so the spin that child 0 starts uses
		// this seed.
		EngineRulesTest.seed(16, sector);
		choose(0);
	}

	/** Types the word on the board during the step: the right letters, or the wrong one (>= 0) in every hidden cell. */
	void type(int wrong, int step) throws Exception
	{
		Board board = GameEngine.board;
		// Only hidden cells (revealed 0) get a press: a five-letter word with two letters shown
		// takes three. answers[i] is the key child for letter i. Each press waits until that cell
		// is filled or the step has changed, so a press that ends the step does not stall the
		// loop.
		for (int i = 0; i < board.word.length(); i++)
		{
			if (board.revealed[i] == 0)
			{
				press(wrong < 0 ? board.answers[i] : wrong);
				int cell = i;
				waitFor("the letter on the board", () -> board.cells[cell] >= 0 || GameData.count != step, 5000);
			}
		}
	}

	void shot(String name) throws Exception
	{
		// Locks on HOLDER while encoding. PNG is lossless, so the quality of 100 is ignored. The
		// target directory must already exist.
		synchronized (HOLDER)
		{
			try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
			{
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	static String state()
	{
		// A one-line diagnostic for timeouts: revealed letters appear and hidden ones become
		// underscores, e.g. "_О__" for a four-letter word with only the second shown; a null board
		// gives no cells.
		Board board = GameEngine.board;
		StringBuilder cells = new StringBuilder();
		for (int i = 0; board != null && i < board.revealed.length; i++)
		{
			cells.append(board.revealed[i] == 1 ? board.word.charAt(i) : '_');
		}
		return "step " + GameData.count + ", screen " + GameScreens.screenMode + ", board " + cells;
	}
}
