/*
 * Launches with the in-memory store and follows the intro: step 1 at once, then step 2 with the
 * splash dropped and the text loaded. It checks that a frame reached the shown buffer, then waits
 * for the menu and checks that the theme has started and the background scrolls.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: the intro's splash and picture, then the menu over its scrolling background, with the theme. */
public class StartTest
{
	@Test
	public void introThenMenuWithTheTheme() throws Exception
	{
		Host.launch("memory");
		// Step 1 is checked at once, before the intro can move on.
		assertEquals(1, Host.getInt("introStep"));
		Host.waitFor(8000, () -> Host.getInt("introStep") == 2 && Host.get("introText") != null);
		assertNull("the splash is dropped", Host.get("introSplash"));
		Image shown = (Image) Host.field(GameCanvas.class, "offscreenBuffer").get(Host.canvas);
		int[] pixel = new int[1];
		shown.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// ORing in the alpha bits leaves 0xff000000 only when the red, green and blue bits are all
		// zero, so the top-left pixel must be black.
		assertEquals("the frames reach the shown buffer", 0xff000000, pixel[0] | 0xff000000);
		Host.menu();
		assertTrue(Host.getBoolean("inMenu"));
		Player theme = (Player) Host.field(SoundManager.class, "themePlayer").get(Host.get("sound"));
		assertEquals(Player.STARTED, theme.getState());
		int scroll = Host.getInt("menuScroll");
		Host.frames(2);
		// The menu background must scroll within two frames.
		assertTrue(scroll != Host.getInt("menuScroll"));
	}
}
