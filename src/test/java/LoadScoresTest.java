/*
 * Under a fresh user.home, a first launch and destroy write the default table. A hand-made record
 * is then added after it, and the second launch must load that record.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Loading the scores stops at the first field without a comma and keeps the defaults for the rest. */
public class LoadScoresTest
{
	@Test
	public void loadingStopsAtTheFirstFieldWithoutAComma() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Host.launch("file");
		MIDlet midlet = (MIDlet) Host.get("midlet");
		// The destroy saves the scores first, so the record added below is the newest.
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		Host.ended();
		RecordStore store = RecordStore.openRecordStore("Javart", false);
		// BBB has no comma after it, so loading takes only AAA and 20000. Entry 2 keeps the
		// default CEL and entry 19 keeps 1000.
		byte[] record = "AAA,20000,BBB".getBytes();
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		Host.launch("file");
		String[] scores = (String[]) Host.get("highScores");
		assertEquals("AAA", scores[0]);
		assertEquals("20000", scores[1]);
		assertEquals("CEL", scores[2]);
		assertEquals("1000", scores[19]);
	}
}
