/*
 * MIDlet lifecycle wrapper: the first startApp builds, shows and starts the PuzzleCanvas; later
 * startApp calls resume it, while pause and destroy forward to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SexyWitch extends MIDlet {

	private Display display;
	private PuzzleCanvas canvas;

	public SexyWitch() {
		display = Display.getDisplay(this);
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new PuzzleCanvas(this);
			display.setCurrent(canvas);
			canvas.startGame();
		} else {
			canvas.resumeGame();
		}
	}

	public void pauseApp() {
		canvas.pauseGame();
	}

	public void destroyApp(boolean flag) {
		canvas.stopGame();
	}
}
