/*
 * Plays whole rounds through the activity's touches. Stage starts a game, spins, waits for script
 * steps and chooses on the forms shown, and the tests check the board, money, stats and screen
 * mode at each point. The letter() and name() helpers are also used by PrizeTest.
 */
package com.fendanor.poletwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A round, from a new game to game over, through the activity and its touches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Stage.ShadowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundTest
{
	Stage stage = new Stage();

	@After
	public void stop() throws Exception
	{
		stage.stop();
	}

	/** A letter of the alphabet that is in the word (or not) and not yet named. */
	static int letter(boolean inWord)
	{
		// Returns the first letter, in alphabet order, with flags 0 whose presence in the word
		// matches; when none is left it throws AssertionError.
		Board board = GameEngine.board;
		for (int i = 0; i < board.letters.length; i++)
		{
			if (board.flags[i] == 0 && GameEngine.inWord(i) == inWord)
			{
				return i;
			}
		}
		throw new AssertionError();
	}

	/** The user types a word on the board: right, or a wrong letter in every hidden cell. */
	void name(boolean right) throws Exception
	{
		stage.turn();
		stage.choose(1);
		// Choice 1 on the turn's form names a word. A -1 types the right word, and a letter index
		// fills every hidden cell with that wrong letter.
		stage.type(right ? -1 : letter(false), 81);
	}

	@Test
	public void aNewGameReachesRoundOneWithTheBoardThePlayersAndTheHostsGreeting() throws Exception
	{
		stage.newGame();
		assertEquals(5, GameScreens.screenMode);
		assertEquals(1, GameEngine.round);
		Board board = GameEngine.board;
		assertTrue(board.word.length() >= 4);
		assertEquals(board.word.length(), board.hidden());
		assertNotNull(GameEngine.theme);
		for (GameEngine.Room r : GameEngine.players)
		{
			assertEquals(0, r.money);
		}
		assertNotNull(GameEngine.players[1].profile.name);
		assertNotNull(GameEngine.players[2].profile.surname);
		stage.shot("round");
		stage.waitFor("the message to end", () -> GameData.count == 52, 20000);
		assertNotNull(GameEngine.host.bubble);
		stage.shot("greeting");
	}

	@Test
	public void theUsersLetterOpensItsCellsAndPaysOrPassesTheTurn() throws Exception
	{
		stage.newGame();
		stage.spin(0);
		stage.reach(66, 20000);
		FormView keys = stage.form();
		assertSame(GameScreens.mainScreen, keys);
		int right = letter(true);
		int cells = 0;
		// The pay is 300 for each cell holding the letter: two such cells pay 600, and exactly
		// those cells are open.
		for (int a : GameEngine.board.answers)
		{
			cells += (a == right) ? 1 : 0;
		}
		stage.choose(right);
		stage.reach("the letter's money", () -> GameEngine.user.money > 0, 20000);
		assertEquals(300 * cells, GameEngine.user.money);
		assertEquals(cells, GameEngine.board.word.length() - GameEngine.board.hidden());

		stage.spin(4);
		stage.reach(66, 20000);
		stage.form();
		// On the next spin, the used letter's key stays off, and a wrong letter passes the turn to
		// seat 1 with the money unchanged.
		assertFalse("a used letter's key is off", keys.children[right].enabled);
		stage.choose(letter(false));
		stage.reach("the turn to pass", () -> GameEngine.board.cursor == 1, 20000);
		assertEquals(300 * cells, GameEngine.user.money);
	}

	@Test
	public void theBotsPlayTheirTurnsAndSayWhatTheyDo() throws Exception
	{
		stage.newGame();
		GameEngine.board.cursor = 1;
		boolean said = false;
		long end = System.currentTimeMillis() + 90000;
		// Loops until the turn is back with the user at 61 or the count reaches 90. It taps every
		// 50 ms and fails after 90 seconds.
		while (!(GameData.count == 61 && GameEngine.board.cursor == 0) && GameData.count < 90)
		{
			said |= GameEngine.players[1].bubble != null || GameEngine.players[2].bubble != null;
			assertTrue("the bots are still playing at " + Stage.state(), System.currentTimeMillis() < end);
			stage.tap(5, 5);
			stage.pause(50);
		}
		assertTrue(said);
		assertTrue(GameEngine.sector >= 0 || GameData.count >= 90);
	}

	@Test
	public void theRightWordWinsTheRoundAndTheNextRoundFollows() throws Exception
	{
		stage.newGame();
		name(true);
		stage.reach(91, 20000);
		assertEquals(5, GameScreens.screenMode);
		assertEquals(0, GameEngine.board.hidden());
		stage.reach("the shop or round 2", () -> GameScreens.screenMode == 6 || GameEngine.round == 2, 30000);
		if (GameScreens.screenMode == 6)
		{
			FormView shop = stage.form();
			// The done button is at childCount - 2; when it is off, the button before it is
			// chosen.
			stage.choose(shop.childCount - 2 - (shop.children[shop.childCount - 2].enabled ? 0 : 1));
		}
		stage.reach(51, 30000);
		assertEquals(2, GameEngine.round);
		assertEquals(1, GameEngine.stats[1]);
		assertEquals(1, GameEngine.stats[5]);
		assertEquals(1, GameEngine.stats[2]);
		assertEquals(1, GameEngine.stats[23]);
	}

	@Test
	public void aWrongWordEndsTheGameAndATapBringsTheTitleBack() throws Exception
	{
		stage.newGame();
		name(false);
		stage.reach(97, 30000);
		assertEquals(4, GameScreens.screenMode);
		stage.shot("gameover");
		// A tap on the game-over screen leads back to the title at 31. The music is then null, and
		// the stats show one word named and none right.
		stage.tap(400, 240);
		stage.waitFor("the title", () -> GameData.count == 31, 20000);
		assertSame(GameScreens.titleScreen, stage.form());
		assertEquals(null, GameEngine.music);
		assertEquals(1, GameEngine.stats[22]);
		assertEquals(0, GameEngine.stats[23]);
	}
}
