/*
 * Checks the main menu and its pages on one shared MIDlet: the highlight clamps at both ends, text
 * pages scroll only within their lines, the sound item turns both AudioSettings flags and the
 * theme off and on, and holding GAME_A slows the frames.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 7, 8 and 11 in the menu, and the rules of the pages. */
public class MenuTest
{
	/**
	 * Every test ends in the menu with no page shown, so the next one can select from there.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	/** Moves the highlight to the top, then down to item. */
	static void select(int item) throws Exception
	{
		// Climbing to item 0 first makes select work from any highlight.
		while (Host.getInt("menuIndex") > 0)
		{
			Host.press(Host.UP);
		}
		Host.press(Host.DOWN, item);
	}

	@Test
	public void upAndDownClampAtBothEnds() throws Exception
	{
		select(0);
		Host.press(Host.UP);
		assertEquals(0, Host.getInt("menuIndex"));
		// Six DOWN presses from item 0 stop at 5, the last item.
		Host.press(Host.DOWN, 6);
		assertEquals(5, Host.getInt("menuIndex"));
		Host.press(Host.UP);
		assertEquals(4, Host.getInt("menuIndex"));
	}

	/** Opens the page of item with FIRE and waits until it is shown. */
	static void open(int item) throws Exception
	{
		select(item);
		Host.press(Host.FIRE);
		Host.settle();
		assertTrue(Host.getBoolean("showingPage"));
	}

	static void close() throws Exception
	{
		Host.press(Host.FIRE);
		Host.settle();
		assertFalse(Host.getBoolean("showingPage"));
	}

	@Test
	public void pagesScrollWithinTheirLinesAndClose() throws Exception
	{
		open(4);
		Host.press(Host.UP);
		assertEquals("stops at the top", 0, Host.getInt("textScroll"));
		Host.press(Host.DOWN);
		assertEquals(1, Host.getInt("textScroll"));
		// The largest scroll that keeps the last line at the bottom; for example, 20 lines with 8
		// visible give 12.
		int last = Host.getInt("textLineCount") - Host.getInt("visibleLines");
		assertTrue(last > 1);
		// Starting from 1, these presses would reach last + 1 if the scroll did not clamp.
		Host.press(Host.DOWN, last);
		assertEquals("the last line stays at the bottom", last, Host.getInt("textScroll"));
		close();
	}

	@Test
	public void aPageThatFitsDoesNotScroll() throws Exception
	{
		open(3);
		close();
		open(2);
		Host.press(Host.DOWN);
		assertEquals(0, Host.getInt("textScroll"));
		// Eleven lines fit on the page, so DOWN leaves the scroll at 0.
		assertEquals(11, Host.getInt("textLineCount"));
		close();
	}

	@Test
	public void soundsOffSilencesEffectsAndTheTheme() throws Exception
	{
		select(1);
		Object sound = Host.get("sound");
		Player theme = (Player) Host.field(SoundManager.class, "themePlayer").get(sound);
		// FIRE on item 1 turns both flags off and stops the theme; a second FIRE turns both flags
		// back on.
		Host.press(Host.FIRE);
		assertFalse(Host.getBoolean("soundOn"));
		assertFalse(((AudioSettings) sound).soundEnabled);
		assertFalse(((AudioSettings) sound).musicEnabled);
		assertTrue(theme.getState() != Player.STARTED);
		Host.press(Host.FIRE);
		assertTrue(Host.getBoolean("soundOn"));
		assertTrue(((AudioSettings) sound).soundEnabled && ((AudioSettings) sound).musicEnabled);
	}

	@Test
	public void holdingGameARunsOneFrameASecond() throws Exception
	{
		// The key is held through the display rather than press(), which would release it after a
		// single frame.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Host.GAME_A);
		// The first two frames are skipped, since one may have begun before the key took effect.
		Host.frames(2);
		long first = Host.getLong("frameTime");
		Host.frames(1);
		long second = Host.getLong("frameTime");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Host.GAME_A);
		assertTrue(second - first >= 900);
		Host.frames(2);
		first = Host.getLong("frameTime");
		Host.frames(1);
		// After the release, frames come well under a second apart again.
		assertTrue(Host.getLong("frameTime") - first < 500);
	}
}
