/*
 * Drives the game through Host to check the two ways a game ends: nothing held with column 0
 * filled, and a throw up a full column. Each test starts a new game from the menu, lays the board
 * out while paused, then follows name entry and the high-score table through the canvas's fields.
 * Both tests share one MIDlet and end back in the menu, so either can run first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6, game over and name entry, and the rules of the high-score table. */
public class GameOverTest
{
	/** Column 0 filled from row 1 to the bottom, no two equal figures touching. */
	static final String[] FULL_COLUMN = { "000000", "100000", "200000", "100000", "200000", "100000",
			"200000", "100000", "200000", "100000", "200000" };

	/**
	 * Runs once for the class, so both tests share one MIDlet and one high-score table.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	/** Checks that the selected letter stays in A..Z and in the window of eleven shown letters. */
	static void letterInWindow() throws Exception
	{
		int letter = Host.getInt("selectedLetter");
		int first = Host.getInt("firstLetter");
		assertTrue(letter >= 'A' && letter <= 'Z' && letter >= first && letter <= first + 10);
	}

	@Test
	public void aFullColumnEndsTheGameAndATyingScoreGoesAboveTheOldEntry() throws Exception
	{
		Host.newGame();
		Host.paused(() -> {
			// FULL_COLUMN gives an empty hand, the player in column 0, row 0 empty and rows 1 to
			// 10 of column 0 alternating 1 and 2.
			Host.board(-1, 0, 0, FULL_COLUMN);
			Host.set("score", 9000);
		});
		// The score is set in the same pause as the board, so it is in place when the game ends.
		Host.waitFor(2000, () -> Host.getBoolean("enteringName"));
		// A score of 9000 ties CEL's 9000 and goes above it, at place 1, just below MAR's 10000.
		assertEquals(1, Host.getInt("rankIndex"));
		// Six LEFT presses end on 'A', with the window checked after each press.
		for (int i = 0; i < 6; i++)
		{
			Host.press(Host.LEFT);
			letterInWindow();
		}
		assertEquals('A', Host.getInt("selectedLetter"));
		Host.press(Host.FIRE);
		// Twenty-six RIGHT presses, one more than the 25 steps from A to Z, must still end on 'Z'.
		for (int i = 0; i < 26; i++)
		{
			Host.press(Host.RIGHT);
			letterInWindow();
		}
		assertEquals('Z', Host.getInt("selectedLetter"));
		// The two FIREs take 'Z' for the second and third letters, giving "AZZ".
		Host.press(Host.FIRE, 2);
		assertFalse(Host.getBoolean("enteringName"));
		// highScores holds name and score pairs, so entries 0 to 19 hold ten places.
		String[] scores = (String[]) Host.get("highScores");
		assertArrayEquals(new String[] { "MAR", "10000", "AZZ", "9000", "CEL", "9000", "LO&", "8000" },
				java.util.Arrays.copyOf(scores, 8));
		// Entry 19 is the tenth score, so 2000 here shows the old tenth fell out of the table.
		assertEquals("the tenth drops off", "2000", scores[19]);
		Host.frames(2);
		assertEquals("GAME OVER", 2, Host.getInt("animation"));
		Host.press(Host.FIRE);
		Host.settle();
		assertTrue(Host.getBoolean("inMenu"));
		assertFalse("offers a new game", Host.getBoolean("gameInProgress"));
	}

	@Test
	public void aThrowIntoAFullColumnEndsTheGameAndALowScoreAsksNoName() throws Exception
	{
		Host.newGame();
		Host.paused(() -> {
			// The hand holds one figure of value 1, and column 0 is full, so a throw up it has
			// nowhere to land.
			Host.board(1, 1, 0, FULL_COLUMN);
			byte[] states = (byte[]) Host.get("cellState");
			// Index 54 is row 9 and index 60 is row 10 of column 0 (row * 6 + col), both put in
			// state 2.
			states[54] = 2;
			states[60] = 2;
			// UP is pressed while paused, so the throw is handled once the frames resume. It is
			// released only after the game is over.
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Host.UP);
		});
		Host.waitFor(1000, () -> Host.getBoolean("gameOver"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Host.UP);
		assertEquals(-1, Host.getInt("throwRow"));
		Host.frames(2);
		assertFalse(Host.getBoolean("enteringName"));
		// A new game's score of 0 ranks nowhere, so no name is asked.
		assertEquals(-1, Host.getInt("rankIndex"));
		Host.press(Host.FIRE);
		Host.settle();
		assertTrue(Host.getBoolean("inMenu"));
	}
}
