/*
 * Reaches each special part of the game through GameHarness.atLevel and checks it through fields,
 * states and pixels: story texts, cutscenes, bosses, timed and scrolling levels, the secret level
 * and the ending. walkToCutscene places the player a given distance before the end of the level
 * and walks into the cutscene. beatBoss and catchAt put the boss within reach and catch at it
 * until it has no hits left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story texts, cutscenes, bosses, timed and scrolling levels, the secret level and the ending, each
 * reached from the game's own start.
 */
public class SpecialLevelsTest {

	@Test
	public void aStoryTextStopsPlayUntilItIsRead() throws Exception {
		GameHarness game = GameHarness.atLevel(0, false);
		game.keyDown(GameHarness.RIGHT);
		// Holding RIGHT brings up the first story text, state 16, within 40 frames.
		game.until(16, 40);
		game.keyUp(GameHarness.RIGHT);
		assertTrue((Boolean) game.get("Actor", "dialogActive"));
		assertTrue(((String[]) game.get("dialogLines"))[0].startsWith("深海的宝藏"));
		game.frame();
		// the text box, and white text in it
		assertEquals(0x102040, game.pixel(5, 250));
		boolean text = false;
		for (int x = 10; x < 230 && !text; x++) {
			for (int y = 206; y < 222 && !text; y++) {
				// A pixel counts as text when all three channels are at least 0xc0, for example
				// 0xe0f0c8 & 0xc0c0c0 gives 0xc0c0c0.
				text = (game.pixel(x, y) & 0xc0c0c0) == 0xc0c0c0;
			}
		}
		assertTrue(text);
		int x = game.playerInt("x");
		game.press(GameHarness.FIRE);
		// The first FIRE keeps the text open in state 16; only the second returns to play.
		assertEquals(16, game.state());
		game.press(GameHarness.FIRE);
		assertEquals(10, game.state());
		assertFalse((Boolean) game.get("Actor", "dialogActive"));
		game.keyDown(GameHarness.RIGHT);
		game.frames(10);
		assertTrue(game.playerInt("x") > x);
		assertEquals(10, game.state());
	}

	/** Walks the player from before pixels before the end of the level into its cutscene. */
	private static void walkToCutscene(GameHarness game, int before) throws Exception {
		// y 288 puts the player at ground height, as other tests use it, and up to 40 frames of
		// walking right must start the cutscene.
		game.teleport(game.actorInt("levelLength") - before, 288);
		game.keyDown(GameHarness.RIGHT);
		for (int i = 0; i < 40 && !(Boolean) game.get("cutsceneActive"); i++) {
			game.frame();
		}
		game.keyUp(GameHarness.RIGHT);
		assertTrue((Boolean) game.get("cutsceneActive"));
	}

	@Test
	public void aCutsceneBringsItsActorsOnAndTheLeftSoftKeySkipsIt() throws Exception {
		GameHarness game = GameHarness.atLevel(3, false);
		walkToCutscene(game, 380);
		game.frames(5);
		// letterbox bars, no HUD
		assertEquals(0, game.pixel(120, 5));
		assertEquals(0, game.pixel(120, 300));
		Object boss = game.get("Actor", "boss");
		assertNotNull(boss);
		// During the cutscene the boss has moved past homeX, and skipping puts it back at homeX.
		assertTrue(GameHarness.intOf(boss, "x") > GameHarness.intOf(boss, "homeX"));
		int trigger = ((short[][]) game.get("cutsceneActorIds"))[0][0];
		game.press(GameHarness.LEFT_SOFT);
		assertFalse((Boolean) game.get("cutsceneActive"));
		assertEquals(GameHarness.intOf(boss, "homeX"), GameHarness.intOf(boss, "x"));
		// Skipping sets bit 0x40 in the flags of the cutscene's first actor, the one read into
		// trigger.
		assertTrue((((int[]) game.get("actorFlags"))[trigger] & 0x40) != 0);
		game.frames(3);
		assertEquals(0, game.getInt("cameraFollowX"));
		assertTrue(game.state() == 10);
	}

	@Test
	public void aBossNeedsFullPowerHasItsTuneAndIsTheSummarysSpecialItem() throws Exception {
		GameHarness game = GameHarness.atLevel(3, true);
		walkToCutscene(game, 380);
		// Waiting 45 frames lets the cutscene end without being skipped.
		game.frames(45);
		assertFalse((Boolean) game.get("cutsceneActive"));
		game.keyDown(GameHarness.RIGHT);
		game.until(16, 30);
		game.keyUp(GameHarness.RIGHT);
		Object tune = game.get("player");
		game.press(GameHarness.FIRE);
		game.press(GameHarness.FIRE);
		assertEquals(10, game.state());
		// the tune starts again with the boss set: the boss tune
		Object boss = game.get("Actor", "boss");
		assertNotNull(boss);
		assertTrue((Boolean) game.get("Actor", "bossMode"));
		// Reading the text started a new Player object, the boss tune.
		assertTrue(tune != game.get("player"));
		int[] power = (int[]) game.get("Actor", "powerLevels");
		int type = game.playerInt("powerType");
		power[type] = 2;
		int hits = GameHarness.intOf(boss, "hits");
		catchAt(game, boss);
		// Power 2 does not reduce the boss's hits; beatBoss raises it to 3.
		assertEquals(hits, GameHarness.intOf(boss, "hits"));
		int score = game.actorInt("score");
		beatBoss(game);
		assertNull(game.get("Actor", "boss"));
		assertFalse((Boolean) game.get("Actor", "bossMode"));
		assertTrue((Boolean) game.get("Actor", "specialFlag"));
		assertEquals(0, game.actorInt("specialIndex"));
		// Beating the boss adds 2000 to the score and makes it the summary's special item, with id
		// 33 and count 1 in the first row.
		assertEquals(score + 2000, game.actorInt("score"));
		game.walkToTheEnd();
		short[][] items = (short[][]) game.get("collectedItems");
		assertEquals(33, items[0][0]);
		assertEquals(1, items[0][2]);
		game.frames(40);
		assertNotNull(((Object[]) game.get("spriteDefs"))[40].getClass().getField("sheet").get(((Object[]) game.get("spriteDefs"))[40]));
	}

	/** With full power, catches the boss until it has taken all its hits. */
	private static void beatBoss(GameHarness game) throws Exception {
		Object boss = game.get("Actor", "boss");
		((int[]) game.get("Actor", "powerLevels"))[game.playerInt("powerType")] = 3;
		for (int i = GameHarness.intOf(boss, "hits"); i > 0; i--) {
			// 1 << 16 = 65536 frames of invincibility, so contact with the boss costs no health
			// during the fight.
			game.set("Actor", "invincibleTime", 1 << 16);
			catchAt(game, boss);
			// 25 frames pass between catches, and each catch takes one of the boss's hits.
			game.frames(25);
		}
	}

	/** Puts the boss in the player's reach and catches at it. */
	private static void catchAt(GameHarness game, Object boss) throws Exception {
		// 50 pixels ahead at a fixed y of 240 is within reach of the catch.
		GameHarness.place(boss, (game.playerInt("x") >> 8) + 50, 240);
		game.press(GameHarness.FIRE);
	}

	@Test
	public void runningOutOfTimeOnATimedLevelCostsALife() throws Exception {
		GameHarness game = GameHarness.atLevel(6, false);
		assertTrue((Boolean) game.get("Actor", "timerActive"));
		int timer = game.actorInt("timer");
		game.frames(10);
		// The timer counts down one per frame.
		assertEquals(timer - 10, game.actorInt("timer"));
		// the HUD shows it in white digits at the bottom
		assertEquals(0xffffff, game.pixel(112, 296));
		game.set("Actor", "timer", 3);
		game.frames(40);
		assertEquals(4, game.actorInt("lives"));
		assertTrue(game.actorInt("timer") > timer - 100);
	}

	@Test
	public void scrollingLevelsAndSectionsMoveTheCameraOneWay() throws Exception {
		GameHarness game = GameHarness.atLevel(9, false);
		assertTrue((Boolean) game.get("autoScrollLevel"));
		int cameraX = game.getInt("cameraX");
		game.frames(20);
		// The camera moves 3 pixels a frame by itself: 20 frames add 60.
		assertEquals(cameraX + 60, game.getInt("cameraX"));
		game.frames(40);
		assertTrue(game.playerInt("x") >> 8 >= game.getInt("cameraX"));

		game = GameHarness.atLevel(16, false);
		assertEquals(2, game.getInt("scrollMode"));
		int cameraY = game.getInt("cameraY");
		game.frames(20);
		assertEquals(cameraY + 60, game.getInt("cameraY"));
		// Level 16 scrolls the camera vertically, and progress follows the player's y in pixels.
		assertEquals(game.playerInt("y") >> 8, game.actorInt("progress"));

		game = GameHarness.atLevel(5, false);
		int width = ((int[]) game.get("mapWidths"))[0];
		// The section starts a third of the way across the map, for example 30 × 24 + 30 = 750
		// pixels with a width of 90 tiles.
		game.teleport(width / 3 * 24 + 30, 288);
		game.frames(2);
		assertTrue((Boolean) game.get("scrollActive"));
		assertEquals(0, game.getInt("scrollMode"));
		cameraX = game.getInt("cameraX");
		game.keyDown(GameHarness.LEFT);
		game.frames(20);
		game.keyUp(GameHarness.LEFT);
		// Walking left inside the section leaves the camera where it was, and the player cannot go
		// left of its edge.
		assertEquals(cameraX, game.getInt("cameraX"));
		assertTrue(game.playerInt("x") >> 8 >= cameraX);
		game.teleport(width * 2 / 3 * 24 + 30, 288);
		game.frames(2);
		assertFalse((Boolean) game.get("scrollActive"));
	}

	@Test
	public void theSecretLevelFollowsLevelElevenAndItsCutsceneLeadsBack() throws Exception {
		GameHarness game = GameHarness.atLevel(11, false);
		game.walkToTheEnd();
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(9, game.state());
		// Finishing level 11 leads into level 24, the secret level.
		assertEquals(24, game.getInt("currentLevel"));
		game.awaitLevel();
		game.readStory();
		walkToCutscene(game, 280);
		game.frames(2);
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(9, game.state());
		assertEquals(12, game.getInt("currentLevel"));
	}

	@Test
	public void theEndingFollowsTheLastLevelAndTheLeftSoftKeyLeavesIt() throws Exception {
		GameHarness game = GameHarness.atLevel(23, false);
		// the boss waits at the end of the last level
		game.teleport(game.actorInt("levelLength") - 20, 288);
		beatBoss(game);
		game.walkToTheEnd();
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(40, game.state());
		assertNull(game.player());
		game.frames(60);
		assertTrue(game.getInt("activeActorCount") > 1);
		Object parade = game.findActor("sprite", 0);
		int x = GameHarness.intOf(parade, "x");
		game.frame();
		// The parade actor moves 2 pixels (512 units) each frame.
		assertEquals(x + 512, GameHarness.intOf(parade, "x"));
		assertEquals(0x103060, game.pixel(2, 2));
		game.press(GameHarness.LEFT_SOFT);
		assertEquals(47, game.state());
		game.until(7, 200);
	}
}
