import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * One online request, sent from the screen (gameState 59, 41 or 31) that starts it; requestType
 * says which: 3 the web ranking, 4 registering the player's number, 5 refreshing the entries, 6
 * recommending the game to a friend's number. The server's address is the MIDlet attribute
 * Server-URL. Each request is an HTTP GET; the answer is read as DataInput: 3 the player's rank
 * and a count of ranking rows, each a UTF string; 4 the user id; 5 the title, the four entry
 * names, then per entry its image (an int length and the bytes), its details and its link; 6
 * nothing.
 */
public final class NetThread extends Thread {

	public static int requestType;
	public static byte[] userData;
	public static String userId;
	/**
	 * How long the success dialog of screens 31 and 41, which do not close it themselves, stays.
	 */
	public static final long SUCCESS_MILLIS = 1200L;
	private int screen;
	private HttpConnection connection;
	/**
	 * The player's number and the friend's, as typed when the screen made the request: the screen
	 * may change both before it runs.
	 */
	private String playerNumber;
	private String friendNumber;

	public NetThread(int state) {
		screen = state;
		playerNumber = GameCanvas.playerNameInput;
		friendNumber = GameCanvas.phoneInput;
	}

	/**
	 * Runs while the screen shows dialog 1, then leaves dialog 2 on success or 3 on failure.
	 */
	public void run() {
		// the screen sets dialog 1 just after starting the request; the outcome comes after it
		for (int i = 0; i < 100 && GameCanvas.dialogState != 1; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		boolean done;
		try {
			switch (requestType) {
			case 3:
				fetchRanking();
				break;
			case 4:
				register();
				break;
			case 5:
				fetchEntries();
				break;
			default:
				close(open(new StringBuffer("recommend?uid=").append(user()).append("&to=").append(friendNumber.trim()).toString()));
				break;
			}
			done = true;
		} catch (Exception e) {
			done = false;
		}
		GameCanvas.dialogState = (byte) (done ? 2 : 3);
		if (done && screen != 59) {
			try {
				Thread.sleep(SUCCESS_MILLIS);
			} catch (InterruptedException e) {
			}
			if (GameCanvas.dialogState == 2) {
				GameCanvas.dialogState = 0;
			}
		}
	}

	private static String user() {
		return userId == null ? "" : userId;
	}

	private DataInputStream open(String request) throws IOException {
		connection = (HttpConnection) Connector.open(RA.instance.getAppProperty("Server-URL") + request);
		if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
			connection.close();
			throw new IOException(new StringBuffer("HTTP ").append(connection.getResponseCode()).toString());
		}
		return connection.openDataInputStream();
	}

	private void close(DataInputStream in) throws IOException {
		in.close();
		connection.close();
	}

	/**
	 * Sends the best local score and takes the ten best of the web ranking, as rows of four name
	 * characters and six score digits, and the player's rank; both are saved.
	 */
	private void fetchRanking() throws IOException {
		String best = Integer.toString(Integer.parseInt(GameCanvas.localScores[0].substring(3)));
		DataInputStream in = open(new StringBuffer("rank?uid=").append(user()).append("&score=").append(best).toString());
		String rank = in.readUTF();
		int rows = in.readShort();
		for (int i = 0; i < GameCanvas.webScores.length; i++) {
			GameCanvas.webScores[i] = i < rows ? in.readUTF() : "XXXX000000";
		}
		close(in);
		GameCanvas.playerRank = rank;
		GameCanvas.saveWebScores();
	}

	/**
	 * Registers the player's number; the answer is the user id. Record 1 of "userinfor" keeps the
	 * id, record 2 the number.
	 */
	private void register() throws Exception {
		String number = playerNumber.trim();
		DataInputStream in = open(new StringBuffer("register?uid=").append(user()).append("&number=").append(number).toString());
		String id = in.readUTF();
		close(in);
		userId = id;
		userData = id.getBytes();
		GameCanvas.playerName = number;
		GameCanvas.playerNameInput = number;
		RecordStore store = RecordStore.openRecordStore("userinfor", true);
		byte[] numberBytes = number.getBytes();
		if (store.getNumRecords() == 0) {
			store.addRecord(userData, 0, userData.length);
			store.addRecord(numberBytes, 0, numberBytes.length);
		} else {
			store.setRecord(1, userData, 0, userData.length);
			if (store.getNumRecords() < 2) {
				store.addRecord(numberBytes, 0, numberBytes.length);
			} else {
				store.setRecord(2, numberBytes, 0, numberBytes.length);
			}
		}
		store.closeRecordStore();
	}

	/**
	 * Writes the entries into a new "flack" store in the layout of GameCanvas.loadFlackRecords,
	 * strings in writeUTF form, then loads them.
	 */
	private void fetchEntries() throws Exception {
		DataInputStream in = open("entries");
		byte[][] records = new byte[17][];
		records[0] = utf(in.readUTF());
		for (int i = 0; i < 4; i++) {
			records[1 + i] = utf(in.readUTF());
		}
		for (int i = 0; i < 4; i++) {
			byte[] image = new byte[in.readInt()];
			in.readFully(image);
			// an empty record reads back as null, so no image is kept as one byte
			records[5 + i * 3] = image.length == 0 ? new byte[1] : image;
			records[6 + i * 3] = utf(in.readUTF());
			records[7 + i * 3] = utf(in.readUTF());
		}
		close(in);
		try {
			RecordStore.deleteRecordStore("flack");
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore("flack", true);
		for (int i = 0; i < records.length; i++) {
			store.addRecord(records[i], 0, records[i].length);
		}
		store.closeRecordStore();
		GameCanvas.loadFlackRecords();
	}

	private static byte[] utf(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(text);
		return bytes.toByteArray();
	}
}
