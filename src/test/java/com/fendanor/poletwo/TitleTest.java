/*
 * Plays the real activity through Stage on a landscape 800 x 480 mdpi screen with native graphics,
 * so the bitmap the surface draws into holds real pixels. The tests cover the title's five keys, a
 * new game's gender and name screens, Back's exit dialog, the banner and the music. Each test
 * writes any preferences it needs before start, reaches screens with title, form, press and
 * choose, and checks the game's statics and saved preferences. The @After method ends the game
 * thread after every test.
 */
package com.fendanor.poletwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The title, its keys, a new game's questions and Back, through the activity as a user plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Stage.ShadowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest
{
	/**
	 * JUnit builds a new test instance for each method, so each test gets its own Stage.
	 */
	Stage stage = new Stage();

	/**
	 * Runs even when a test fails, so no game thread from one test carries on into the next.
	 */
	@After
	public void stop() throws Exception
	{
		stage.stop();
	}

	/**
	 * Reads ImageButton's private icon Sprite and returns its bitmap, which the tests compare by
	 * identity with the key's icons array.
	 */
	static Bitmap icon(FormView.Widget key)
	{
		try
		{
			Field field = FormView.ImageButton.class.getDeclaredField("icon");
			field.setAccessible(true);
			return ((Sprite) field.get(key)).bitmap;
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Title choice i: 0 new game, 1 home, 2 garage, 3 sound, 4 statistics (the keys follow the image and the label). */
	FormView title(int i) throws Exception
	{
		FormView form = stage.form();
		assertSame(GameScreens.titleScreen, form);
		// The sound key changes its icon in place and leaves the form up, so choose would wait for
		// a close that never comes; only a press is made.
		if (i == 3)
		{
			return stage.press(2 + i);
		}
		// Title keys are children 2 to 6, so choice i is child 2 + i.
		stage.choose(2 + i);
		return form;
	}

	@Test
	public void launchShowsTheTitleWithTheSavedNameAndCountsIt() throws Exception
	{
		// Preferences are written before start so that the launch reads them; stat0 going from 4
		// to 5 shows that the launch is counted.
		Stage.prefs().edit().putString("name", "Вася").putInt("stat0", 4).commit();
		stage.start();
		FormView form = stage.form();
		assertSame(GameScreens.titleScreen, form);
		assertEquals(31, GameData.count);
		assertEquals(7, form.childCount);
		assertTrue(GameScreens.titleLabel.getText(0).endsWith("Вася"));
		assertEquals(5, Stage.prefs().getInt("stat0", 0));
		assertEquals(View.VISIBLE, AdManager.bannerAd.getVisibility());
		// Saved as target/title.png.
		stage.shot("title");
	}

	@Test
	public void soundKeyTogglesAndIsKeptAndSilencesAtOnce() throws Exception
	{
		stage.start();
		FormView form = title(3);
		FormView.Widget key = form.children[5];
		// icons[1] is the off icon; the wait is needed because the toggle takes effect on the game
		// thread.
		stage.waitFor("the sound off icon", () -> icon(key) == ((FormView.ImageButton) key).icons[1], 5000);
		assertEquals(0, GameEngine.soundOn);
		assertEquals(0, Stage.prefs().getInt("snd", 1));
		// A second start in the same test checks that the off setting came back from preferences.
		stage.stop();

		stage.start();
		form = stage.form();
		assertEquals(0, GameEngine.soundOn);
		assertSame(((FormView.ImageButton) form.children[5]).icons[1], icon(form.children[5]));
		// The played count taken before and after choosing new game shows that neither the key nor
		// the screen change made a sound while sound was off.
		int before = Stage.played();
		stage.choose(2);
		stage.form();
		assertEquals(8, GameScreens.screenMode);
		assertEquals("no click, no swoosh", before, Stage.played());

		stage.choose(0);
		stage.choose(2);
		// Even once the round starts, no music player is created while sound is off.
		stage.waitFor("the round", () -> GameData.count >= 50, 10000);
		assertNull(GameEngine.music);
	}

	@Test
	public void soundKeyTurnsSoundBackOnWithASample() throws Exception
	{
		// With snd preset to 0, the key turns sound on; the three waits cover the flag, a played
		// sample and the saved value, each set by the game thread in its own time.
		Stage.prefs().edit().putInt("snd", 0).commit();
		stage.start();
		stage.form();
		int before = Stage.played();
		title(3);
		stage.waitFor("sound on", () -> GameEngine.soundOn == 1, 5000);
		stage.waitFor("the sample", () -> Stage.played() > before, 5000);
		stage.waitFor("the choice kept", () -> Stage.prefs().getInt("snd", 0) == 1, 5000);
	}

	@Test
	public void statisticsShowTheCountsAndOkReturns() throws Exception
	{
		Stage.prefs().edit().putInt("stat9", 12).putInt("stat10", 3).commit();
		stage.start();
		title(4);
		FormView form = stage.form();
		assertEquals(10, GameScreens.screenMode);
		FormView.TextBlock first = (FormView.TextBlock) form.children[1];
		FormView.TextBlock second = (FormView.TextBlock) form.children[2];
		assertEquals("Запусков приложения : 1", first.getText(0));
		assertEquals("     Банкрот : 3 (25%)", second.getText(2));
		// Child 3 is the OK key, which returns to the title.
		stage.choose(3);
		assertSame(GameScreens.titleScreen, stage.form());
	}

	@Test
	public void homeAndGarageListSixteenSlots() throws Exception
	{
		// The two saved home entries fill slots 1 and 2 in order and the other fourteen read
		// empty; the 17 children are child 0 plus 16 slots. With nothing saved, the garage starts
		// empty, and child 0 closes each list.
		Stage.prefs().edit().putString("home", "103,88").commit();
		stage.start();
		title(1);
		FormView home = stage.form();
		assertEquals(17, home.childCount);
		assertEquals("1) Холодильник", ((FormView.TextBlock) home.children[1]).getText(0));
		assertEquals("2) Чайник", ((FormView.TextBlock) home.children[2]).getText(0));
		assertEquals("16) пусто", ((FormView.TextBlock) home.children[16]).getText(0));
		stage.choose(0);
		title(2);
		FormView garage = stage.form();
		assertEquals("1) пусто", ((FormView.TextBlock) garage.children[1]).getText(0));
		stage.choose(0);
		assertSame(GameScreens.titleScreen, stage.form());
	}

	/** The name screen's children: the question, Отмена, OK, the input, then 32 letter keys and the erase key. */
	@Test
	public void newGameAsksGenderAndNameWhichIsKept() throws Exception
	{
		stage.start();
		title(0);
		stage.form();
		assertEquals(8, GameScreens.screenMode);
		stage.choose(1);
		FormView name = stage.form();
		assertEquals(9, GameScreens.screenMode);
		// Child 3 is the input; letter keys start at child 4, so letter key k is child 4 + k and
		// key 16 types Р.
		FormView.TextInput input = (FormView.TextInput) name.children[3];
		assertEquals("", input.getText(0));
		stage.press(4 + 16);
		stage.waitFor("Р", () -> "Р".equals(input.getText(0)), 5000);
		// Отмена (child 1) goes back to the title and saves nothing, so the name stays empty.
		stage.choose(1);
		assertSame(GameScreens.titleScreen, stage.form());
		assertEquals("", Stage.prefs().getString("name", ""));

		title(0);
		stage.choose(1);
		FormView again = stage.form();
		FormView.TextInput typed = (FormView.TextInput) again.children[3];
		// Keys 0, 13 and 31 type А, Н and Я, key 7 adds one more letter and key 32, the erase key,
		// removes it, which leaves АНЯ. Each press waits for the text to change, so no tap is sent
		// before the form has taken the last one.
		for (int key : new int[] { 0, 13, 31, 7, 32 })
		{
			String before = typed.getText(0);
			stage.press(4 + key);
			stage.waitFor("the key", () -> !before.equals(typed.getText(0)), 5000);
		}
		assertEquals("АНЯ", typed.getText(0));
		stage.choose(2);
		// Once the round is under way, the name is saved, and the gender picked with child 1 on
		// the gender screen reads 2.
		stage.waitFor("the round", () -> GameData.count >= 50, 10000);
		assertEquals("АНЯ", Stage.prefs().getString("name", ""));
		assertEquals(2, GameEngine.user.gender());
	}

	@Test
	public void backInTheGameAsksAndYesBringsTheTitleBackFromClean() throws Exception
	{
		stage.start();
		title(0);
		FormView gender = stage.form();
		stage.back();
		// Answering no keeps the very same gender form at step 41.
		stage.waitFor("the exit dialog", () -> PoleTwoActivity.exitDialog.isShowing(), 5000);
		stage.answer(false);
		assertFalse(PoleTwoActivity.exitDialog.isShowing());
		assertSame(gender, stage.form());
		assertEquals(41, GameData.count);

		stage.back();
		stage.waitFor("the exit dialog", () -> PoleTwoActivity.exitDialog.isShowing(), 5000);
		// Yes starts again from the title at step 31, with no bubbles left and screenMode 7.
		stage.answer(true);
		assertSame(GameScreens.titleScreen, stage.form());
		assertEquals(31, GameData.count);
		assertEquals(0, PoleRenderer.bubbleCount);
		assertEquals(7, GameScreens.screenMode);
	}

	@Test
	public void bannerHidesInTheGameAndPausePausesTheMusic() throws Exception
	{
		stage.start();
		stage.form();
		assertEquals(View.VISIBLE, AdManager.bannerAd.getVisibility());
		title(0);
		stage.form();
		// The banner goes from visible on the title to gone once the gender screen is up.
		assertEquals(View.GONE, AdManager.bannerAd.getVisibility());
		stage.choose(0);
		stage.choose(2);
		stage.waitFor("the music", () -> GameEngine.music != null, 10000);
		ShadowMediaPlayer music = shadowOf(GameEngine.music);
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		// The controller calls onPause and onResume on this thread, so the music state can be
		// checked straight after each with no wait.
		stage.controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
		stage.controller.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
	}
}
