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
 *
 * A level actor's record (GameCanvas.parseActorData) holds its type at byte 2, x and y in pixels at
 * bytes 8 and 10, a parameter at byte 12 and more parameters from byte 22. Types below classCount
 * are classes; the others are prefabs, whose sprite is prefabs[0][type - classCount]: the player
 * (sprite 0), the oyster (37), bubbles (38), moving platforms (39), the items (42 to 47), the
 * background bands (1 to 7), then the story text, cutscene and scrolling triggers, which are not
 * drawn.
 */
public final class Actor {

	// kinds: column 3 of a class row, or given by the prefab
	public static final int KIND_PLAYER = 0;
	public static final int KIND_CREATURE = 1;
	public static final int KIND_ITEM = 2;
	public static final int KIND_PLATFORM = 3;
	public static final int KIND_SCENERY = 4;
	public static final int KIND_BOSS = 5;
	public static final int KIND_BONUS = 6;
	public static final int KIND_BAND = 7;
	public static final int KIND_EFFECT = 8;
	public static final int KIND_HAZARD = 9;
	public static final int KIND_STORY = 10;
	public static final int KIND_TRIGGER = 11;
	public static final int KIND_SCROLL = 12;
	public static final int KIND_PART = 13;
	public static final int KIND_PARADE = 14;

	// prefab numbers, record type less classCount
	public static final int PREFAB_PLAYER = 0;
	public static final int PREFAB_OYSTER = 1;
	public static final int PREFAB_BUBBLES = 2;
	public static final int PREFAB_PLATFORM = 3;
	public static final int PREFAB_FIRST_ITEM = 4;
	public static final int PREFAB_FIRST_BAND = 10;
	public static final int PREFAB_STORY = 17;
	public static final int PREFAB_CUTSCENE = 18;

	// AI patterns, column 0 of an AI row
	public static final int AI_SWIM = 1;
	public static final int AI_BOB = 2;
	public static final int AI_CHASE = 3;

	// the player's actions, each played as the animation of the same number
	public static final int ACTION_STAND = 0;
	public static final int ACTION_WALK = 1;
	public static final int ACTION_JUMP = 2;
	public static final int ACTION_FALL = 3;
	public static final int ACTION_CATCH = 4;
	public static final int ACTION_HURT = 5;
	public static final int ACTION_DIE = 6;
	public static final int ACTION_WIN = 7;

	// the player's tuning, in 1/256 pixels and ticks
	public static final int GRAVITY = 192;
	public static final int MAX_FALL = 8 << 8;
	public static final int WALK_SPEED = 3 << 8;
	public static final int DASH_SPEED = 6 << 8;
	public static final int DASH_TICKS = 12;
	public static final int CATCH_TICKS = 8;
	public static final int CATCH_REACH = 28;
	public static final int COMBO_TICKS = 40;
	public static final int DEATH_TICKS = 30;
	public static final int START_HEALTH = 6;
	public static final int MAX_POWER = 4;
	public static final int BODY_WIDTH = 16;
	public static final int BODY_HEIGHT = 30;
	public static final int BONUS_SCORE = 500;
	public static final int BOSS_RECOVERY = 20;
	public static final int LETTERBOX = 24;
	// the string of the ending's text
	public static final int ENDING_TEXT = 108;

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

	public static int levelStartScore;
	public static int checkpoint;
	public static int comboTimer;
	public static int invincibleTime;
	public static int flashTime;
	public static int deathTime;
	public static int dashTime;
	public static int catchTime;
	public static int endingScroll;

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
	public int param;
	public int range;
	public boolean playOnce;
	public boolean onGround;
	public int hits;
	public int recovery;
	public int keyframe;
	public Actor owner;

	public boolean activate(short shell, int id) {
		reset();
		shellId = shell;
		actorId = id;
		return true;
	}

	public boolean deactivate() {
		drawLayer = -1;
		if (attachedActor == this) {
			attachedActor = null;
		}
		return true;
	}

	/**
	 * Empties the shell's actor: no class, no sprite, not drawn.
	 */
	public void reset() {
		classId = -1;
		sprite = -1;
		kind = KIND_EFFECT;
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
		onGround = false;
		hits = 0;
		recovery = 0;
		keyframe = -1;
		owner = null;
	}

	/**
	 * A level actor from its record.
	 */
	public void init() {
		byte[] data = GameCanvas.levelData;
		int pos = GameCanvas.actorOffsets[actorId];
		x = (short) GameCanvas.readBigEndian(data, pos + 8, 2) << 8;
		y = (short) GameCanvas.readBigEndian(data, pos + 10, 2) << 8;
		homeX = x;
		homeY = y;
		param = (short) GameCanvas.readBigEndian(data, pos + 12, 2);
		range = GameCanvas.readBigEndian(data, pos, 2) > 16 ? (short) GameCanvas.readBigEndian(data, pos + 22, 2) : 0;
		int type = GameCanvas.readBigEndian(data, pos + 2, 2);
		if (type < classParams.length) {
			setClass(type);
			if (kind == KIND_BOSS) {
				startBoss();
			}
			return;
		}
		int prefab = type - classParams.length;
		sprite = prefabs[0][prefab];
		if (prefab >= PREFAB_FIRST_ITEM && prefab < PREFAB_FIRST_BAND) {
			kind = KIND_ITEM;
			drawLayer = 2;
			return;
		}
		if (prefab >= PREFAB_FIRST_BAND && prefab < PREFAB_STORY) {
			// a band drawn across the screen at screen height y; param is its layer, range its
			// parallax rate
			kind = KIND_BAND;
			drawLayer = param;
			return;
		}
		switch (prefab) {
		case PREFAB_PLAYER:
			kind = KIND_PLAYER;
			drawLayer = 4;
			startLevel();
			break;
		case PREFAB_OYSTER:
			kind = KIND_BONUS;
			drawLayer = 2;
			break;
		case PREFAB_BUBBLES:
			kind = KIND_SCENERY;
			drawLayer = 1;
			break;
		case PREFAB_PLATFORM:
			// param is the axis (0 across, 1 up and down), range the distance; the speed is at
			// least the platform minimum on that axis
			kind = KIND_PLATFORM;
			drawLayer = 3;
			vx = param == 0 ? Math.max(platformMinHorizontalSpeed, 1 << 8) : Math.max(platformMinVerticalSpeed, 1 << 8);
			break;
		case PREFAB_STORY:
			// param is the string of its text; the text box is drawn above everything
			kind = KIND_STORY;
			drawLayer = 20;
			break;
		case PREFAB_CUTSCENE:
			// param is a level actor the cutscene needs in view, or -1
			kind = KIND_TRIGGER;
			break;
		default:
			// param is the scroll mode the section starts, or -1 where it ends
			kind = KIND_SCROLL;
			break;
		}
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

	/**
	 * The player starts the level: full health, no power, no combo, and the progress bar of the
	 * level's checkpoints.
	 */
	private void startLevel() {
		player = this;
		// a timed level: param ticks to reach the end
		timerActive = param > 0;
		timer = param;
		levelStartScore = score;
		maxHealth = START_HEALTH;
		health = maxHealth;
		healthBefore = health;
		for (int i = 0; i < powerLevels.length; i++) {
			powerLevels[i] = 0;
		}
		comboCount = 0;
		comboActive = false;
		comboTimer = 0;
		invincibleTime = 0;
		flashTime = 0;
		deathTime = 0;
		dashTime = 0;
		catchTime = 0;
		checkpoint = 0;
		progress = 0;
		short[] checkpoints = levelCheckpoints[GameCanvas.currentLevel];
		levelLength = checkpoints[checkpoints.length - 1];
		GameCanvas.computeProgressMarks();
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraFrozen = false;
		setAction(ACTION_STAND);
	}

	public void update() {
		switch (kind) {
		case KIND_PLAYER:
			updatePlayer();
			break;
		case KIND_PLATFORM:
			int before = x;
			int beforeY = y;
			moveBackAndForth();
			if (attachedActor == this && player != null) {
				player.x += x - before;
				player.y += y - beforeY;
			}
			break;
		case KIND_EFFECT:
			if (animationDone) {
				GameCanvas.deactivateActor(shellId);
				return;
			}
			break;
		case KIND_STORY:
			updateStory();
			return;
		case KIND_TRIGGER:
			if ((GameCanvas.actorFlags[actorId] & 0x40) == 0 && !GameCanvas.cutsceneActive && reached()) {
				triggerCutscene();
			}
			return;
		case KIND_SCROLL:
			if (reached()) {
				if (param >= 0) {
					GameCanvas.scrollActive = true;
					GameCanvas.scrollMode = param;
				} else {
					GameCanvas.resetScroll();
				}
				GameCanvas.actorFlags[actorId] |= 4;
				GameCanvas.deactivateActor(shellId);
			}
			return;
		case KIND_PART:
			// a part of the boss, beside it on the side its param says
			if (boss != owner) {
				GameCanvas.deactivateActor(shellId);
				return;
			}
			x = owner.x + (owner.flipped ? -param : param);
			y = owner.y;
			flipped = owner.flipped;
			break;
		case KIND_PARADE:
			// the ending: across the screen and round again
			x += vx;
			if (x >> 8 > 260) {
				x = -20 << 8;
			}
			break;
		case KIND_BAND:
			// the band moves against the camera by range pixels a parallax step
			if (scrollDirection == 1) {
				counter -= range;
			} else if (scrollDirection == 2) {
				counter += range;
			}
			break;
		case KIND_SCENERY:
		case KIND_CREATURE:
		case KIND_HAZARD:
		case KIND_BOSS:
			if (classId >= 0) {
				think();
			} else {
				rise();
			}
			if (recovery > 0) {
				recovery--;
			}
			if (kind != KIND_SCENERY && kind != KIND_BOSS && !GameCanvas.isLoadingScreen && farOutOfView()) {
				GameCanvas.deactivateActor(shellId);
				return;
			}
			break;
		default:
			break;
		}
		advanceFrame();
	}

	/**
	 * Whether the player has come up to this trigger: level with it or past it.
	 */
	private boolean reached() {
		if (player == null || deathTime > 0) {
			return false;
		}
		if (scrollsDown()) {
			return player.y >= y;
		}
		return player.x >= x;
	}

	/**
	 * The level that scrolls down by itself measures progress downwards.
	 */
	private static boolean scrollsDown() {
		return GameCanvas.currentLevel == GameCanvas.verticalScrollLevel;
	}

	/**
	 * Story text: once the player reaches it, play stops in state 16 and this actor shows the
	 * text until the player has read it; then it is gone for good.
	 */
	private void updateStory() {
		if (dialogActive) {
			return;
		}
		if (counter > 0) {
			GameCanvas.actorFlags[actorId] |= 4;
			GameCanvas.deactivateActor(shellId);
			return;
		}
		if (reached()) {
			counter = 1;
			GameCanvas.loadDialogLines(GameCanvas.stringTable[param]);
			GameCanvas.storyFinished = false;
			dialogActive = true;
			GameCanvas.changeState(16);
		}
	}

	/**
	 * Starts the cutscene that lists this trigger, with the camera on the trigger while it plays.
	 */
	private void triggerCutscene() {
		int cutscene = GameCanvas.findCutsceneForActor(actorId);
		if (cutscene < 0) {
			return;
		}
		GameCanvas.currentCutscene = cutscene;
		GameCanvas.cutsceneTrigger = actorId;
		GameCanvas.cutsceneActor = this;
		GameCanvas.cutsceneActive = true;
		GameCanvas.forceSpawnActor = param;
		GameCanvas.cameraFollowX = -1;
		GameCanvas.cameraFollowY = -1;
		GameCanvas.cameraOverrideX = x >> 8;
		GameCanvas.cameraOverrideY = y >> 8;
		trackedActor = this;
	}

	/**
	 * A boss arrives: bossMode, with its hits to take; boss 3 (class 27) brings its two parts,
	 * sprites 49 and 50.
	 */
	private void startBoss() {
		boss = this;
		bossMode = true;
		hits = classParams[classId][4];
		if (classId == 27) {
			for (int i = 0; i < 2; i++) {
				Actor part = spawn(49 + i, 0, x >> 8, y >> 8, false);
				if (part != null) {
					part.kind = KIND_PART;
					part.owner = this;
					part.param = i == 0 ? -40 : 40;
					part.drawLayer = 2;
				}
			}
		}
	}

	/**
	 * A catch that reaches the boss costs it a hit, shakes the screen and throws it back; it then
	 * takes no hit for BOSS_RECOVERY ticks. The last hit beats it: its special value multiplies its
	 * score, the summary shows it as the level's special item, and the level tune comes back.
	 */
	private void hitBoss(Actor other) {
		if (other.recovery > 0) {
			return;
		}
		GameCanvas.shakeActive = true;
		GameCanvas.shakeFrames = 6;
		other.x += flipped ? -24 << 8 : 24 << 8;
		other.homeX = other.x;
		if (--other.hits > 0) {
			other.recovery = BOSS_RECOVERY;
			lockedActor = other;
			return;
		}
		specialIndex = other.classId - 25;
		specialFlag = true;
		score += classParams[other.classId][5] * specialValues[specialIndex];
		GameCanvas.countItemPickup(other.sprite);
		boss = null;
		bossMode = false;
		lockedActor = null;
		remove(other);
		RA.canvas.playTrack(2, -1);
	}

	/**
	 * Moves by the class's AI row.
	 */
	private void think() {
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
		case AI_CHASE:
			// swims towards the player while it is within range pixels of home
			if (player != null && Math.abs(player.x - homeX) < ai[1] << 8) {
				flipped = player.x < x;
				x += flipped ? -vx : vx;
				y += player.y - (BODY_HEIGHT << 7) > y ? vx / 2 : -vx / 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Bubbles rise a pixel a tick; above the view they start again below it, somewhere across it.
	 */
	private void rise() {
		y -= 256;
		if (y >> 8 < GameCanvas.cameraY - 20) {
			y = GameCanvas.cameraY + Viewport.height + 10 << 8;
			x = GameCanvas.cameraX + GameCanvas.randomRange(0, 239) << 8;
		}
	}

	/**
	 * A platform goes range pixels from home along its axis and back, vx a tick.
	 */
	private void moveBackAndForth() {
		int offset = param == 0 ? x - homeX : y - homeY;
		if (offset >= range << 8) {
			flipped = true;
		} else if (offset <= 0) {
			flipped = false;
		}
		int step = flipped ? -vx : vx;
		if (param == 0) {
			x += step;
		} else {
			y += step;
		}
	}

	/**
	 * Offset in fixed point of a triangle wave of the given height and period at tick t.
	 */
	private static int bob(int range, int period, int t) {
		int half = period / 2;
		int phase = t < half ? t : period - t;
		return (range << 8) * phase / half - (range << 7);
	}

	private boolean farOutOfView() {
		int px = x >> 8;
		return px < GameCanvas.cameraX - 200 || px > GameCanvas.cameraX + 440;
	}

	/**
	 * One tick of the player: the keys, gravity and the map, the creatures it touches, the
	 * checkpoints and the end of the level.
	 */
	private void updatePlayer() {
		if (deathTime > 0) {
			vy = Math.min(vy + GRAVITY, MAX_FALL);
			y += vy;
			if (--deathTime == 0) {
				loseLife();
			}
			advanceFrame();
			return;
		}
		if (invincibleTime > 0) {
			invincibleTime -= 256;
		}
		if (flashTime > 0) {
			flashTime -= 256;
			if (flashTime <= 0) {
				healthBefore = health;
			}
		}
		if (comboActive && --comboTimer <= 0) {
			comboActive = false;
			comboCount = 0;
		}
		// after a cutscene the camera follows the player again
		if (!GameCanvas.cutsceneActive && GameCanvas.cameraFollowX < 0) {
			GameCanvas.cameraFollowX = 0;
			GameCanvas.cameraFollowY = 0;
			trackedActor = null;
		}
		// on a timed level running out of time costs a life
		if (timerActive && !GameCanvas.cutsceneActive && --timer <= 0) {
			die();
			return;
		}
		// walking, a double tap dashes
		if (GameCanvas.isKeyDoubleTapped(12)) {
			dashTime = DASH_TICKS;
		}
		int speed = dashTime > 0 ? DASH_SPEED : WALK_SPEED;
		if (dashTime > 0) {
			dashTime--;
		}
		int dx = 0;
		if (GameCanvas.isKeyHeld(4)) {
			dx = -speed;
			flipped = true;
		} else if (GameCanvas.isKeyHeld(8)) {
			dx = speed;
			flipped = false;
		}
		if (GameCanvas.keyJustPressed(1) && (onGround || attachedActor != null)) {
			vy = -jumpVelocity;
			onGround = false;
			attachedActor = null;
		}
		if (GameCanvas.keyJustPressed(1048576 | 512) && catchTime == 0) {
			catchTime = CATCH_TICKS;
		}
		moveX(dx);
		moveY();
		if (y >> 8 > GameCanvas.mapPixelHeights[0] + 48) {
			die();
			return;
		}
		touchActors();
		if (catchTime > 0) {
			catchTime--;
		}
		// progress and checkpoints, downwards on the level that scrolls down
		progress = Math.max(0, Math.min((scrollsDown() ? y : x) >> 8, levelLength));
		short[] checkpoints = levelCheckpoints[GameCanvas.currentLevel];
		while (checkpoint + 1 < checkpoints.length - 1 && progress >= checkpoints[checkpoint + 1]) {
			checkpoint++;
		}
		// the camera looks ahead of the player
		int ahead = flipped ? -40 : 40;
		cameraOffsetX += ahead > cameraOffsetX ? 4 : ahead < cameraOffsetX ? -4 : 0;
		// a boss keeps the level from ending while it lives
		if (progress >= levelLength && deathTime == 0 && boss == null) {
			finishLevel();
			return;
		}
		int action = catchTime > 0 ? ACTION_CATCH : flashTime > 0 && invincibleTime > invincibilityDuration - damageFlashDuration ? ACTION_HURT
				: !onGround && attachedActor == null ? vy < 0 ? ACTION_JUMP : ACTION_FALL : dx != 0 ? ACTION_WALK : ACTION_STAND;
		if (action != actionState) {
			setAction(action);
		}
		advanceFrame();
	}

	/**
	 * The tile frame of map layer 0 at a pixel, 127 for none; the sides of the map are walls.
	 */
	private static int tileAt(int px, int py) {
		if (px < 0 || px >= GameCanvas.mapPixelWidths[0]) {
			return 0;
		}
		if (py < 0 || py >= GameCanvas.mapPixelHeights[0]) {
			return 127;
		}
		// layer 1 keeps the map's own size, which an auto-scrolling level repeats endlessly
		int width = GameCanvas.mapWidths[1];
		return GameCanvas.mapLayers[0][py / 24 % GameCanvas.mapHeights[1] * width + px / 24 % width] & 0x7f;
	}

	private void moveX(int dx) {
		int newX = x + dx;
		int edge = (newX >> 8) + (dx > 0 ? BODY_WIDTH / 2 : -BODY_WIDTH / 2);
		// the body's top, middle and bottom rows
		for (int py = (y >> 8) - BODY_HEIGHT; py < y >> 8; py += BODY_HEIGHT / 2 - 1) {
			if (tileAt(edge, py) == 0) {
				return;
			}
		}
		if (dx != 0) {
			x = newX;
		}
	}

	/**
	 * Falls onto ground tiles ('#', frame 0), onto platform tiles (frame 1) and moving platforms
	 * only from above; rising stops under ground tiles.
	 */
	private void moveY() {
		Actor platform = attachedActor;
		if (platform != null) {
			if (Math.abs(platform.x - x) > (platform.width() / 2 + BODY_WIDTH / 2) << 8) {
				attachedActor = null;
			} else {
				y = platform.top() << 8;
				vy = 0;
				return;
			}
		}
		vy = Math.min(vy + GRAVITY, MAX_FALL);
		int feetOffset = platformFeetOffset[0][powerType];
		int feet = (y >> 8) + feetOffset;
		int newFeet = (y + vy >> 8) + feetOffset;
		if (vy >= 0) {
			int tileTop = newFeet / 24 * 24;
			int tile = tileAt(x >> 8, newFeet);
			if ((tile == 0 || tile == 1) && feet <= tileTop) {
				y = tileTop - feetOffset << 8;
				vy = 0;
				onGround = true;
				return;
			}
			for (int shell = GameCanvas.activeHead; shell >= 0; shell = GameCanvas.actorNext[shell]) {
				Actor other = GameCanvas.actors[shell];
				if (other.kind == KIND_PLATFORM && feet <= other.top() && newFeet >= other.top()
						&& Math.abs(other.x - x) <= (other.width() / 2 + BODY_WIDTH / 2) << 8) {
					attachedActor = other;
					y = other.top() << 8;
					vy = 0;
					return;
				}
			}
		} else if (tileAt(x >> 8, (y + vy >> 8) - BODY_HEIGHT) == 0) {
			vy = 0;
		}
		y += vy;
		onGround = false;
	}

	private int width() {
		SpriteDef def = GameCanvas.spriteDefs[sprite];
		return def.sheet == null ? 24 : def.getFrameWidth(0);
	}

	private int top() {
		return (y >> 8) - 8;
	}

	/**
	 * What the player touches: items and the oyster are taken, creatures within the catch are
	 * caught when its power is enough, and creatures too strong for it, or hazards, hurt.
	 */
	private void touchActors() {
		short[] body = tempRect;
		// the next shell is taken first, since what is caught or taken leaves the active list
		int next;
		for (int shell = GameCanvas.activeHead; shell >= 0; shell = next) {
			next = GameCanvas.actorNext[shell];
			Actor other = GameCanvas.actors[shell];
			bodyRect(body);
			switch (other.kind) {
			case KIND_ITEM:
			case KIND_BONUS:
				if (other.overlaps(body) || other.kind == KIND_BONUS && catchTime > 0 && other.overlaps(catchRect(body))) {
					take(other);
				}
				break;
			case KIND_CREATURE:
			case KIND_HAZARD:
			case KIND_BOSS:
				// a boss hurts whenever it touches the player, a creature only while too strong
				boolean strong = other.kind == KIND_HAZARD || classParams[other.classId][8] > powerLevels[powerType];
				if (catchTime > 0 && !strong && other.overlaps(catchRect(body))) {
					if (other.kind == KIND_BOSS) {
						hitBoss(other);
					} else {
						catchCreature(other);
					}
				} else if ((strong || other.kind == KIND_BOSS) && other.overlaps(bodyRect(body))) {
					hurt(classParams[other.classId][9]);
				}
				break;
			default:
				break;
			}
			if (deathTime > 0) {
				return;
			}
		}
	}

	private short[] bodyRect(short[] rect) {
		rect[0] = (short) ((x >> 8) - BODY_WIDTH / 2);
		rect[1] = (short) ((y >> 8) - BODY_HEIGHT);
		rect[2] = (short) ((x >> 8) + BODY_WIDTH / 2);
		rect[3] = (short) (y >> 8);
		return rect;
	}

	/**
	 * The reach of a catch: CATCH_REACH pixels in front of the body.
	 */
	private short[] catchRect(short[] rect) {
		bodyRect(rect);
		GameCanvas.offsetRect(rect, flipped ? -CATCH_REACH : CATCH_REACH, 0);
		return rect;
	}

	/**
	 * Whether this actor's box (class width and height round its position, 24 pixels for a prefab)
	 * overlaps rect.
	 */
	private boolean overlaps(short[] rect) {
		int w = classId >= 0 ? classParams[classId][6] : 24;
		int h = classId >= 0 ? classParams[classId][7] : 24;
		int cx = x >> 8;
		int cy = kind == KIND_BONUS ? (y >> 8) - h / 2 : y >> 8;
		return cx - w / 2 < rect[2] && cx + w / 2 > rect[0] && cy - h / 2 < rect[3] && cy + h / 2 > rect[1];
	}

	/**
	 * Removes a level actor for good: flag 4 keeps the spawn loop from bringing it back.
	 */
	private static void remove(Actor other) {
		if (other.actorId >= 0) {
			GameCanvas.actorFlags[other.actorId] |= 4;
		}
		spawn(41, 6, other.x >> 8, other.y >> 8, true);
		GameCanvas.deactivateActor(other.shellId);
	}

	private void take(Actor item) {
		switch (item.sprite) {
		case 37:
			score += BONUS_SCORE;
			break;
		case 42:
			health = maxHealth;
			healthBefore = health;
			break;
		case 43:
			lives++;
			break;
		default:
			// items 44 to 47 choose power type 0 to 3 and raise its level
			powerType = item.sprite - 44;
			if (powerLevels[powerType] < MAX_POWER) {
				powerLevels[powerType]++;
			}
			break;
		}
		remove(item);
	}

	/**
	 * A catch scores the class's score times the combo, which grows while catches follow each
	 * other within COMBO_TICKS.
	 */
	private void catchCreature(Actor creature) {
		comboCount++;
		comboActive = true;
		comboTimer = COMBO_TICKS;
		GameCanvas.resetDigitAnim();
		score += classParams[creature.classId][5] * comboCount;
		GameCanvas.countItemPickup(creature.sprite);
		grabbedActor = creature;
		remove(creature);
		grabbedActor = null;
	}

	/**
	 * Loses damage health unless still invincible; at no health the player dies.
	 */
	public void hurt(int damage) {
		if (invincibleTime > 0 || deathTime > 0) {
			return;
		}
		healthBefore = health;
		health = Math.max(0, health - damage);
		flashTime = damageFlashDuration;
		invincibleTime = invincibilityDuration;
		comboActive = false;
		comboCount = 0;
		GameCanvas.shakeActive = true;
		GameCanvas.shakeFrames = 4;
		if (health == 0) {
			die();
		}
	}

	private void die() {
		health = 0;
		deathTime = DEATH_TICKS;
		vy = -deathBounceVelocity;
		attachedActor = null;
		cameraFrozen = true;
		setAction(ACTION_DIE);
	}

	/**
	 * After the death bounce: a life is lost and the player comes back at the last checkpoint it
	 * reached, or with no lives left the game is over: the name entry when the score beats the
	 * lowest local high score, else game over.
	 */
	private void loseLife() {
		lives--;
		cameraFrozen = false;
		if (lives <= 0) {
			lives = 0;
			GameCanvas.changeState(score > GameCanvas.bestScore ? 53 : 37);
			return;
		}
		timer = param;
		if (GameCanvas.scrollActive && !GameCanvas.autoScrollLevel) {
			GameCanvas.resetScroll();
		}
		int px = levelCheckpoints[GameCanvas.currentLevel][checkpoint] + 24;
		x = px << 8;
		y = 0;
		if (scrollsDown()) {
			// back into the shaft near the top of the screen
			x = 120 << 8;
			y = GameCanvas.cameraY + 60 << 8;
		} else {
			for (int py = 0; py < GameCanvas.mapPixelHeights[0]; py += 24) {
				if (tileAt(px, py) == 0 || tileAt(px, py) == 1) {
					y = py << 8;
					break;
				}
			}
		}
		vy = 0;
		health = maxHealth;
		healthBefore = health;
		invincibleTime = invincibilityDuration;
		setAction(ACTION_STAND);
	}

	/**
	 * The level is cleared: its score goes to the total score, and the summary follows.
	 */
	private void finishLevel() {
		totalScore += score - levelStartScore;
		setAction(ACTION_WIN);
		GameCanvas.changeState(32);
	}

	/**
	 * Plays this actor's keyframes of the running cutscene at GameCanvas.cutsceneTick. A keyframe
	 * is 8 bytes: its tick, the action, a spare byte, x and y in pixels, and flags (bit 1: facing
	 * left, bit 4: leaves the level). Between two keyframes the actor moves in a straight line.
	 */
	public void updateCutscene() {
		byte[] frames = GameCanvas.cutsceneFrames[GameCanvas.currentCutscene][cutsceneIndex];
		int tick = GameCanvas.cutsceneTick;
		if (tick == 0) {
			keyframe = -1;
		}
		int k = 0;
		while (k + 8 < frames.length && (frames[k + 8] & 0xff) <= tick) {
			k += 8;
		}
		if (k != keyframe) {
			keyframe = k;
			byte flags = frames[k + 7];
			if ((flags & 4) != 0) {
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.deactivateActor(shellId);
				return;
			}
			flipped = (flags & 1) == 1;
			setAction(frames[k + 1] & 0xff);
		}
		int fromX = GameCanvas.makeShort(frames[k + 3], frames[k + 4]);
		int fromY = GameCanvas.makeShort(frames[k + 5], frames[k + 6]);
		x = fromX << 8;
		y = fromY << 8;
		if (k + 8 < frames.length) {
			int start = frames[k] & 0xff;
			int length = (frames[k + 8] & 0xff) - start;
			x += (GameCanvas.makeShort(frames[k + 11], frames[k + 12]) - fromX << 8) / length * (tick - start);
			y += (GameCanvas.makeShort(frames[k + 13], frames[k + 14]) - fromY << 8) / length * (tick - start);
		}
		if (this == trackedActor) {
			GameCanvas.cameraOverrideX = x >> 8;
			GameCanvas.cameraOverrideY = y >> 8;
		}
		advanceFrame();
	}

	public void draw(Graphics graphics) {
		if (kind == KIND_STORY) {
			drawStory(graphics);
			return;
		}
		if (sprite < 0 || kind == KIND_TRIGGER || kind == KIND_SCROLL || GameCanvas.spriteSheets[sprite] == null) {
			return;
		}
		// blinks while invincible
		if (this == player && invincibleTime > 0 && deathTime == 0 && (GameCanvas.frameCounter & 1) != 0) {
			return;
		}
		SpriteDef def = GameCanvas.spriteDefs[sprite];
		def.sheet = GameCanvas.spriteSheets[sprite];
		int frame = def.animations[animation][animFrame * 2];
		if (kind == KIND_BAND) {
			int width = def.getFrameWidth(frame);
			for (int left = counter % width - width; left < 240; left += width) {
				def.draw(0, frame, left, y >> 8, false, false);
			}
			return;
		}
		def.draw(0, frame, (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY + GameCanvas.viewOffsetY, flipped, false);
	}

	/**
	 * The story text in a box at the bottom of the screen, with the system font.
	 */
	private void drawStory(Graphics graphics) {
		if (!dialogActive || GameCanvas.dialogLines == null) {
			return;
		}
		graphics.setColor(1056832);
		graphics.fillRect(0, 196, 240, 104);
		graphics.setColor(16777215);
		graphics.drawRect(2, 198, 235, 99);
		GameCanvas.drawTextBlock(GameCanvas.dialogLines[GameCanvas.dialogIndex], 0, 10, 206, 0, 0, 0, true, 0, 0, false);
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
			actor.kind = KIND_EFFECT;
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

	/**
	 * 1: a boss is fighting, 2: the level is timed, 4: a story is showing, 8: the player is off
	 * the ground.
	 */
	public static int getStatusFlags() {
		int flags = 0;
		if (bossMode) {
			flags |= 1;
		}
		if (timerActive) {
			flags |= 2;
		}
		if (dialogActive) {
			flags |= 4;
		}
		if (player != null && !player.onGround && attachedActor == null) {
			flags |= 8;
		}
		return flags;
	}

	/**
	 * The ending: the level is cleared away, and the player and the creatures of the last level
	 * swim across the screen under the ending text.
	 */
	public static void initEnding() {
		GameCanvas.unloadLevel(false);
		GameCanvas.resetScroll();
		int row = 0;
		for (int sprite = 0; sprite < GameCanvas.spriteSheets.length; sprite++) {
			if ((sprite == 0 || isCollectible(sprite)) && GameCanvas.spriteSheets[sprite] != null) {
				Actor actor = spawn(sprite, 1, -20 - row * 50, 250 - row % 3 * 40, false);
				actor.kind = KIND_PARADE;
				actor.vx = 2 << 8;
				actor.drawLayer = 1;
				row++;
			}
		}
		endingScroll = 0;
	}

	/**
	 * One frame of the ending, which state 40 paints by this call alone.
	 */
	public static void updateEnding() {
		Graphics graphics = GameCanvas.screenGraphics;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(1060960);
		graphics.fillRect(0, 0, 240, 320);
		GameCanvas.updateActors();
		GameCanvas.drawActors(graphics);
		// a key held makes the text rise faster
		endingScroll += GameCanvas.anyKeyHeld() ? 4 : 1;
	}

	/**
	 * The ending text rises from the bottom of the screen and stops near the top.
	 */
	public static void drawEnding() {
		int y = Math.max(20, 320 - endingScroll);
		GameCanvas.drawTextBlock(GameCanvas.stringTable[ENDING_TEXT], 0, 120, y, 1, 0, 0, true, 0, 0, false);
	}

	/**
	 * Black bars above and below the picture while a cutscene plays.
	 */
	public static void drawCutscene() {
		Graphics graphics = GameCanvas.screenGraphics;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, LETTERBOX);
		graphics.fillRect(0, 320 - LETTERBOX, 240, LETTERBOX);
	}
}
