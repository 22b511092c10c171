import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 9: Quit saves the scores in the record store and ends the MIDlet; the next start shows them. */
public class QuitTest
{
	@Test
	public void quitSavesTheScoresForTheNextStart() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Host.launch("file");
		Host.menu();
		String[] scores = (String[]) Host.get("highScores");
		scores[0] = "ZZZ";
		scores[1] = "12345";
		Host.press(Host.DOWN, 5);
		Host.press(Host.FIRE);
		Host.ended();
		assertTrue(Host.field(MIDlet.class, "destroyed").getBoolean(Host.get("midlet")));
		scores[0] = "MAR";
		scores[1] = "10000";
		Host.launch("file");
		assertEquals("ZZZ", scores[0]);
		assertEquals("12345", scores[1]);
	}
}
