/*
 * Picks New Game from the menu and, on character select, checks that RIGHT stops at 1 and LEFT
 * stops at 0. It then chooses character 1 and checks the fresh board: rows 0 to 3 hold figures 1
 * to 6, rows 4 to 10 are empty, the score is 0 and the clock counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: New Game, character select, and a fresh board with the clock running. */
public class NewGameTest
{
	@Test
	public void characterSelectOpensAFreshBoard() throws Exception
	{
		Host.start();
		Host.press(Host.FIRE);
		Host.settle();
		assertTrue(Host.getBoolean("choosingCharacter"));
		assertFalse(Host.getBoolean("inMenu"));
		// Two presses each way show the choice clamps instead of wrapping.
		Host.press(Host.RIGHT, 2);
		assertEquals(1, Host.getInt("selectedCharacter"));
		Host.press(Host.LEFT, 2);
		assertEquals(0, Host.getInt("selectedCharacter"));
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.waitFor(2000, () -> Host.getBoolean("gameInProgress"));
		for (int row = 0; row < 11; row++)
		{
			for (int col = 0; col < 6; col++)
			{
				int figure = Host.cell(row, col);
				assertTrue(row < 4 ? figure >= 1 && figure <= 6 : figure == 0);
			}
		}
		assertEquals(0, Host.getInt("score"));
		// The clock is read from frameTime, timerStart and elapsedSeconds, so reaching 1 shows it
		// runs.
		Host.waitFor(2000, () -> Host.get("playerImage") != null && Host.clock() >= 1);
		assertEquals(1, Host.getInt("selectedCharacter"));
		assertFalse(Host.getBoolean("choosingCharacter"));
	}
}
