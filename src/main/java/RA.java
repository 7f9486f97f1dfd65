import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows one GameCanvas, which runs every screen of the game.
 */
public final class RA extends MIDlet {

	public static RA instance;
	public static GameCanvas canvas;

	public RA() {
		instance = this;
	}

	/**
	 * The first start makes the canvas and its game thread; a later start only shows it again.
	 */
	protected void startApp() {
		if (canvas == null) {
			// the attribute Online: false makes the offline build, whose rankings are state 41
			GameCanvas.onlineEnabled = !"false".equals(getAppProperty("Online"));
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGameThread();
			return;
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	/**
	 * Stops the game loop and the music and ends the MIDlet, once.
	 */
	public void destroyApp(boolean unconditional) {
		if (GameCanvas.isQuitting) {
			return;
		}
		GameCanvas.isQuitting = true;
		if (canvas != null) {
			canvas.stopMusic();
		}
		notifyDestroyed();
	}
}
