/*
 * Starts the MIDlet with the in-memory store and checks that pausing stops frameTime and resuming
 * moves it again. It then changes the first name, destroys the MIDlet, and reads the newest record
 * of the "Javart" store to see that the changed table was written.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the host's pause stops the frames, resume goes on, destroy saves the scores. */
public class HostTest
{
	@Test
	public void pauseResumeAndDestroy() throws Exception
	{
		Host.start();
		MIDletBridge.getMIDletAccess().pauseApp();
		// The wait lets a frame that was already running finish before the time is read.
		Thread.sleep(100);
		Object time = Host.get("frameTime");
		Thread.sleep(300);
		assertEquals(time, Host.get("frameTime"));
		MIDletBridge.getMIDletAccess().startApp();
		Host.frames(2);
		((String[]) Host.get("highScores"))[0] = "ZZZ";
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Host.ended();
		assertFalse(((Thread) Host.get("gameThread")).isAlive());
		RecordStore store = RecordStore.openRecordStore("Javart", false);
		// Record IDs are handed out in order, so the next ID minus one is the record added last.
		String saved = new String(store.getRecord(store.getNextRecordID() - 1));
		assertTrue(saved, saved.startsWith("ZZZ,10000,CEL,9000,"));
	}
}
