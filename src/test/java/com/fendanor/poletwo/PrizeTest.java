/*
 * Plays the prize sectors through the running activity. Each test starts a game, lands the drum on
 * a sector with spin, and waits with reach for a script step or a condition before using the form
 * shown. RoundTest supplies the word-typing helper, and EngineRulesTest.seed fixes the random draw
 * before a choice so that a key or box outcome is known.
 */
package com.fendanor.poletwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The sectors' prizes, the boxes, the shop and the super game, through the activity's touches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Stage.ShadowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrizeTest
{
	Stage stage = new Stage();
	/**
	 * Only its name() helper is used, after its stage field is set to this test's stage.
	 */
	RoundTest round = new RoundTest();

	@After
	public void stop() throws Exception
	{
		stage.stop();
	}

	@Test
	public void chanceCallsAViewerWhoNamesALetter() throws Exception
	{
		stage.newGame();
		stage.spin(10);
		// Sector 10 calls a viewer of tier 2 who speaks, and the letter that viewer named is
		// flagged later.
		stage.reach("the viewer's letter", () -> GameEngine.viewer != null && GameEngine.viewer.bubble != null, 30000);
		assertEquals(2, GameEngine.viewer.tier);
		int letter = GameData.lastIndex;
		stage.reach("the letter", () -> GameEngine.board.flags[letter] == 1, 20000);
		assertEquals(1, GameEngine.stats[12]);
		assertEquals(1, GameEngine.stats[26]);
	}

	@Test
	public void prizeSectorOffersMoneyTheUserTakes() throws Exception
	{
		stage.newGame();
		stage.spin(12);
		stage.reach(113, 30000);
		FormView pair = stage.form();
		assertEquals(1, GameScreens.screenMode);
		int offer = GameEngine.offer;
		assertTrue(offer >= 100);
		// The offer is at least 100 and is shown, formatted, in the pair's second child; choice 1
		// takes it as money.
		assertEquals(GameData.formatAmount(offer, 0), ((FormView.TextBlock) pair.children[1]).getText(0));
		stage.choose(1);
		stage.reach("the money", () -> GameEngine.user.money == offer, 20000);
		assertEquals(1, GameEngine.stats[14]);
		assertEquals(1, GameEngine.stats[28]);
		assertEquals(1, GameEngine.stats[29]);
	}

	@Test
	public void keySectorOffersFiveKeys() throws Exception
	{
		stage.newGame();
		stage.spin(13);
		stage.reach(121, 30000);
		FormView keys = stage.form();
		for (int i = 0; i < 5; i++)
		{
			assertTrue(keys.children[i].visible);
		}
		// A first draw of 3 makes key 3 the right key, so a car must reach the garage.
		EngineRulesTest.seed(5, 3);
		stage.choose(3);
		stage.reach("the car", () -> GameEngine.owned("garage")[0] != 0, 20000);
		assertEquals(10, Avatar.items[GameEngine.owned("garage")[0]].shapes[0][2]);
		assertEquals(1, GameEngine.stats[17]);
		assertEquals(1, GameEngine.stats[30]);
		assertEquals(1, GameEngine.stats[31]);
	}

	@Test
	public void threeRightLettersInARowOpenTheBoxes() throws Exception
	{
		stage.newGame();
		// A streak of 2 plus one right letter makes three in a row, which leads to the boxes at
		// 131.
		GameEngine.streak = 2;
		stage.spin(0);
		stage.reach(66, 20000);
		stage.form();
		stage.choose(RoundTest.letter(true));
		stage.reach(131, 30000);
		FormView boxes = stage.form();
		assertEquals("ЛЕВАЯ", ((FormView.TextBlock) boxes.children[0]).getText(0));
		int money = GameEngine.user.money;
		// A draw of 0 matches box 0, so the box is found and pays.
		EngineRulesTest.seed(2, 0);
		stage.choose(0);
		stage.reach("the box found", () -> GameEngine.stats[25] == 1, 20000);
		assertTrue(GameEngine.user.money > money);
		assertEquals(1, GameEngine.stats[24]);
	}

	@Test
	public void theShopSpendsTheRoundsMoneyOnPrizesForHome() throws Exception
	{
		stage.newGame();
		GameEngine.user.money = 3000;
		round.stage = stage;
		round.name(true);
		stage.reach("the shop", () -> GameScreens.screenMode == 6, 30000);
		FormView shop = stage.form();
		assertEquals(3000, GameData.budget);
		// The first cell's item is pressed and bought with the button at childCount - 2, and it
		// must be at home by round 2.
		int item = shop.children[0].tag;
		stage.press(0);
		stage.waitFor("the sum", () -> ((FormView.ImageButton) shop.children[0]).pressed, 5000);
		stage.choose(shop.childCount - 2);
		stage.reach("round 2", () -> GameEngine.round == 2, 30000);
		assertEquals(item, GameEngine.owned("home")[0]);
	}

	@Test
	public void winningRoundThreeLeadsToTheSuperGameAndItsPrize() throws Exception
	{
		stage.newGame();
		int[] shown = new int[1];
		boolean[] paused = new boolean[1];
		// Swaps the interstitial's listener, by reflection, for one that counts openings and
		// records whether the music had stopped. Each call is still passed on to the original
		// listener.
		Field field = InterstitialAd.class.getDeclaredField("listener");
		field.setAccessible(true);
		AdListener ads = (AdListener) field.get(AdManager.interstitialAd);
		field.set(AdManager.interstitialAd, new AdListener()
		{
			public void onAdOpened()
			{
				shown[0]++;
				paused[0] = !GameEngine.music.isPlaying();
				ads.onAdOpened();
			}

			public void onAdImpression()
			{
				ads.onAdImpression();
			}

			public void onAdClosed()
			{
				ads.onAdClosed();
			}
		});
		GameEngine.round = 3;
		GameEngine.total = 60000;
		round.stage = stage;
		round.name(true);
		// Winning round 3 leads to the super game at 141, and the shop may be shown first.
		stage.reach("the super game", () -> GameData.count == 141 || GameScreens.screenMode == 6, 60000);
		if (GameScreens.screenMode == 6)
		{
			FormView shop = stage.form();
			stage.choose(shop.childCount - 3);
			stage.choose(shop.childCount - 2);
		}
		FormView letters = stage.form();
		assertSame(GameScreens.mainScreen, letters);
		assertEquals(4, GameEngine.round);
		assertEquals(1, shown[0]);
		assertTrue("the music paused for the interstitial", paused[0]);
		assertTrue(GameEngine.music.isPlaying());
		// Each of the five letter keys must turn off before the next key is pressed.
		for (int letter = 0; letter < 5; letter++)
		{
			stage.press(letter);
			int key = letter;
			stage.waitFor("the key off", () -> !letters.children[key].enabled, 5000);
		}
		stage.reach("the word", () -> GameData.count == 144 || GameScreens.screenMode == 2, 30000);
		stage.type(-1, 144);
		stage.reach(145, 30000);
		assertEquals(1, GameEngine.stats[4]);
		assertEquals(1, GameEngine.stats[8]);
		int level = GameEngine.owned("garage")[0];
		assertSame(GameData.getLevel(GameEngine.total), Avatar.items[level]);
		stage.reach(31, 30000);
		stage.choose(6);
		FormView stats = stage.form();
		assertEquals("Игр в супер игре : 1, побед 1 (100%)", ((FormView.TextBlock) stats.children[1]).getText(4));
	}
}
