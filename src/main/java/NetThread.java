/**
 * One online request, sent from the screen (gameState) that starts it; requestType says which.
 */
public final class NetThread extends Thread {

	public static int requestType;
	public static byte[] userData;
	public static String userId;
	private int screen;

	public NetThread(int state) {
		screen = state;
	}

	/**
	 * No server is set up yet, so every request fails.
	 */
	public void run() {
		GameCanvas.dialogState = 3;
	}
}
