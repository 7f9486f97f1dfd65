import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The online screens against the stand-in server of stubs/, started by each test on a free port.
 */
public class OnlineTest {

	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(0, new File("stubs/entries.txt"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private GameHarness start(String... more) throws Exception {
		String[] properties = new String[more.length + 2];
		properties[0] = "Server-URL";
		properties[1] = "http://localhost:" + server.port() + "/";
		System.arraycopy(more, 0, properties, 2, more.length);
		return GameHarness.fresh(properties);
	}

	/** Types digits while the game takes them as text. */
	private static void type(GameHarness game, String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++) {
			game.keyDown(digits.charAt(i));
			game.keyUp(digits.charAt(i));
			game.frame();
		}
	}

	/**
	 * Confirms the number typed so far, which is too short and shows the input error; then types
	 * the rest and confirms again, and the request succeeds.
	 */
	private static void refuseThenSend(GameHarness game, String rest) throws Exception {
		game.keyDown(GameHarness.LEFT_SOFT);
		game.frame();
		assertEquals(4, game.getInt("dialogState"));
		awaitNoDialog(game);
		type(game, rest);
		sendWith(game, GameHarness.LEFT_SOFT);
		assertEquals(2, game.getInt("dialogState"));
	}

	/** Sends what was typed with the key, and waits for the request to end. */
	private static void sendWith(GameHarness game, int key) throws Exception {
		game.keyDown(key);
		game.frame();
		awaitRequest(game);
	}

	/** Paints frames until the request's dialog 1 has gone. */
	private static void awaitRequest(GameHarness game) throws Exception {
		for (int i = 0; i < 500 && game.getInt("dialogState") == 1; i++) {
			game.frame();
			Thread.sleep(10);
		}
		assertTrue(game.getInt("dialogState") != 1);
	}

	/** Paints frames until the dialog has closed. */
	private static void awaitNoDialog(GameHarness game) throws Exception {
		for (int i = 0; i < 300 && game.getInt("dialogState") != 0; i++) {
			game.frame();
			Thread.sleep(10);
		}
		assertEquals(0, game.getInt("dialogState"));
	}

	@Test
	public void theSettingsNumberRowTypesTheNumberAndRegistersIt() throws Exception {
		GameHarness game = start();
		game.toMainMenu(false);
		game.openMenuItem(2);
		game.press(GameHarness.DOWN);
		assertEquals(1, game.getInt("menuCursor"));
		assertTrue((Boolean) game.get("isTyping"));
		type(game, "1380013800");
		assertEquals("1380013800", ((String) game.get("playerNameInput")).trim());
		// the number is drawn in the row
		assertEquals(0xffffff, game.pixel(60, 236));
		refuseThenSend(game, "5");
		awaitNoDialog(game);
		assertTrue(server.numbers.containsValue("13800138005"));
		assertEquals("13800138005", game.get("playerName"));

		game = GameHarness.start("Server-URL", "http://localhost:" + server.port() + "/");
		game.toMainMenu(false);
		assertEquals("13800138005", game.get("playerName"));
		assertEquals(server.numbers.keySet().iterator().next(), game.get("NetThread", "userId"));
	}

	@Test
	public void onlineRankingsRegisterShowTheWebRankingAndTheEntries() throws Exception {
		GameHarness game = start();
		game.toMainMenu(false);
		game.openMenuItem(1);
		assertEquals(59, game.state());
		// mode 0: no number yet, so the left soft key opens the number field
		game.press(GameHarness.LEFT_SOFT);
		assertTrue((Boolean) game.get("isEditingPhone"));
		game.frame();
		// the drawn keypad types digits
		assertTrue((Boolean) game.get("hasPointerEvents"));
		int x = game.getInt("pointerBoxX");
		int width = game.getInt("pointerBoxW") / 10;
		for (char digit : "13900139000".toCharArray()) {
			game.tap(x + (digit - '0') * width + width / 2, game.getInt("pointerBoxY") + 2);
		}
		assertEquals("13900139000", ((String) game.get("playerNameInput")).trim());
		game.keyDown(GameHarness.LEFT_SOFT);
		game.frame();
		assertTrue((Boolean) game.get("isConfirmingPhone"));
		game.press(GameHarness.LEFT_SOFT);
		awaitRequest(game);
		assertEquals(2, game.getInt("dialogState"));
		awaitNoDialog(game);
		assertTrue(server.numbers.containsValue("13900139000"));

		// mode 1: the web ranking, with the best local score sent
		game.press(GameHarness.RIGHT);
		assertEquals(1, ((Number) game.get("flackMode")).intValue());
		game.press(GameHarness.LEFT_SOFT);
		awaitRequest(game);
		assertEquals("9000000500", ((String[]) game.get("webScores"))[0]);
		assertEquals("1", game.get("playerRank"));
		awaitNoDialog(game);

		// mode 2: the entries, one opened, its link handed to the phone
		game.press(GameHarness.RIGHT);
		assertEquals(2, ((Number) game.get("flackMode")).intValue());
		game.press(GameHarness.LEFT_SOFT);
		awaitRequest(game);
		awaitNoDialog(game);
		assertEquals("新游戏：深海大作战", ((String[]) game.get("flackEntries"))[0]);
		assertNotNull(((Object[]) game.get("flackImages"))[0]);
		game.press(GameHarness.FIRE);
		assertFalse((Boolean) game.get("isFlackListView"));
		GameHarness.platformRequests.clear();
		game.press(GameHarness.LEFT_SOFT);
		for (int i = 0; i < 100 && GameHarness.platformRequests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("http://localhost:8765/game", GameHarness.platformRequests.get(0));
		game.press(GameHarness.RIGHT_SOFT);
		assertTrue((Boolean) game.get("isFlackListView"));

		// below the entries: recommending the game to a friend's number, short numbers refused
		for (int i = 0; i < 4; i++) {
			game.press(GameHarness.DOWN);
		}
		assertTrue((Boolean) game.get("isEditingPhone"));
		type(game, "13700");
		refuseThenSend(game, "137001");
		assertTrue(server.recommendations.get(0).endsWith("13700137001"));

		// all of it is kept for the next start
		game = GameHarness.start("Server-URL", "http://localhost:" + server.port() + "/");
		game.toMainMenu(false);
		assertEquals("9000000500", ((String[]) game.get("webScores"))[0]);
		assertEquals("1", game.get("playerRank"));
		assertEquals("游戏攻略", ((String[]) game.get("flackEntries"))[3]);
		assertEquals("13900139000", game.get("playerName"));
		RecordStore flack = RecordStore.openRecordStore("flack", false);
		assertEquals(17, flack.getNumRecords());
		flack.closeRecordStore();
	}

	@Test
	public void theRightSoftKeySendsTheNumberTypedInTheRankings() throws Exception {
		GameHarness game = start();
		game.toMainMenu(false);
		game.openMenuItem(1);
		game.press(GameHarness.LEFT_SOFT);
		assertTrue((Boolean) game.get("isEditingPhone"));
		type(game, "13600136000");
		sendWith(game, GameHarness.RIGHT_SOFT);
		assertEquals(2, game.getInt("dialogState"));
		assertTrue(server.numbers.containsValue("13600136000"));
		assertEquals(server.numbers.keySet().iterator().next(), game.get("NetThread", "userId"));
		assertEquals("13600136000", game.get("playerName"));
	}

	@Test
	public void offlineRankingsShowTheLocalTableSendNothingAndGoBack() throws Exception {
		server.numbers.put("100001", "13500135000");
		server.scores.put("100001", 9000);
		GameHarness game = start("Online", "false");
		game.toMainMenu(false);
		game.openMenuItem(1);
		assertEquals(41, game.state());
		for (int key : new int[] { GameHarness.LEFT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.LEFT_SOFT }) {
			game.press(key);
			assertTrue((Boolean) game.get("showLocalRanking"));
			assertEquals(0, ((Number) game.get("rankOffset")).intValue());
			assertEquals(0, game.getInt("dialogState"));
		}
		Thread.sleep(200);
		assertEquals("XXXX000000", ((String[]) game.get("webScores"))[0]);
		game.press(GameHarness.RIGHT_SOFT);
		game.frames(20);
		assertEquals(7, game.state());
	}

	@Test
	public void aRequestToAServerThatIsDownShowsTheFailureAndKeepsTheNumberTyped() throws Exception {
		GameHarness game = start();
		server.stop();
		game.toMainMenu(false);
		game.openMenuItem(2);
		game.press(GameHarness.DOWN);
		type(game, "13800138005");
		sendWith(game, GameHarness.LEFT_SOFT);
		assertEquals(3, game.getInt("dialogState"));
		awaitNoDialog(game);
		// still typing the number, which is neither registered nor saved
		assertEquals(31, game.state());
		assertTrue((Boolean) game.get("isTyping"));
		assertEquals("13800138005", ((String) game.get("playerNameInput")).trim());
		assertEquals("", ((String) game.get("playerName")).trim());
		assertNull(game.get("NetThread", "userId"));
		RecordStore user = RecordStore.openRecordStore("userinfor", true);
		assertEquals(0, user.getNumRecords());
		user.closeRecordStore();
	}
}
