/*
 * Drives a GameHarness through single levels with key presses, taps and frames, then checks the
 * game's fields, state numbers and pixels. Actor positions are held in 1/256 pixel units, so they
 * are shifted by 8 to get pixels, and map tiles are 24 pixels wide. waitForClass moves the player
 * forward until a wanted actor is active. playThrough picks a key for each frame from the map's
 * water row, a nearby boss and a ridden platform, and the end-to-end test runs it over all 25
 * levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Playing a level from the map: loading, the player's rules, the end of a level, losing, pause.
 */
public class PlayTest {

	@Test
	public void aLevelLoadsFromTheMapWithItsTextAndFireworksAndItsTune() throws Exception {
		GameHarness game = GameHarness.fresh();
		game.set("GameCanvas", "maxLevelReached", 5);
		game.toMainMenu(true);
		game.openMenuItem(0);
		// The level-5 cursor only counts because maxLevelReached was raised to 5 above.
		game.set("GameCanvas", "levelCursor", (byte) 5);
		game.press(GameHarness.FIRE);
		assertEquals(9, game.state());
		assertNotNull(game.get("levelMapImage"));
		game.frames(150);
		assertEquals(100, game.getInt("loadStep"));
		game.press(GameHarness.FIRE);
		// Each until waits up to 30 frames for the next state, so 57, 56 and then 10 must come in
		// this order.
		game.until(57, 30);
		game.until(56, 30);
		game.until(10, 30);
		assertEquals(5, game.getInt("currentLevel"));
		assertNotNull(game.player());
		// level 5 lies in the second map group: tune level2
		assertEquals(1, ((Number) game.get("trackOffset")).intValue());
		assertEquals(1, game.getInt("currentTrack"));
		assertEquals(Player.STARTED, ((Player) game.get("player")).getState());
	}

	@Test
	public void thePlayerWalksJumpsLandsAndTheCameraFollows() throws Exception {
		GameHarness game = GameHarness.atLevel(2, false);
		int x = game.playerInt("x");
		game.keyDown(GameHarness.RIGHT);
		game.frames(40);
		game.keyUp(GameHarness.RIGHT);
		game.frame();
		// Walking gains 3 pixels a frame: 40 frames × 3 × 256 = 30720 fixed-point units.
		assertEquals(x + 40 * 3 * 256, game.playerInt("x"));
		assertTrue(game.getInt("cameraX") > 0);
		int ground = game.playerInt("y");
		game.press(GameHarness.UP);
		// One frame after the jump key the player is already more than 10 pixels above the ground,
		// and 40 frames later is back on it.
		assertTrue(game.playerInt("y") < ground - 10 * 256);
		game.frames(40);
		assertEquals(ground, game.playerInt("y"));
		// the HUD's health bar is full and green
		assertEquals(0x00ff20, game.pixel(187, 21));
		assertEquals(0x00ff20, game.pixel(225, 21));
	}

	@Test
	public void catchingTakesCreaturesWithinThePlayersPowerAndTheStrongerOnesHurt() throws Exception {
		GameHarness game = GameHarness.atLevel(0, false);
		game.readStory();
		Object weak = waitForClass(game, 0);
		int px = game.playerInt("x") >> 8;
		int py = game.playerInt("y") >> 8;
		// 28 pixels ahead and 15 above the player's feet is within the catch's reach, so the next
		// FIRE takes the creature.
		GameHarness.place(weak, px + 28, py - 15);
		game.press(GameHarness.FIRE);
		assertEquals(100, game.actorInt("score"));
		assertEquals(1, game.actorInt("comboCount"));
		assertTrue((Boolean) game.get("Actor", "comboActive"));
		short[][] items = (short[][]) game.get("collectedItems");
		// Column 2 of the first collected row holds the count of creatures caught.
		assertEquals(1, items[0][2]);

		// class 6 needs power 1: the catch misses it, and touching it hurts once
		Object strong = waitForClass(game, 6);
		int[] power = (int[]) game.get("Actor", "powerLevels");
		// Power 0 is below what class 6 needs, so the catch misses it and its drawLayer stays at
		// zero or above.
		power[0] = 0;
		int score = game.actorInt("score");
		px = game.playerInt("x") >> 8;
		py = game.playerInt("y") >> 8;
		GameHarness.place(strong, px + 28, py - 15);
		game.press(GameHarness.FIRE);
		assertEquals(score, game.actorInt("score"));
		assertTrue(GameHarness.intOf(strong, "drawLayer") >= 0);
		// Moving it onto the player hurts: health drops from 6 to 5, and 5 more frames of contact
		// take no more.
		GameHarness.place(strong, px, py - 15);
		game.frame();
		assertEquals(5, game.actorInt("health"));
		assertEquals(6, game.actorInt("healthBefore"));
		game.frames(5);
		assertEquals(5, game.actorInt("health"));
		// a power item raises the power: now class 6 is caught
		Object item = waitForClass(game, -1, 44);
		GameHarness.place(item, game.playerInt("x") >> 8, (game.playerInt("y") >> 8) - 10);
		game.frame();
		assertEquals(1, power[0]);
		GameHarness.place(strong, (game.playerInt("x") >> 8) + 28, (game.playerInt("y") >> 8) - 15);
		game.frames(40);
		game.press(GameHarness.FIRE);
		assertEquals(score + 200, game.actorInt("score"));
		// A drawLayer of -1 marks the creature as taken.
		assertEquals(-1, GameHarness.intOf(strong, "drawLayer"));
	}

	/** Walks the player along the level until an actor of the class (or prefab sprite) is active. */
	private static Object waitForClass(GameHarness game, int classId, int... sprite) throws Exception {
		// Each step moves the player 48 pixels right, so 100 steps scan about 4800 pixels before
		// the test fails.
		for (int step = 0; step < 100; step++) {
			Object actor = sprite.length > 0 ? game.findActor("sprite", sprite[0]) : game.findActor("classId", classId);
			if (actor != null) {
				return actor;
			}
			game.teleport((game.playerInt("x") >> 8) + 48, game.playerInt("y") >> 8);
		}
		throw new AssertionError("no actor of class " + classId);
	}

	@Test
	public void fallingIntoAPitCostsALifeAndRestartsAtTheLastCheckpoint() throws Exception {
		GameHarness game = GameHarness.atLevel(1, false);
		short[] checkpoints = ((short[][]) game.get("Actor", "levelCheckpoints"))[1];
		// Passing 30 pixels beyond checkpoint 1 of level 1 sets it as the restart point.
		game.teleport(checkpoints[1] + 30, 288);
		assertEquals(1, game.actorInt("checkpoint"));
		// the first pit of every level but the first is at tile 14, two tiles wide
		game.teleport(14 * 24 + 24, 300);
		game.frames(60);
		assertEquals(4, game.actorInt("lives"));
		// The restart x is 24 pixels past the checkpoint, and health is refilled to 6.
		assertEquals((checkpoints[1] + 24) << 8, game.playerInt("x"));
		assertEquals(6, game.actorInt("health"));
		assertEquals(10, game.state());
	}

	@Test
	public void losingTheLastLifeWithALowScoreIsGameOver() throws Exception {
		GameHarness game = GameHarness.atLevel(1, false);
		game.set("Actor", "lives", 1);
		game.teleport(14 * 24 + 24, 300);
		game.until(37, 80);
		// These 40 frames let the screen change end, so the soft keys are not swallowed by
		// transitionActive.
		game.frames(40);
		assertFalse((Boolean) game.get("transitionActive"));
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(8, game.state());
		game.playSelectedLevel();
		game.set("Actor", "lives", 1);
		game.teleport(14 * 24 + 24, 300);
		game.until(37, 80);
		game.frames(40);
		game.press(GameHarness.RIGHT_SOFT);
		assertEquals(47, game.state());
	}

	@Test
	public void aNewHighScoreTakesThreeLettersAndIsKept() throws Exception {
		GameHarness game = GameHarness.atLevel(1, false);
		game.set("Actor", "lives", 1);
		game.set("Actor", "score", 350);
		game.teleport(14 * 24 + 24, 300);
		// A score of 350 on the last life leads to state 53 and not to 37, the state a low score
		// reaches.
		game.until(53, 80);
		game.frames(40);
		game.press(GameHarness.UP);
		game.press(GameHarness.RIGHT);
		game.press(GameHarness.DOWN);
		// UP changed the first letter, RIGHT moved to the second letter, and DOWN changed that
		// one.
		assertEquals("B[A", game.get("nameEntry"));
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(58, game.state());
		String[] scores = (String[]) game.get("localScores");
		assertEquals("AAA000500", scores[0]);
		assertEquals("AAA000400", scores[1]);
		// 350 goes between 400 and 300 in the table, which shifts 300 down one place.
		assertEquals("B[A000350", scores[2]);
		assertEquals("AAA000300", scores[3]);
		assertEquals(200, game.getInt("bestScore"));

		game = GameHarness.start();
		game.toMainMenu(false);
		// A new start reads the table back, which proves it was stored.
		assertEquals("B[A000350", ((String[]) game.get("localScores"))[2]);
	}

	@Test
	public void reachingTheEndShowsTheSummaryUnlocksAndSavesThenGoesOn() throws Exception {
		GameHarness game = GameHarness.atLevel(0, false);
		game.readStory();
		Object weak = waitForClass(game, 0);
		GameHarness.place(weak, (game.playerInt("x") >> 8) + 28, (game.playerInt("y") >> 8) - 15);
		game.press(GameHarness.FIRE);
		game.walkToTheEnd();
		// The single class-0 catch worth 100 is the whole total, and finishing level 0 unlocks up
		// to level 2.
		assertEquals(100, game.actorInt("totalScore"));
		assertEquals(2, game.getInt("maxLevelReached"));
		// only the item caught is listed, revealed one by one
		assertEquals(1, game.getInt("collectedCount"));
		game.frames(40);
		assertEquals(1, game.getInt("summaryShown"));
		RecordStore level = RecordStore.openRecordStore("level", false);
		// Record 1 of the "level" store holds the level reached as text, and record 2 holds the
		// total score.
		assertEquals("2", new String(level.getRecord(1)));
		assertEquals("100", new String(level.getRecord(2)));
		level.closeRecordStore();
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(9, game.state());
		assertEquals(1, game.getInt("currentLevel"));
		game.awaitLevel();
		game.walkToTheEnd();
		// The right soft key on the summary goes back to level selection with the cursor on the
		// next level.
		game.press(GameHarness.RIGHT_SOFT);
		assertEquals(8, game.state());
		assertEquals(2, ((Number) game.get("levelCursor")).intValue());
	}

	@Test
	public void pauseResumesOpensSettingsAndGoesBackToTheMenu() throws Exception {
		GameHarness game = GameHarness.atLevel(0, true);
		game.press(GameHarness.RIGHT_SOFT);
		assertEquals(11, game.state());
		// While paused currentTrack reads 0; resuming sets it back to 1.
		assertEquals(0, game.getInt("currentTrack"));
		game.press(GameHarness.FIRE);
		assertEquals(10, game.state());
		assertEquals(1, game.getInt("currentTrack"));
		// hiding the screen pauses and stops the tune; showing it plays again
		game.call("hideNotify", new Class<?>[0]);
		assertEquals(11, game.state());
		assertNull(game.get("player"));
		game.call("showNotify", new Class<?>[0]);
		assertNotNull(game.get("player"));
		game.press(GameHarness.DOWN);
		game.press(GameHarness.FIRE);
		assertTrue((Boolean) game.get("settingsOpen"));
		game.press(GameHarness.RIGHT);
		// One RIGHT press sets volumeLevel to 3.
		assertEquals(3, game.getInt("volumeLevel"));
		game.press(GameHarness.RIGHT_SOFT);
		assertFalse((Boolean) game.get("settingsOpen"));
		game.press(GameHarness.DOWN);
		game.press(GameHarness.FIRE);
		assertEquals(5, game.state());
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(47, game.state());
		game.until(7, 200);
		game.frames(20);
		game.openMenuItem(0);
		game.playSelectedLevel();
		game.press(GameHarness.RIGHT_SOFT);
		game.press(GameHarness.UP);
		game.press(GameHarness.FIRE);
		assertEquals(4, game.state());
		game.press(GameHarness.LEFT_SOFT);
		assertTrue(game.midletEnded());
	}

	@Test
	public void tapsOnTheBottomCornersActAsSoftKeys() throws Exception {
		GameHarness game = GameHarness.atLevel(0, false);
		// A tap near the bottom-right corner pauses like the right soft key, and one near the
		// bottom-left corner resumes like the left.
		game.tap(220, 310);
		assertEquals(11, game.state());
		game.tap(20, 310);
		assertEquals(10, game.state());
	}

	/**
	 * Each level is played with the keys from its start to its end: reading the story texts,
	 * jumping the narrow pits, riding the moving platform over the wide ones, and beating the
	 * bosses. The secret level ends in its cutscene, which goes back to level 12.
	 */
	@Test
	public void everyLevelCanBePlayedThroughToItsEnd() throws Exception {
		for (int level = 0; level < 25; level++) {
			GameHarness game = GameHarness.atLevel(level, false);
			playThrough(game, 4000);
			// Level 24 is the secret level: its cutscene goes to state 9 with level 12, while
			// every other level ends in state 32 with the next level.
			assertEquals("level " + level, level == 24 ? 9 : 32, game.state());
			assertEquals("level " + level, level == 24 ? 12 : level + 1, game.getInt("currentLevel"));
			// A fall leaves 4 lives in the pit test, so at least 5 here means the run lost none.
			assertTrue("level " + level, game.actorInt("lives") >= 5);
		}
	}

	/** Plays the level with the keys until it ends or frames have passed. */
	static void playThrough(GameHarness game, int frames) throws Exception {
		byte[][] layers = (byte[][]) game.get("mapLayers");
		// The width comes from mapWidths index 1, and isWater uses it as the length of one map
		// row.
		int width = ((int[]) game.get("mapWidths"))[1];
		int direction = 0;
		for (int frame = 0; frame < frames && (game.state() == 10 || game.state() == 16); frame++) {
			// In state 16 a story text is open: keys are released and FIRE is pressed until play
			// resumes.
			if (game.state() == 16) {
				game.keyUp(direction);
				direction = 0;
				game.press(GameHarness.FIRE);
				continue;
			}
			if ((Boolean) game.get("cutsceneActive")) {
				// a cutscene clears the keys every frame
				direction = 0;
				game.frame();
				continue;
			}
			int x = game.playerInt("x") >> 8;
			boolean onGround = (Boolean) game.player().getClass().getDeclaredField("onGround").get(game.player());
			Object riding = game.get("Actor", "attachedActor");
			Object boss = game.get("Actor", "boss");
			// The pit test looks 20 pixels ahead; water 80 pixels ahead as well marks a pit too
			// wide to jump.
			boolean pit = isWater(layers, width, x + 20);
			int walk = GameHarness.RIGHT;
			// The boss is handled only when it is within 120 pixels, and this check comes before
			// the platform and pit checks.
			if (boss != null && Math.abs(GameHarness.intOf(boss, "x") / 256 - x) < 120) {
				// keeps 50 pixels in front of the boss and catches at it
				int bossX = GameHarness.intOf(boss, "x") >> 8;
				// The player stands still between 58 and 42 pixels left of the boss, for example
				// between 142 and 158 with the boss at 200.
				walk = x < bossX - 58 ? GameHarness.RIGHT : x > bossX - 42 ? GameHarness.LEFT : 0;
				if (walk == 0 && frame % 6 == 0) {
					// Every sixth frame spent standing, a one-frame RIGHT tap faces the player
					// toward the boss before FIRE.
					game.keyDown(GameHarness.RIGHT);
					game.frame();
					game.keyUp(GameHarness.RIGHT);
					game.press(GameHarness.FIRE);
				}
			} else if (riding != null) {
				// rides to the far end of the platform's way
				walk = GameHarness.intOf(riding, "x") >= GameHarness.intOf(riding, "homeX") + (GameHarness.intOf(riding, "range") << 8) - 512 ? GameHarness.RIGHT : 0;
			} else if (pit && isWater(layers, width, x + 80) && onGround) {
				// waits at a wide pit until the platform is at its edge
				Object platform = game.findActor("kind", 3);
				// The player walks on only when a kind-3 platform is within 10 pixels of 24 pixels
				// ahead.
				walk = platform != null && Math.abs((GameHarness.intOf(platform, "x") >> 8) - (x + 24)) < 10 ? GameHarness.RIGHT : 0;
			} else if (pit && onGround) {
				game.keyDown(GameHarness.UP);
				game.frame();
				game.keyUp(GameHarness.UP);
			}
			// A key is released and pressed only when the chosen direction changes, so a held key
			// stays down across frames.
			if (walk != direction) {
				game.keyUp(direction);
				game.keyDown(walk);
				direction = walk;
			}
			game.frame();
		}
		// The last held key is released so the next test step starts with no key down.
		game.keyUp(direction);
	}

	private static boolean isWater(byte[][] layers, int width, int x) {
		// the level that scrolls sideways repeats its map
		return (layers[0][12 * width + x / 24 % width] & 0x7f) == 2;
	}
}
