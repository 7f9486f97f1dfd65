import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every thing in a level or behind the menus, held in one of GameCanvas's 200 shells, and the rules
 * that move them. Positions are 8-bit fixed point map pixels.
 *
 * A class row (string table 47 on, or 76 on behind the menus) gives per class: 0 sprite, 1 draw
 * layer, 2 AI row, 3 kind, 4 hits, 5 score, 6 width, 7 height, 8 required power level, 9 damage,
 * 10 idle animation, 11 moving animation, 12 speed in 1/256 pixels a tick, 13 special value. An AI
 * row gives a pattern, a range in pixels and a period in ticks.
 */
public final class Actor {

	// kinds, column 3 of a class row
	public static final int KIND_PLAYER = 0;
	public static final int KIND_CREATURE = 1;
	public static final int KIND_SCENERY = 4;

	// AI patterns, column 0 of an AI row
	public static final int AI_STILL = 0;
	public static final int AI_SWIM = 1;
	public static final int AI_BOB = 2;

	public static Actor player;
	public static Actor trackedActor;
	public static Actor boss;
	public static Actor grabbedActor;
	public static Actor attachedActor;
	public static Actor lockedActor;
	public static int score;
	public static int totalScore;
	public static int lives;
	public static int health;
	public static int healthBefore;
	public static int maxHealth;
	public static int comboCount;
	public static boolean comboActive;
	public static int timer;
	public static boolean timerActive;
	public static int progress;
	public static int levelLength;
	public static short[][] levelCheckpoints;
	public static int[] powerLevels = new int[4];
	public static short[][] classParams;
	public static int classParamCount = 14;
	public static int classCount;
	public static short[][] prefabs;
	public static short[][] aiData;
	public static byte[] specialValues;
	public static int specialIndex;
	public static boolean specialFlag;
	public static int secretLevel;
	public static int secretReturnLevel;
	public static boolean cameraFrozen;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int scrollAccum;
	public static int scrollDirection;
	public static int parallaxStep;
	public static int damageFlashDuration;
	public static int invincibilityDuration;
	public static int jumpVelocity;
	public static int deathBounceVelocity;
	public static int platformMinHorizontalSpeed;
	public static int platformMinVerticalSpeed;
	public static short[][] platformFeetOffset;
	public static boolean dialogActive;
	public static boolean bossMode;
	public static short[] tempRect = new short[4];

	public int shellId = -1;
	public int actorId;
	public int classId;
	public int x;
	public int y;
	public int drawLayer;
	public int cutsceneIndex;
	public int animFrame;
	public int animTime;
	public boolean flipped;
	public int actionState;
	public int powerType;
	public boolean animationDone;
	public int sprite;
	public int animation;
	public int kind;
	public int aiRow;
	public int homeX;
	public int homeY;
	public int vx;
	public int vy;
	public int counter;
	public boolean playOnce;

	public boolean activate(short shell, int id) {
		reset();
		shellId = shell;
		actorId = id;
		return true;
	}

	public boolean deactivate() {
		drawLayer = -1;
		return true;
	}

	/**
	 * Empties the shell's actor: no class, no sprite, not drawn.
	 */
	public void reset() {
		classId = -1;
		sprite = -1;
		drawLayer = -1;
		cutsceneIndex = -1;
		animation = 0;
		animFrame = 0;
		animTime = 0;
		animationDone = false;
		playOnce = false;
		flipped = false;
		actionState = 0;
		powerType = 0;
		vx = 0;
		vy = 0;
		counter = 0;
	}

	/**
	 * A level actor's record: class at byte 2, x and y in pixels at bytes 8 and 10.
	 */
	public void init() {
		byte[] data = GameCanvas.levelData;
		int pos = GameCanvas.actorOffsets[actorId];
		x = (short) GameCanvas.readBigEndian(data, pos + 8, 2) << 8;
		y = (short) GameCanvas.readBigEndian(data, pos + 10, 2) << 8;
		homeX = x;
		homeY = y;
		setClass(GameCanvas.readBigEndian(data, pos + 2, 2));
	}

	public void setClass(int id) {
		short[] row = classParams[id];
		classId = id;
		sprite = row[0];
		drawLayer = row[1];
		aiRow = row[2];
		kind = row[3];
		vx = row[12];
		playAnimation(row[10]);
	}

	public void update() {
		if (classId >= 0) {
			short[] ai = aiData[aiRow];
			switch (ai[0]) {
			case AI_SWIM:
				// swims to range pixels either side of home, and turns there
				x += flipped ? -vx : vx;
				if (x > homeX + (ai[1] << 8)) {
					flipped = true;
				} else if (x < homeX - (ai[1] << 8)) {
					flipped = false;
				}
				break;
			case AI_BOB:
				// rises and sinks by range pixels once a period
				counter = (counter + 1) % ai[2];
				y = homeY + bob(ai[1], ai[2], counter);
				break;
			default:
				break;
			}
		}
		advanceFrame();
	}

	/**
	 * Offset in fixed point of a triangle wave of the given height and period at tick t.
	 */
	private static int bob(int range, int period, int t) {
		int half = period / 2;
		int phase = t < half ? t : period - t;
		return (range << 8) * phase / half - (range << 7);
	}

	public void updateCutscene() {
	}

	public void draw(Graphics graphics) {
		if (sprite < 0 || GameCanvas.spriteSheets[sprite] == null) {
			return;
		}
		SpriteDef def = GameCanvas.spriteDefs[sprite];
		def.sheet = GameCanvas.spriteSheets[sprite];
		def.draw(0, def.animations[animation][animFrame * 2], (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY + GameCanvas.viewOffsetY, flipped, false);
	}

	/**
	 * An action is played as the animation of the same number.
	 */
	public void setAction(int action) {
		actionState = action;
		playAnimation(action);
	}

	public void playAnimation(int index) {
		animation = index;
		animFrame = 0;
		animTime = 0;
		animationDone = false;
	}

	/**
	 * One tick of the animation. At its end animationDone is set, and it starts over, or with
	 * playOnce keeps its last frame.
	 */
	public void advanceFrame() {
		if (sprite < 0) {
			return;
		}
		byte[] steps = GameCanvas.spriteDefs[sprite].animations[animation];
		if (++animTime < steps[animFrame * 2 + 1]) {
			return;
		}
		animTime = 0;
		if (++animFrame * 2 >= steps.length) {
			animationDone = true;
			animFrame = playOnce ? animFrame - 1 : 0;
		}
	}

	/**
	 * An actor outside the level's records: the given sprite playing one animation at (x, y) pixels.
	 */
	public static Actor spawn(int spriteIndex, int anim, int px, int py, boolean once) {
		Actor actor = GameCanvas.activateActor(-1, true);
		if (actor != null) {
			actor.sprite = spriteIndex;
			actor.drawLayer = 10;
			actor.x = px << 8;
			actor.y = py << 8;
			actor.playOnce = once;
			actor.playAnimation(anim);
		}
		return actor;
	}

	/**
	 * A copy of the pixels with every alpha scaled by alpha / 255.
	 */
	public static Image createAlphaImage(int[] argb, int width, int height, int alpha) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = ((argb[i] >>> 24) * alpha / 255) << 24 | argb[i] & 0xffffff;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Rows of numbers from the string table, one string a row, numbers separated by commas.
	 */
	public static short[][] parseTable(int firstString, int rows) {
		short[][] table = new short[rows][];
		for (int i = 0; i < rows; i++) {
			String text = GameCanvas.stringTable[firstString + i];
			int count = 1;
			for (int k = text.indexOf(','); k >= 0; k = text.indexOf(',', k + 1)) {
				count++;
			}
			table[i] = new short[count];
			int start = 0;
			for (int k = 0; k < count; k++) {
				int end = text.indexOf(',', start);
				if (end < 0) {
					end = text.length();
				}
				table[i][k] = (short) Integer.parseInt(text.substring(start, end).trim());
				start = end + 1;
			}
		}
		return table;
	}

	/**
	 * The bosses, sprites 33 to 36.
	 */
	public static boolean isSpecialItem(int spriteIndex) {
		return spriteIndex >= 33 && spriteIndex <= 36;
	}

	/**
	 * The creatures and bosses, sprites 8 to 36.
	 */
	public static boolean isCollectible(int spriteIndex) {
		return spriteIndex >= 8 && spriteIndex <= 36;
	}

	public static int getStatusFlags() {
		return 0;
	}

	public static void initEnding() {
	}

	public static void updateEnding() {
	}

	public static void drawEnding() {
	}

	public static void drawCutscene() {
	}
}
