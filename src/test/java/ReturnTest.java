import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5: '*' or the left soft key returns to the menu, and Continue resumes the clock where it
 * stood; a new game after it starts the clock from zero.
 */
public class ReturnTest
{
	@Test
	public void menuAndContinueKeepTheClock() throws Exception
	{
		Host.start();
		Host.newGame();
		Host.waitFor(3000, () -> Host.clock() >= 1);
		Host.press(Host.STAR);
		Host.settle();
		assertTrue(Host.getBoolean("inMenu"));
		assertTrue("offers Continue", Host.getBoolean("gameInProgress"));
		long stood = Host.getLong("elapsedSeconds");
		assertTrue(stood >= 1);
		Thread.sleep(1500);
		Host.press(Host.FIRE);
		Host.settle();
		assertFalse(Host.getBoolean("inMenu"));
		assertFalse(Host.getBoolean("choosingCharacter"));
		assertTrue(Host.clock() >= stood && Host.clock() <= stood + 1);
		Host.press(Host.SOFT_LEFT);
		Host.settle();
		assertTrue(Host.getBoolean("inMenu"));
		Host.press(Host.FIRE);
		Host.settle();
		Host.paused(() -> Host.board(-1, 0, 0, GameOverTest.FULL_COLUMN));
		Host.waitFor(2000, () -> Host.getBoolean("gameOver"));
		Host.press(Host.FIRE);
		Host.settle();
		Host.newGame();
		assertEquals("a new game's clock", 0, Host.getLong("elapsedSeconds"));
	}
}
