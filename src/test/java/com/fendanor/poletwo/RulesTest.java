/*
 * Checks the helpers the game's jobs depend on, one at a time: the task table's tick and step
 * counts, weighted picks, recolouring, the sprite archive, database queries and word matching,
 * form and bubble layout, and shutdown when the surface goes away. Private members of
 * PoleTwoActivity are reached by reflection, and tests that need the engine boot a Stage first.
 */
package com.fendanor.poletwo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the jobs rest on: the task table's tick, picks, bitmaps, the archive and the database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest
{
	static Object get(String name) throws Exception
	{
		// The null receiver reads the field as static, so only static fields can be read this way.
		Field field = PoleTwoActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void tickIsTheGreatestCommonDivisorOfTheTimedTasks() throws Exception
	{
		// The tick is the gcd of the non-zero intervals: 300 and 200 give 100, the 0 is skipped,
		// and all zeros give Integer.MAX_VALUE.
		assertEquals(100, PoleTwoActivity.gcdOf(new int[] { 300, 200, 0 }, 3));
		assertEquals(50, PoleTwoActivity.gcdOf(new int[] { 250, 100 }, 2));
		assertEquals(Integer.MAX_VALUE, PoleTwoActivity.gcdOf(new int[] { 0, 0 }, 2));

		new Stage().boot();
		Runnable nothing = () -> {};
		PoleTwoActivity.Task slow = new PoleTwoActivity.Task(300, nothing);
		PoleTwoActivity.Task fast = new PoleTwoActivity.Task(200, nothing);
		PoleTwoActivity.Task untimed = new PoleTwoActivity.Task(nothing);
		slow.cancel();
		fast.cancel();
		untimed.cancel();
		Method update = PoleTwoActivity.class.getDeclaredMethod("updateTasks");
		update.setAccessible(true);
		update.invoke(null);
		assertEquals(100, get("currentSpeed"));
		Field steps = PoleTwoActivity.Task.class.getDeclaredField("stepTicks");
		steps.setAccessible(true);
		// Each timed task steps every interval / tick ticks: 300 / 100 = 3 and 200 / 100 = 2.
		assertEquals(3, steps.get(slow));
		assertEquals(2, steps.get(fast));
		assertTrue(PoleTwoActivity.hasActiveTask());
		PoleTwoActivity.pauseAllTasks();
		assertTrue(!PoleTwoActivity.hasActiveTask());
		PoleTwoActivity.clearAllTasks();
		update.invoke(null);
		assertEquals("no timed task: sleep until an interrupt", -1, get("currentSpeed"));
	}

	@Test
	public void weightedPickFollowsTheWeights()
	{
		PoleTwoActivity.random = new Random(7);
		int[] counts = new int[4];
		for (int i = 0; i < 4000; i++)
		{
			// Only the first 3 weights count: index 0 has weight 0 and is never picked, and index
			// 3 lies past n. Weights 3 and 1 give about three picks of 1 for each pick of 2,
			// within 0.3 over 4000 draws.
			counts[Avatar.weightedPick(new int[] { 0, 3, 1, 5 }, 3)]++;
		}
		assertEquals(0, counts[0]);
		assertEquals("n leaves the rest out", 0, counts[3]);
		assertEquals(3.0, counts[1] / (double) counts[2], 0.3);
	}

	@Test
	public void recolorChangesOnlyTheGivenColour()
	{
		Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(1, 0, Color.RED);
		Avatar.recolorBitmap(bitmap, Color.BLACK, Color.GREEN);
		assertEquals(Color.GREEN, bitmap.getPixel(0, 0));
		assertEquals(Color.RED, bitmap.getPixel(1, 0));
	}

	@Test
	public void archiveReadsItsEntriesInMemoryAndFromTheStream()
	{
		String[] names = { "title", "nothing", "drum", "title" };
		for (boolean inMemory : new boolean[] { true, false })
		{
			// Both reading modes must agree. An unknown name gives null and offsets of -1, -1, a
			// repeated name gives the same Bitmap object, and the drum comes back mutable.
			SpriteArchive archive = new SpriteArchive(RuntimeEnvironment.getApplication().getAssets(), "media.bin", inMemory);
			Bitmap[] bitmaps = archive.loadBitmaps(names, true);
			assertEquals(400, bitmaps[0].getWidth());
			assertEquals(100, bitmaps[0].getHeight());
			assertNull(bitmaps[1]);
			assertEquals(64, bitmaps[2].getWidth());
			assertSame(bitmaps[0], bitmaps[3]);
			assertTrue(bitmaps[2].isMutable());
			assertArrayEquals(new int[] { -1, -1 }, archive.getOffsetsAndSizes(names)[1]);
		}
	}

	@Test
	public void findRowsWithOneAndTwoCriteria()
	{
		new ScriptDatabase(RuntimeEnvironment.getApplication().getAssets());
		ScriptDatabase.Table names = ScriptDatabase.findTable("names");
		// Two criteria joined by '@' must both hold, and joined by '|' either one may hold. Column
		// 2 holds the sex and column 1 the surname; the either query matches rowCount - 1 rows,
		// and contradictory criteria match none.
		int[] women = names.findRows("sex = 'ж'");
		assertTrue(women.length >= 15);
		for (int row : women)
		{
			assertEquals("ж", names.getString(row, 2));
		}
		int[] both = names.findRows("sex = 'м' @ name = 'Иван'");
		assertEquals(1, both.length);
		assertEquals("Петров", names.getString(both[0], 1));
		int[] either = names.findRows("name = 'Иван' | name <> 'Иван'");
		assertEquals(names.rowCount - 1, either.length);
		assertEquals(0, names.findRows("sex = 'м' @ sex = 'ж'").length);
	}

	@Test
	public void randomMatchStringFindsAnotherWordThatFits()
	{
		new ScriptDatabase(RuntimeEnvironment.getApplication().getAssets());
		ScriptDatabase.Table words = ScriptDatabase.findTable("words");
		int row = words.findRows("word = 'СОБАКА'")[0];
		byte[] theme = words.getCellBytes(row, 1);
		byte[] map = ScriptDatabase.toPrefixedBytes("СОБАКА");
		// The key keeps only the word's prefix byte, and every match must be six letters long,
		// differ from the word and share its theme. Fixing the first letter and setting the second
		// to Ъ leaves no match.
		byte[] key = map.clone();
		for (int i = 1; i < key.length; i++)
		{
			key[i] = 0;
		}
		for (int i = 0; i < 20; i++)
		{
			String word = words.randomMatchString(key, map, theme);
			assertNotNull(word);
			assertEquals(6, word.length());
			assertNotEquals("СОБАКА", word);
			assertArrayEquals(theme, words.getCellBytes(words.findRows("word = '" + word + "'")[0], 1));
		}
		key[1] = map[1];
		key[2] = ScriptDatabase.toPrefixedBytes("Ъ")[1];
		assertNull(words.randomMatchString(key, map, theme));
	}

	@Test
	public void formDrawsTypesAndClearsWhateverItsChildrenHold()
	{
		FormView form = new FormView(0, 0, 100, 60);
		form.setBuffer(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
		FormView.TextInput input = new FormView.TextInput();
		input.setBounds(0, 0, 100, 20);
		form.addChild(input);
		// An input made without text still takes typing: two letters in and one backspace leave
		// one letter.
		input.append("ИВ");
		input.backspace();
		assertEquals("typed into an input made without text", "И", input.getText(0));
		FormView.Label label = new FormView.Label(null, 0, 20, 100, 20);
		label.shadow = true;
		form.addChild(label);
		form.addChild(new FormView.ImageView());
		// Drawing must work with a null-text label and an empty image view, and again after
		// clearChildren; after releaseChildren the form counts new children from 0.
		form.drawChildren();
		form.clearChildren();
		form.drawChildren();
		form.releaseChildren();
		form.addChild(new FormView.Label("А", 0, 0, 100, 20));
		assertEquals(1, form.childCount);
	}

	@Test
	public void bubbleWrapsLongWordsAndTenPages() throws Exception
	{
		new Stage().boot();
		PoleRenderer.SpeechBubble bubble = new PoleRenderer.SpeechBubble();
		// 300 letters at width 50 give 309: the letters plus nine breaks. Ten separators give
		// lineCounts eleven entries.
		bubble.setContent(null, "Ы".repeat(300), 50, true, 100);
		assertEquals("every letter and the nine breaks that the spare room holds", 309, bubble.length);
		bubble.setContent(null, "Да#c".repeat(10) + "Да", 50, true, 100);
		assertEquals(11, bubble.lineCounts.length);
	}

	@Test
	public void surfaceGoneBeforeTheSplashEndsTheThread() throws Exception
	{
		// surfaceDestroyed runs on its own thread, so a hang shows up as a thread still alive
		// after 5 s instead of blocking the test.
		Stage.prefs().edit().putInt("bomda_date", 9999001).commit();
		Robolectric.buildActivity(PoleTwoActivity.class).setup();
		PoleTwoActivity.GameView view = PoleTwoActivity.gameView;
		view.surfaceCreated(view.getHolder());
		Thread destroy = new Thread(() -> view.surfaceDestroyed(view.getHolder()));
		destroy.start();
		destroy.join(5000);
		assertFalse("surfaceDestroyed waits for a thread that never ends", destroy.isAlive());
		assertNotNull("the splash waits for the next surface", PoleTwoActivity.splashScreen);
	}
}
