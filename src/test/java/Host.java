import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it as the host does:
 * keys through the display, pause, resume and destroy through the MIDlet. State is read, and a
 * board laid out, through PuzzleCanvas's and SoundManager's own fields.
 */
final class Host
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, STAR = 42,
			GAME_A = 49;

	/** The MIDlet's game screen, kept from the start so that it can be read after Quit too. */
	static Object canvas;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	interface Change
	{
		void apply() throws Exception;
	}

	/** Starts the MIDlet and waits until the intro is over and the menu is drawn. */
	static void start() throws Exception
	{
		launch("memory");
		menu();
	}

	/** Waits until the intro is over and the menu is drawn. */
	static void menu() throws Exception
	{
		waitFor(20000, () -> getInt("introStep") >= 3 && get("menuBgImage") != null);
	}

	/** Starts the MIDlet; rms "file" keeps the record store under user.home from one start to the next. */
	static void launch(String rms) throws Exception
	{
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "SexyWitch" });
		canvas = field(SexyWitch.class, "canvas").get(MIDletBridge.getCurrentMIDlet());
	}

	/** Waits until the game thread has ended and the host has let the MIDlet go. */
	static void ended() throws Exception
	{
		((Thread) get("gameThread")).join(5000);
	}

	static void waitFor(long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Holds a key until a frame has handled it, releases it, and waits for the next frame. The host
	 * records the key state at once but hands the key event to the canvas later, on its event
	 * thread; a call put after it on that thread shows that it has arrived.
	 */
	static void press(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		boolean[] delivered = { false };
		Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).callSerially(() -> delivered[0] = true);
		waitFor(2000, () -> delivered[0]);
		waitFor(2000, () -> !getBoolean("keyPending"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		if (getBoolean("running"))
		{
			frames(1);
		}
	}

	static void press(int code, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			press(code);
		}
	}

	/** Waits until no transition runs, when keys count again. */
	static void settle() throws Exception
	{
		waitFor(5000, () -> !getBoolean("closing") && !getBoolean("opening"));
		frames(1);
	}

	/** From the menu's first item: New Game, then the character shown first, to a fresh board. */
	static void newGame() throws Exception
	{
		press(FIRE);
		settle();
		press(FIRE);
		settle();
	}

	/** Waits until the game thread has begun at least n more frames. */
	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			long time = getLong("frameTime");
			waitFor(5000, () -> getLong("frameTime") != time);
		}
	}

	/** Pauses the MIDlet through the host, lays out state while no frame runs, and resumes it. */
	static void paused(Change change) throws Exception
	{
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(200);
		change.apply();
		MIDletBridge.getMIDletAccess().startApp();
	}

	/**
	 * Lays out the board: rows are strings of six figures from row 0 down, the rest of the board
	 * is empty and still, the hand holds count figures of value held (-1 for none), the player
	 * stands in column col, and no row comes on the timer. Call it while paused.
	 */
	static void board(int held, int count, int col, String... rows) throws Exception
	{
		String[] arrays = { "cellValue", "cellState", "cellTimer", "cellFallback" };
		for (int i = 0; i < arrays.length; i++)
		{
			Arrays.fill((byte[]) get(arrays[i]), (byte) 0);
		}
		Arrays.fill((short[]) get("cellOffset"), (short) 0);
		byte[] cells = (byte[]) get("cellValue");
		for (int row = 0; row < rows.length; row++)
		{
			for (int c = 0; c < 6; c++)
			{
				cells[row * 6 + c] = (byte) (rows[row].charAt(c) - '0');
			}
		}
		set("heldValue", held);
		set("heldCount", count);
		set("playerCol", col);
		set("scrolling", false);
		set("scrollOffset", 0);
		set("lastRowTime", Long.MAX_VALUE / 2);
	}

	static void layOut(int held, int count, int col, String... rows) throws Exception
	{
		paused(() -> board(held, count, col, rows));
	}

	/** Throws the hand up the player's column and waits until it has landed. */
	static void throwUp() throws Exception
	{
		press(UP);
		waitFor(2000, () -> getInt("throwCol") == -1);
		frames(1);
	}

	static byte cell(int row, int col) throws Exception
	{
		return ((byte[]) get("cellValue"))[row * 6 + col];
	}

	static Field field(Class type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String name) throws Exception
	{
		return field(PuzzleCanvas.class, name).get(canvas);
	}

	static int getInt(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static boolean getBoolean(String name) throws Exception
	{
		return ((Boolean) get(name)).booleanValue();
	}

	static long getLong(String name) throws Exception
	{
		return ((Long) get(name)).longValue();
	}

	static void set(String name, Object value) throws Exception
	{
		field(PuzzleCanvas.class, name).set(canvas, value);
	}

	/** The seconds the game clock shows. */
	static long clock() throws Exception
	{
		return (getLong("frameTime") - getLong("timerStart")) / 1000L + getLong("elapsedSeconds");
	}
}
