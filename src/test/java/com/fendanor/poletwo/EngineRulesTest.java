/*
 * Drives the game script one step at a time without the loop. Each test sets the engine's shared
 * state (sector, chosen index, typed word, cursor, random seed), calls step() with a script
 * number, and checks the number it moves to along with the money, cells and stats it leaves.
 * round() boots a Stage and seats the user in seat 0 with two bots before every test, and stop()
 * tears the stage down after it.
 */
package com.fendanor.poletwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The script's rules, one step at a time: the user in seat 1 and two bots play СОБАКА (С17 О14 Б1
 * А0 К10 А0), the steps run on this thread as the loop would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineRulesTest
{
	Stage stage = new Stage();
	GameEngine.Room user;
	Board board;

	@Before
	public void round() throws Exception
	{
		stage.boot();
		ScriptDatabase.Table names = ScriptDatabase.findTable("names");
		ScriptDatabase.Table words = ScriptDatabase.findTable("words");
		// The user is built like a bot from row 1 of names and marked tier 1; the two bots come
		// from rows 3 and 4.
		user = GameEngine.user = GameEngine.bot(names, 1);
		user.tier = 1;
		for (int i = 0; i < 3; i++)
		{
			GameEngine.seat(i, i == 0 ? user : GameEngine.bot(names, 2 + i));
		}
		board = GameEngine.board;
		GameEngine.wordRow = words.findRows("word = 'СОБАКА'")[0];
		board.setWord("СОБАКА");
		GameEngine.theme = "Животные";
		GameEngine.round = 1;
		board.cursor = 0;
	}

	@After
	public void stop() throws Exception
	{
		stage.stop();
	}

	static int step(int count)
	{
		// Returns the count the engine moved to in one update; for example, 66 goes to 67 after a
		// right letter.
		GameData.count = count;
		GameEngine.update();
		return GameData.count;
	}

	/** A seed whose first nextInt(bound) is the value. */
	static void seed(int bound, int value)
	{
		// java.util.Random gives the same draws for the same seed, so the search from 0 upward
		// ends whenever value lies in 0 to bound - 1.
		long seed = 0;
		while (new Random(seed).nextInt(bound) != value)
		{
			seed++;
		}
		PoleTwoActivity.random = new Random(seed);
	}

	@Test
	public void rightLetterPaysPerCellAndTheSamePlayerGoesOn()
	{
		int named = GameEngine.stats[20], right = GameEngine.stats[21];
		// Sector 0 pays 300 a cell: letter 0 fills cells 3 and 5, so 2 x 300 = 600. Step 67 then
		// goes back to 60 with the turn still on the user.
		GameEngine.sector = 0;
		GameData.lastIndex = 0;
		assertEquals(67, step(66));
		assertEquals(600, user.money);
		assertEquals(1, board.revealed[3]);
		assertEquals(1, board.revealed[5]);
		assertEquals(1, board.flags[0]);
		assertEquals(named + 1, GameEngine.stats[20]);
		assertEquals(right + 1, GameEngine.stats[21]);
		assertEquals(60, step(67));
		assertEquals(0, board.cursor);
	}

	@Test
	public void wrongLetterPassesTheTurnPastThePlayersWhoAreOut()
	{
		GameEngine.sector = 3;
		// Index 26 is none of the word's letters, so 66 goes to 70 with no pay. Step 70 then skips
		// seat 1, which is out, and gives the turn to seat 2.
		GameData.lastIndex = 26;
		assertEquals(70, step(66));
		assertEquals(0, user.money);
		GameEngine.players[1].out = true;
		assertEquals(60, step(70));
		assertEquals(2, board.cursor);
	}

	@Test
	public void sectorsLeadToTheirRulesAndMultipliersMultiply()
	{
		// The step each sector leads to from 63, by sector index. Of all sectors, only 8 takes the
		// player's money.
		int[] next = { 65, 65, 65, 65, 65, 65, 65, 65, 70, 70, 100, 64, 110, 120, 65, 65 };
		for (int sector = 0; sector < 16; sector++)
		{
			user.money = 1000;
			GameEngine.sector = sector;
			assertEquals(GameEngine.SECTORS[sector], next[sector], step(63));
			assertEquals(sector == 8 ? 0 : 1000, user.money);
		}
		// Letters 17 and 14 each fill one cell. Sector 14 takes 1000 to 2000, sector 15 takes 2000
		// to 8000, and sector 10 then adds 500 for each of letter 0's two cells.
		GameEngine.sector = 14;
		GameData.lastIndex = 17;
		step(66);
		assertEquals(2000, user.money);
		GameEngine.sector = 15;
		GameData.lastIndex = 14;
		step(66);
		assertEquals(8000, user.money);
		GameEngine.sector = 10;
		GameData.lastIndex = 0;
		step(66);
		assertEquals("Шанс pays 500 a cell", 9000, user.money);
	}

	@Test
	public void plusOpensEveryCellOfTheChosenCellsLetter()
	{
		// Here lastIndex is a cell: cell 3 holds letter 0, so its cells 3 and 5 both open and 6 -
		// 2 = 4 stay hidden.
		GameData.lastIndex = 3;
		assertEquals(67, step(68));
		assertEquals(1, board.revealed[5]);
		assertEquals(1, board.flags[0]);
		assertEquals(4, board.hidden());
	}

	@Test
	public void theLastCellOrThirdRightLetterInARow()
	{
		// A streak of three leads 67 to the boxes at 130 and resets the streak; once no cell is
		// hidden, 67 leads to 90 instead.
		GameEngine.streak = 3;
		assertEquals(130, step(67));
		assertEquals(0, GameEngine.streak);
		GameEngine.openAll();
		assertEquals(90, step(67));
	}

	@Test
	public void rightWordWinsWrongWordPutsOutAndTheLastOneLeftWins()
	{
		int words = GameEngine.stats[22], right = GameEngine.stats[23];
		// A null word gives up the turn and counts nothing, and a wrong word puts the player out.
		// With seats 1 and 2 out, the user wins at 90. Those seats stay out, so the user's later
		// wrong word ends the game at 95.
		GameData.pendingText = null;
		assertEquals("abandoned", 60, step(81));
		assertEquals(words, GameEngine.stats[22]);

		board.cursor = 1;
		GameData.pendingText = "КОРОВА";
		assertEquals(82, step(81));
		assertTrue(GameEngine.players[1].out);
		assertEquals(60, step(82));
		assertEquals(2, board.cursor);
		GameData.pendingText = "КОРОВА";
		step(81);
		assertEquals(90, step(82));
		assertEquals(0, board.cursor);

		GameData.pendingText = "СОБАКА";
		assertEquals(90, step(81));
		assertEquals(0, board.hidden());
		assertEquals(words + 1, GameEngine.stats[22]);
		assertEquals(right + 1, GameEngine.stats[23]);
		assertEquals(91, step(90));
		assertEquals(1, GameEngine.stats[5]);

		GameData.pendingText = "КОРОВА";
		step(81);
		assertEquals("the user is out: GAME OVER", 95, step(82));
	}

	@Test
	public void aBotWinsTheRound()
	{
		board.cursor = 2;
		assertEquals(95, step(90));
	}

	@Test
	public void botsNameTheWordOnlyWhenTheirChoiceAllows()
	{
		GameEngine.Room bot = GameEngine.players[1];
		// With every cell hidden, a bot never names the word. With only cell 4 hidden, it names
		// the word in some of 100 choices but not all.
		for (int i = 0; i < 100; i++)
		{
			assertEquals(0, GameEngine.decide(0, 2, bot));
		}
		for (int letter : new int[] { 17, 14, 1, 0 })
		{
			board.open(letter);
		}
		int words = 0;
		for (int i = 0; i < 100; i++)
		{
			words += GameEngine.decide(0, 2, bot);
		}
		assertTrue(words > 0 && words < 100);
		assertEquals("one cell hidden: the right word", "СОБАКА", GameEngine.botWord());
	}

	@Test
	public void aBotGuessesAWordOfTheThemeThatFitsTheOpenCells()
	{
		board.open(0);
		for (int i = 0; i < 20; i++)
		{
			String guess = GameEngine.botWord();
			assertEquals(6, guess.length());
			assertEquals('А', guess.charAt(3));
			assertEquals('А', guess.charAt(5));
		}
	}

	@Test
	public void botsTakeTheSectorsDecisionsThemselvesAndCountNothing()
	{
		board.cursor = 1;
		GameEngine.Room bot = GameEngine.players[1];
		// From seat 1, step 100 calls a viewer of tier 2, who names an unflagged letter at 101. At
		// 112, 120 and 130 the bot itself picks among 2, 5 and 2 options, and it counts none of
		// the user's stats.
		assertEquals(101, step(100));
		assertEquals(2, GameEngine.viewer.tier);
		assertEquals(66, step(101));
		assertEquals(0, board.flags[GameData.lastIndex]);
		assertNotNull(GameEngine.viewer.bubble);
		GameEngine.offer = 500;
		int[] steps = { 112, 120, 130 };
		int[] options = { 2, 5, 2 };
		for (int i = 0; i < steps.length; i++)
		{
			assertEquals(steps[i] + 1, step(steps[i]));
			assertTrue(GameData.lastIndex >= 0 && GameData.lastIndex < options[i]);
			assertNotNull(bot.bubble);
		}
		for (int stat : new int[] { 24, 26, 27, 28, 30 })
		{
			assertEquals(0, GameEngine.stats[stat]);
		}
	}

	@Test
	public void theViewerNamesALetterOfTheWordWhenNoOtherIsLeft()
	{
		GameEngine.viewer = GameEngine.bot(ScriptDatabase.findTable("names"), 5);
		// With every letter outside the word flagged, only the word's letters are left, so the
		// viewer names one of them for every seed.
		for (int i = 0; i < board.letters.length; i++)
		{
			board.flags[i] = GameEngine.inWord(i) ? 0 : 1;
		}
		for (int seed = 0; seed < 10; seed++)
		{
			PoleTwoActivity.random = new Random(seed);
			assertEquals(66, step(101));
			assertTrue(GameEngine.inWord(GameData.lastIndex));
		}
	}

	@Test
	public void bargainTakenAsMoneyOrToThePrize()
	{
		int money = GameEngine.stats[29];
		// Choice 1 takes the 700. Choice 0 refuses and asks again through 111 with a higher offer.
		// Once offers reaches 3, a refusal sends the prize home instead.
		GameEngine.offer = 700;
		GameEngine.offers = 1;
		GameData.lastIndex = 1;
		assertEquals(70, step(113));
		assertEquals(700, user.money);
		assertEquals(money + 1, GameEngine.stats[29]);

		GameData.lastIndex = 0;
		assertEquals("another offer", 111, step(113));
		assertEquals(112, step(111));
		assertTrue(GameEngine.offer > 700);
		GameEngine.offers = 3;
		assertEquals(70, step(113));
		int prize = GameEngine.owned("home")[0];
		assertEquals(9, Avatar.items[prize].shapes[0][2]);
		assertTrue(Avatar.items[prize].counts[0] > 0);
	}

	@Test
	public void theRightKeyOpensACarForTheGarage()
	{
		// A key pays only when the first nextInt(5) equals the chosen key: a draw of 3 against key
		// 2 leaves the garage empty, and a draw of 2 brings a car.
		GameData.lastIndex = 2;
		seed(5, 3);
		assertEquals(70, step(121));
		assertEquals(0, GameEngine.owned("garage")[0]);
		seed(5, 2);
		int cars = GameEngine.stats[31];
		step(121);
		assertEquals(10, Avatar.items[GameEngine.owned("garage")[0]].shapes[0][2]);
		assertEquals(cars + 1, GameEngine.stats[31]);
	}

	@Test
	public void aBoxIsFoundOrEmpty()
	{
		// The same holds for box 1: a draw of 0 finds nothing and goes to 60, and a draw of 1 pays
		// at least 100.
		GameData.lastIndex = 1;
		seed(2, 0);
		assertEquals(60, step(131));
		assertEquals(0, user.money);
		seed(2, 1);
		step(131);
		assertTrue(user.money >= 100);
		assertEquals(1, GameEngine.stats[25]);
	}

	@Test
	public void shopSumsWhatIsCheckedAndTheBoughtGoHome()
	{
		// Done stays off until a cell is checked, and the shown sum is 5000 minus that cell's
		// price. Done sets lastIndex 1, and step 92 then moves the item home.
		GameData.budget = 5000;
		FormView shop = GameScreens.showShop();
		assertNotNull(shop);
		GameScreens.showResult(shop);
		FormView.ImageButton cell = (FormView.ImageButton) shop.children[0];
		FormView.ImageButton done = (FormView.ImageButton) shop.children[shop.childCount - 2];
		assertTrue(!done.enabled);
		cell.pressed = true;
		cell.selectListener.onClick(cell);
		int price = Avatar.items[cell.tag].weight;
		assertEquals("Сумма : " + (5000 - price) + " руб.", ((FormView.TextBlock) shop.children[shop.childCount - 1]).getText(0));
		assertTrue(done.enabled);
		done.listener.onClick(done);
		assertEquals(1, GameData.lastIndex);
		assertEquals(50, step(92));
		assertEquals(cell.tag, GameEngine.owned("home")[0]);
	}

	@Test
	public void shopPicksByItselfWhenTheMoneyFitsNothingOrEverything()
	{
		// When the money fits nothing or fits everything, showShop shows nothing and puts its own
		// pick in scores[0]; with 5000000 that pick is the dearest item.
		GameData.budget = 0;
		assertNull(GameScreens.showShop());
		assertEquals(88, GameData.scores[0]);
		GameData.budget = 5000000;
		assertNull(GameScreens.showShop());
		for (int i = 1; i < Avatar.itemCount; i++)
		{
			assertTrue(Avatar.items[i].weight <= Avatar.items[GameData.scores[0]].weight);
		}
	}

	@Test
	public void superGameRightWordWinsTheLevelPrizeWrongEndsTheGame()
	{
		// A total of 30000 lies in the 25000 to 49999 band, so the right word gives item 76. The
		// tasks are cleared and the word is set again so that the wrong word starts from a fresh
		// board.
		GameEngine.round = 4;
		GameEngine.total = 30000;
		GameData.pendingText = "СОБАКА";
		assertEquals(145, step(144));
		assertEquals(1, GameEngine.stats[8]);
		assertEquals(76, GameEngine.owned("garage")[0]);
		PoleTwoActivity.clearAllTasks();
		board.setWord("СОБАКА");
		GameData.pendingText = "КОШКАА";
		assertEquals(95, step(144));
	}

	@Test
	public void levelPrizesByTheTotal()
	{
		// The bands start at 0, 10000, 25000, 50000 and 100000, and the totals sit on both sides
		// of each edge.
		int[] totals = { 0, 9999, 10000, 24999, 25000, 49999, 50000, 99999, 100000 };
		int[] items = { 102, 102, 103, 103, 76, 76, 77, 77, 78 };
		for (int i = 0; i < totals.length; i++)
		{
			assertSame(Avatar.items[items[i]], GameData.getLevel(totals[i]));
		}
	}
}
