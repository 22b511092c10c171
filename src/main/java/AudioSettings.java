/**
 * What the game screens ask of their sound: two flags that gate the effects and the music, the
 * device's failures, and one call for each effect.
 */
public abstract class AudioSettings
{
	// Sound is on at start.
	public boolean soundEnabled = true;
	public boolean musicEnabled = true;
	// Set when the device builds no tone players, and when it cannot play the theme.
	public static boolean unsupported;
	public static boolean unavailable;

	public abstract void setEnabled(boolean sound);

	public abstract void playMenuMusic(boolean flag);

	public abstract void playMatchSound();

	public abstract void playLandSound();

	public abstract void playGameOverSound();

	public abstract void playMoveSound();

	public abstract void playPickSound();

	public abstract void playThrowSound();
}
