/*
 * Plays the game's audio through the MMAPI: a MIDI theme loaded from a resource, plus short
 * tone-device sequences triggered by game events, all gated by flags kept in AudioSettings. The
 * constructor loads the theme, then builds the tone players from the byte arrays the static
 * initializer fills, so those arrays exist before any player uses them. A load failure sets
 * musicFailed or toneFailed, which makes the matching play methods return at once. Each play
 * method also checks the enabled and paused flags and ignores playback exceptions.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends AudioSettings
{
	private Player themePlayer;
	private Player shortMelodyPlayer;
	private Player shortMelodyAltPlayer;
	private Player fanfarePlayer;
	private Player longMelodyPlayer;
	private Player hitPlayer;
	private Player deathPlayer;
	private Player gameOverPlayer;
	private boolean paused;
	public boolean musicFailed;
	public boolean toneFailed;
	public static byte noteMiddleC;
	public static byte noteLowC;
	public static byte noteBase;
	public static byte noteMajorThird;
	public static byte noteFourth;
	public static byte noteFifth;
	public static byte noteOctave;
	public static byte noteOctaveThird;
	public static byte noteOctaveFourth;
	public static byte noteOctaveFifth;
	public static byte noteOctaveSixth;
	public static byte noteDoubleOctave;
	public static byte noteMiddle;
	public static byte eighthNote;
	public static byte sixteenthNote;
	private static byte[] shortMelody;
	private static byte[] shortMelodyAlt;
	private static byte[] longMelody;
	private static byte[] fanfareMelody;
	private static byte[] hitSequence;
	private static byte[] deathSequence;
	private static byte[] gameOverSequence;

	public SoundManager(String music)
	{
		paused = false;
		musicFailed = false;
		toneFailed = false;
		try
		{
			// The theme path is the music prefix plus theme.mid, so a prefix of "/snd/" loads
			// "/snd/theme.mid"; a missing resource makes createPlayer throw and lands in the
			// catch.
			themePlayer = Manager.createPlayer(
							getClass().getResourceAsStream(music + "theme.mid"),
							"audio/midi");
			themePlayer.realize();
			// A loop count of 1 plays the theme once per start call.
			themePlayer.setLoopCount(1);
		}
		catch (Exception e)
		{
			// Clearing musicEnabled alone is not enough, since setEnabled can turn it back on;
			// musicFailed is the flag playMenuMusic checks first.
			musicEnabled = false;
			musicFailed = true;
		}
		createTonePlayers();
		// Copies the failure flags into the inherited AudioSettings fields; the boolean returned
		// by createTonePlayers is not used.
		unsupported = toneFailed;
		unavailable = musicFailed;
	}

	/**
	 * Each player is realized before its ToneControl sequence and full volume are set. One
	 * exception aborts the rest and leaves later players null, but toneFailed then stops every
	 * tone play method from touching them.
	 */
	private boolean createTonePlayers()
	{
		try
		{
			gameOverPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			gameOverPlayer.realize();
			((ToneControl) gameOverPlayer.getControl("ToneControl")).setSequence(gameOverSequence);
			((VolumeControl) gameOverPlayer.getControl("VolumeControl")).setLevel(100);
			longMelodyPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			longMelodyPlayer.realize();
			((ToneControl) longMelodyPlayer.getControl("ToneControl")).setSequence(longMelody);
			((VolumeControl) longMelodyPlayer.getControl("VolumeControl")).setLevel(100);
			shortMelodyPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			shortMelodyPlayer.realize();
			((ToneControl) shortMelodyPlayer.getControl("ToneControl")).setSequence(shortMelody);
			((VolumeControl) shortMelodyPlayer.getControl("VolumeControl")).setLevel(100);
			shortMelodyAltPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			shortMelodyAltPlayer.realize();
			((ToneControl) shortMelodyAltPlayer.getControl("ToneControl")).setSequence(shortMelodyAlt);
			((VolumeControl) shortMelodyAltPlayer.getControl("VolumeControl")).setLevel(100);
			fanfarePlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			fanfarePlayer.realize();
			((ToneControl) fanfarePlayer.getControl("ToneControl")).setSequence(fanfareMelody);
			((VolumeControl) fanfarePlayer.getControl("VolumeControl")).setLevel(100);
			hitPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			hitPlayer.realize();
			((ToneControl) hitPlayer.getControl("ToneControl")).setSequence(hitSequence);
			((VolumeControl) hitPlayer.getControl("VolumeControl")).setLevel(100);
			deathPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			deathPlayer.realize();
			((ToneControl) deathPlayer.getControl("ToneControl")).setSequence(deathSequence);
			((VolumeControl) deathPlayer.getControl("VolumeControl")).setLevel(100);
		}
		catch (Exception e)
		{
			toneFailed = true;
			return false;
		}
		return true;
	}

	/**
	 * The menu's one switch for effects and music alike; turning it off also stops the theme.
	 */
	public final void setEnabled(boolean sound)
	{
		soundEnabled = sound;
		musicEnabled = sound;
		if (!sound)
		{
			playMenuMusic(false);
		}
	}

	/**
	 * With true, starts the theme unless it failed to load, music is disabled or paused, or it is
	 * already started; with false, stops it whenever the theme loaded, so disabling always
	 * silences it. Player errors are swallowed.
	 */
	public final void playMenuMusic(boolean flag)
	{
		if (musicFailed)
		{
			return;
		}
		if (flag && (!musicEnabled || paused))
		{
			return;
		}
		try
		{
			if (themePlayer.getState() != Player.STARTED && flag)
			{
				themePlayer.start();
			}
			if (!flag)
			{
				themePlayer.stop();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same pattern as the other effect methods: return on tone failure, disabled sound or pause,
	 * then start the realized player and ignore any exception.
	 */
	public final void playGameOverSound()
	{
		if (toneFailed)
		{
			return;
		}
		if (!soundEnabled || paused)
		{
			return;
		}
		try
		{
			gameOverPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays shortMelody, pitch 89 then 76.
	 */
	public final void playPickSound()
	{
		if (toneFailed)
		{
			return;
		}
		if (!soundEnabled || paused)
		{
			return;
		}
		try
		{
			shortMelodyPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays shortMelodyAlt, the same two notes reversed: 76 then 89.
	 */
	public final void playThrowSound()
	{
		if (toneFailed)
		{
			return;
		}
		if (!soundEnabled || paused)
		{
			return;
		}
		try
		{
			shortMelodyAltPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays hitSequence, a single note at 96.
	 */
	public final void playMoveSound()
	{
		if (toneFailed)
		{
			return;
		}
		if (!soundEnabled || paused)
		{
			return;
		}
		try
		{
			hitPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays fanfareMelody, descending 93, 89, 84, 77, 72.
	 */
	public final void playLandSound()
	{
		if (toneFailed)
		{
			return;
		}
		if (!soundEnabled || paused)
		{
			return;
		}
		try
		{
			fanfarePlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays longMelody: 79, 79, 96, 96, 91, 89, 88, 88, then 89 held twice as long.
	 */
	public final void playMatchSound()
	{
		if (toneFailed)
		{
			return;
		}
		if (!soundEnabled || paused)
		{
			return;
		}
		try
		{
			longMelodyPlayer.start();
		}
		catch (Exception e)
		{
		}
	}

	static
	{
		noteMiddleC = 60;
		noteLowC = 48;
		noteBase = 72;
		// From noteBase 72 the pitches are third 76, fourth 77, fifth 79 and octave 84.
		noteMajorThird = (byte) (noteBase + 4);
		noteFourth = (byte) (noteBase + 5);
		noteFifth = (byte) (noteBase + 7);
		noteOctave = (byte) (noteBase + 12);
		// Upper octave from 84: third 88, fourth 89, fifth 91, sixth 93, double octave 96; all
		// stay under the MIDI limit of 127, so the byte casts never wrap.
		noteOctaveThird = (byte) (noteOctave + 4);
		noteOctaveFourth = (byte) (noteOctave + 5);
		noteOctaveFifth = (byte) (noteOctave + 7);
		noteOctaveSixth = (byte) (noteOctave + 9);
		noteDoubleOctave = (byte) (noteOctave + 12);
		// noteMiddle appears only as the TEMPO value in each sequence; ToneControl multiplies it
		// by 4, so 60 gives 240 beats per minute.
		noteMiddle = 60;
		// Durations count in the default ToneControl resolution of 64 per whole note, so 8 is an
		// eighth, lasting 125 ms at 240 beats per minute. Both duration constants are 8.
		eighthNote = 8;
		sixteenthNote = 8;
		// tone sequences: version 1, tempo, volume, then note/duration pairs
		shortMelody = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 90, noteOctaveFourth, eighthNote, noteMajorThird, eighthNote
		});
		shortMelodyAlt = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 90, noteMajorThird, eighthNote, noteOctaveFourth, eighthNote
		});
		// The final note uses twice the unit, 16, or 250 ms at this tempo.
		longMelody = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 100, noteFifth, sixteenthNote, noteFifth, sixteenthNote, noteDoubleOctave, sixteenthNote, noteDoubleOctave, sixteenthNote, noteOctaveFifth, sixteenthNote, noteOctaveFourth, sixteenthNote, noteOctaveThird, 
			sixteenthNote, noteOctaveThird, sixteenthNote, noteOctaveFourth, (byte)(sixteenthNote * 2)
		});
		fanfareMelody = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 100, noteOctaveSixth, sixteenthNote, noteOctaveFourth, sixteenthNote, noteOctave, sixteenthNote, noteFourth, sixteenthNote, noteBase, sixteenthNote
		});
		hitSequence = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 100, noteDoubleOctave, sixteenthNote
		});
		// deathSequence and gameOverSequence hold the same single note, 84.
		deathSequence = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 100, noteOctave, sixteenthNote
		});
		gameOverSequence = (new byte[] {
			ToneControl.VERSION, 1, ToneControl.TEMPO, noteMiddle, ToneControl.SET_VOLUME, 100, noteOctave, sixteenthNote
		});
	}
}
