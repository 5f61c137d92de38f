import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it shows the PuzzleCanvas and runs its thread.
 */
public final class PuzzleWorld extends MIDlet {
	public Display display;
	private PuzzleCanvas canvas = null;
	private boolean destroyed = false;

	public void startApp() {
		// startApp can run again after a pause, so the canvas and its thread are made only once.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new PuzzleCanvas(this);
			// An error while the canvas was created has already ended the MIDlet.
			if (!destroyed) {
				display.setCurrent(canvas);
				new Thread(canvas).start();
			}
		}
	}

	public void pauseApp() {
	}

	/**
	 * Ends the canvas loop; run() then calls notifyDestroyed. An error while the canvas is being
	 * created ends the MIDlet at once, as there is no loop yet.
	 */
	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// The loop sees exiting on its next pass and ends the MIDlet itself.
			canvas.exiting = true;
		} else {
			destroyed = true;
			notifyDestroyed();
		}
	}
}
