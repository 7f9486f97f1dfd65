/*
 * Drives the built MIDlet through GameHarness, starting each test on empty record stores, moving
 * between screens by key presses and painted frames, then reading game fields by reflection. The
 * tests check state numbers, cursors, volume and the music Player, and for level select the
 * colours of painted pixels. The last test writes the "playtime" and "level" stores between two
 * starts; start() hands the in-memory stores on, so the second start reads them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The start and the menu screens, through the real start of the MIDlet.
 */
public class MenusTest {

	@Test
	public void startsThroughLogosSoundPromptLoadingAndTitleToTheMainMenu() throws Exception {
		GameHarness game = GameHarness.fresh();
		// A first start opens on state 46; the logos pass through state 0 to the sound prompt,
		// state 2.
		assertEquals(46, game.state());
		game.until(0, 40);
		game.until(2, 40);
		// The left soft key at the prompt turns music on at volume 2 and moves on to loading,
		// state 47.
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(47, game.state());
		assertTrue((Boolean) game.get("musicOn"));
		assertEquals(2, game.getInt("volumeLevel"));
		game.until(1, 200);
		// the menu backdrop's actors were activated from /c entry 25
		assertTrue(game.getInt("activeActorCount") > 0);
		// FIRE on the title screen, state 1, opens the main menu, state 7, whose tune is track 0.
		game.press(GameHarness.FIRE);
		assertEquals(7, game.state());
		// the menu tune plays
		assertEquals(Player.STARTED, ((Player) game.get("player")).getState());
		assertEquals(0, game.getInt("currentTrack"));
	}

	@Test
	public void theRightSoftKeyAtTheSoundPromptStartsSilent() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(false);
		assertFalse((Boolean) game.get("musicOn"));
		assertNull(game.get("player"));
	}

	@Test
	public void theMainMenuCursorWrapsOverSixItems() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(false);
		assertEquals(6, ((Number) game.get("menuItemCount")).intValue());
		// UP from item 0 wraps to the last of six items, 5, and DOWN from 5 wraps back to 0.
		game.press(GameHarness.UP);
		assertEquals(5, game.getInt("menuCursor"));
		game.press(GameHarness.DOWN);
		assertEquals(0, game.getInt("menuCursor"));
		game.press(GameHarness.DOWN);
		assertEquals(1, game.getInt("menuCursor"));
	}

	@Test
	public void helpPagesDownAndTheRightSoftKeyGoesBack() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(false);
		// Help is item 3, state 22; it holds more than ten lines, DOWN scrolls it and UP scrolls
		// back to offset 0.
		game.openMenuItem(3);
		assertEquals(22, game.state());
		assertTrue(game.getInt("listLineCount") > 10);
		game.press(GameHarness.DOWN);
		assertTrue(((Number) game.get("listScrollOffset")).intValue() > 0);
		game.press(GameHarness.UP);
		assertEquals(0, ((Number) game.get("listScrollOffset")).intValue());
		game.press(GameHarness.RIGHT_SOFT);
		game.frames(20);
		assertEquals(7, game.state());
		game.openMenuItem(1);
		assertEquals(6, game.state());
		// Item 1 opens state 6, whose line count matches page 1 of dialogPages.
		assertEquals(((String[][]) game.get("dialogPages"))[1].length, game.getInt("listLineCount"));
	}

	@Test
	public void settingsSetTheVolumeAndRestartTheTune() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(true);
		game.openMenuItem(2);
		assertEquals(31, game.state());
		Player before = (Player) game.get("player");
		// Volume starts at 2 after the sound prompt; RIGHT raises it to 3 and puts a new started
		// Player in place of the old one.
		game.press(GameHarness.RIGHT);
		assertEquals(3, game.getInt("volumeLevel"));
		Player after = (Player) game.get("player");
		assertTrue(before != after);
		assertEquals(Player.STARTED, after.getState());
		// Four LEFT presses step the volume 3, 2, 1, 0, and at 0 music is off.
		for (int i = 0; i < 4; i++) {
			game.press(GameHarness.LEFT);
		}
		assertEquals(0, game.getInt("volumeLevel"));
		assertFalse((Boolean) game.get("musicOn"));
		game.press(GameHarness.RIGHT_SOFT);
		game.frames(20);
		assertEquals(7, game.state());
	}

	@Test
	public void exitAsksAndEndsTheMidletOrReturns() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(false);
		game.openMenuItem(5);
		assertEquals(4, game.state());
		game.press(GameHarness.RIGHT_SOFT);
		assertEquals(7, game.state());
		game.frames(5);
		// From the menu the left soft key opens the exit question again, and a second left soft
		// key there ends the MIDlet.
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(4, game.state());
		game.press(GameHarness.LEFT_SOFT);
		assertTrue(game.midletEnded());
	}

	@Test
	public void levelSelectMovesWithinTheUnlockedLevels() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(false);
		game.openMenuItem(0);
		assertEquals(8, game.state());
		// With only level 0 unlocked, UP leaves the cursor at 0.
		game.press(GameHarness.UP);
		assertEquals(0, ((Number) game.get("levelCursor")).intValue());
		// level 0's marker is drawn unlocked (lc_3), level 1's locked (lc_2)
		short[][] markers = (short[][]) game.get("levelMarkerPositions");
		assertEquals(0x40e040, game.pixel(markers[0][0] + 4, markers[0][1]));
		assertEquals(0x808080, game.pixel(markers[0][2], markers[0][3]));
		game.press(GameHarness.RIGHT_SOFT);
		game.frames(20);
		assertEquals(7, game.state());
	}

	@Test
	public void unlockedLevelsAndTheFirstStartAreKeptBetweenStarts() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.toMainMenu(false);
		// Record 1 of "playtime" holds the first start as decimal seconds since the epoch; the
		// check allows a minute of slack.
		RecordStore playtime = RecordStore.openRecordStore("playtime", false);
		long firstStart = Long.parseLong(new String(playtime.getRecord(1)));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - firstStart) < 60);
		// thirty-one days ago, three levels unlocked and a six-digit total score
		byte[] longAgo = Long.toString(firstStart - 31L * 86400).getBytes();
		playtime.setRecord(1, longAgo, 0, longAgo.length);
		playtime.closeRecordStore();
		// Record 1 of "level" is the highest unlocked level and record 2 the total score, both as
		// decimal text.
		RecordStore level = RecordStore.openRecordStore("level", true);
		level.addRecord("3".getBytes(), 0, 1);
		level.addRecord("123456".getBytes(), 0, 6);
		level.closeRecordStore();

		game = GameHarness.start();
		game.toMainMenu(false);
		assertEquals(3, game.getInt("maxLevelReached"));
		assertEquals(123456, ((Number) game.get("Actor", "totalScore")).intValue());
		assertEquals(7, ((Number) game.get("menuItemCount")).intValue());
		game.openMenuItem(0);
		// Level select opens on the highest unlocked level, 3, and DOWN moves the cursor to 2.
		assertEquals(3, ((Number) game.get("levelCursor")).intValue());
		game.press(GameHarness.DOWN);
		assertEquals(2, ((Number) game.get("levelCursor")).intValue());
		game.press(GameHarness.RIGHT_SOFT);
		game.frames(20);
		// the seventh item hands the more-games address to the phone
		GameHarness.platformRequests.clear();
		// UP from item 0 wraps to the seventh item, 6.
		game.press(GameHarness.UP);
		assertEquals(6, game.getInt("menuCursor"));
		game.press(GameHarness.FIRE);
		// Polls at most 100 times, 10 ms apart, for the request to reach the harness's list.
		for (int i = 0; i < 100 && GameHarness.platformRequests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, GameHarness.platformRequests.size());
		assertTrue(GameHarness.platformRequests.get(0).startsWith("http://"));
	}
}
