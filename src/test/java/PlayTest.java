/*
 * Plays one shared game through Host. Each test lays out its own board while paused, throws or
 * waits, and reads the cells, score, combo, level and stage. Tests that change rowsAdded set it
 * back to 0, so the level count does not carry into the next test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4, play on the board, and the clearing rules it rests on. */
public class PlayTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Host.newGame();
	}

	@Test
	public void moveLiftThrowAndClear() throws Exception
	{
		// Row 1 holds 3, 3, empty, 3, empty, 5, and column 5 has 3s in rows 2 and 3.
		Host.layOut(-1, 0, 0, "000000", "330305", "000003", "000003");
		// Six RIGHT presses from column 0 stop at column 5.
		Host.press(Host.RIGHT, 6);
		assertEquals(5, Host.getInt("playerCol"));
		// FIRE lifts the two 3s below the 5, which stays in row 1.
		Host.press(Host.FIRE);
		Host.waitFor(2000, () -> Host.getInt("heldCount") == 2);
		assertEquals(3, Host.getInt("heldValue"));
		assertEquals(0, Host.cell(2, 5) + Host.cell(3, 5));
		assertEquals(5, Host.cell(1, 5));
		// Column 2 is empty in row 1, so the two thrown 3s fill rows 1 and 2 there and join the 3s
		// at (1,0), (1,1) and (1,3), five in all.
		Host.press(Host.LEFT, 3);
		assertEquals(2, Host.getInt("playerCol"));
		int score = Host.getInt("score");
		Host.throwUp();
		assertEquals(-1, Host.getInt("heldValue"));
		// Value-3 figures are worth 80 each: 5 × 80 = 400.
		assertEquals("five value-3 figures", 80 * 5, Host.getInt("score") - score);
		assertEquals(5, Host.getInt("combo"));
		Host.waitFor(2000, () -> Host.cell(1, 0) + Host.cell(1, 1) + Host.cell(1, 2) + Host.cell(2, 2) == 0);
		assertEquals(5, Host.cell(1, 5));
	}

	@Test
	public void rowsComeOnDownAndOnTheTimerAndTwelveMakeALevel() throws Exception
	{
		Host.paused(() -> {
			// The old row 0 holds 1 to 6 so it can be found again after it moves down.
			Host.board(-1, 0, 0, "123456");
			Host.set("rowsAdded", 11);
			Host.set("lastRowTime", System.currentTimeMillis());
		});
		// The host can still be painting the last frame when DOWN is handled, and that paint sets
		// rowInterval again, so DOWN goes again while no row has begun to come.
		for (int i = 0; i < 3 && !Host.getBoolean("scrolling") && Host.getInt("rowsAdded") == 11; i++)
		{
			Host.press(Host.DOWN);
			Host.frames(2);
		}
		// With 11 rows already added, the twelfth makes level 2.
		Host.waitFor(2000, () -> Host.getInt("rowsAdded") == 12);
		Host.frames(1);
		assertEquals(2, Host.getInt("level"));
		// The new row pushed the old row 0 down to row 1.
		assertEquals(1, Host.cell(1, 0));
		assertEquals(6, Host.cell(1, 5));
		assertTrue(Host.cell(0, 0) > 0);
		// Setting lastRowTime 20 seconds back makes the timer bring the next row, pushing the old
		// row to row 2.
		Host.set("lastRowTime", System.currentTimeMillis() - 20000);
		Host.waitFor(2000, () -> Host.getInt("rowsAdded") == 13);
		assertEquals(1, Host.cell(2, 0));
		Host.set("rowsAdded", 0);
	}

	@Test
	public void bonus7StopsTheClockForSixSeconds() throws Exception
	{
		// A 7 thrown onto the 7 in row 1 stops the clock; the clock is checked over 1.1 s and the
		// freeze must last at least 5.5 s.
		Host.layOut(7, 1, 0, "000000", "700000");
		Host.throwUp();
		Host.waitFor(2000, () -> Host.getBoolean("frozen"));
		long start = System.currentTimeMillis();
		long clock = Host.clock();
		Thread.sleep(1100);
		assertEquals(clock, Host.clock());
		Host.waitFor(8000, () -> !Host.getBoolean("frozen"));
		assertTrue(System.currentTimeMillis() - start >= 5500);
		assertEquals(0, Host.cell(1, 0) + Host.cell(2, 0));
	}

	@Test
	public void bonus8ClearsTheMostCommonFigure() throws Exception
	{
		// The board holds four 3s and two 2s; the 3s clear and the 2s stay.
		Host.layOut(8, 1, 0, "000000", "822330", "000330");
		Host.throwUp();
		Host.waitFor(2000, () -> Host.cell(1, 3) + Host.cell(1, 4) + Host.cell(2, 3) + Host.cell(2, 4) == 0);
		Host.frames(2);
		assertEquals(2, Host.cell(1, 1));
		assertEquals(2, Host.cell(1, 2));
		assertEquals(0, Host.cell(1, 0) + Host.cell(2, 0));
	}

	@Test
	public void bonus9ClearsRow1For1800() throws Exception
	{
		Host.layOut(9, 1, 0, "000000", "912345", "000000", "000000");
		int score = Host.getInt("score");
		Host.throwUp();
		Host.waitFor(2000, () -> Host.cell(1, 1) + Host.cell(1, 3) + Host.cell(1, 5) == 0);
		// The gain is exactly 3600, 1800 for each of the two 9s, so the other figures in row 1 add
		// nothing.
		assertEquals("each of the pair", 2 * 1800, Host.getInt("score") - score);
	}

	@Test
	public void stageClearsAtLevel11AndEveryElevenAfter() throws Exception
	{
		// The board is empty and nothing is held.
		Host.layOut(-1, 0, 0);
		for (int level = 11; level <= 33; level += 11)
		{
			// At 12 rows a level, level 11 begins at 120 rows.
			Host.set("rowsAdded", (level - 1) * 12);
			Host.waitFor(6000, () -> Host.getBoolean("stageClear"));
			Host.waitFor(8000, () -> !Host.getBoolean("stageClear"));
			// The stage flips at each clear: 11 / 11 % 2 = 1, 22 gives 0, 33 gives 1.
			assertEquals("after level " + level, level / 11 % 2, Host.getInt("stage"));
			// After the clear, row 3 is filled again as on a new board.
			assertTrue(Host.cell(3, 0) > 0);
		}
		Host.set("rowsAdded", 0);
	}

	/** Throws held figures of one value onto the board and returns the score it makes. */
	static int score(int held, int count, String... rows) throws Exception
	{
		Host.layOut(held, count, 0, rows);
		int score = Host.getInt("score");
		Host.throwUp();
		return Host.getInt("score") - score;
	}

	@Test
	public void aGroupClearsWithAtLeastItsValueAndTwoAndComboKeepsTheLargest() throws Exception
	{
		// Combo is reset to 0 so the test can see it keep the largest group.
		Host.set("combo", 0);
		assertEquals("one hat", 0, score(1, 1, "000000"));
		assertEquals("two hats", 15 * 2, score(1, 1, "000000", "100000"));
		// Two laid 4s plus the thrown 4 make three, short of value 4, so the thrown one stays at
		// (2,0).
		assertEquals("three mummies", 0, score(4, 1, "000000", "440000"));
		assertEquals(4, Host.cell(2, 0));
		// Here the thrown 4 lands at (2,0) and touches (1,0) and (2,1), making four; 4 × 120 =
		// 480.
		assertEquals("four mummies", 120 * 4, score(4, 1, "000000", "440000", "040000"));
		assertEquals(4, Host.getInt("combo"));
		// A later group of 2 leaves the combo at 4.
		assertEquals(15 * 2, score(1, 1, "000000", "100000"));
		assertEquals(4, Host.getInt("combo"));
	}

	@Test
	public void theGroupJoinsNeitherRow0NorBlastingFigures() throws Exception
	{
		// With (0,0) left out, the thrown 3 and (1,0) make only two, short of value 3.
		assertEquals("row 0", 0, score(3, 1, "300000", "300000"));
		int score = Host.getInt("score");
		Host.paused(() -> {
			Host.board(3, 1, 0, "000000", "330000");
			((byte[]) Host.get("cellState"))[7] = 2;
			// The throw is started in flight directly instead of pressing UP.
			Host.set("throwCol", 0);
			Host.set("throwRow", 2);
			Host.set("throwY", 40);
		});
		Host.waitFor(2000, () -> Host.getInt("throwCol") == -1);
		assertEquals("blasting", score, Host.getInt("score"));
		// Without (1,1) the group is short, so the thrown 3 stays at (2,0) and scores nothing.
		assertEquals(3, Host.cell(2, 0));
	}
}
