/*
 * A MIDP game runs on one full-screen Canvas. paint acts as the per-frame state machine, keyed by
 * gameState. run re-posts itself through callSerially and asks for a repaint about every 75 ms.
 * Key events become bitmasks that are queued and sampled once per frame by updateKeys, so the
 * state code tests keysPressed and keysHeld rather than raw key codes. Menu and level resources
 * load in numbered steps behind a loading bar and then live in static arrays. Those arrays hold
 * tile layers drawn into a wrapping off-screen buffer and a pool of 200 actors linked into active
 * and free lists, spawned when their rectangles meet the camera view. Menus, rankings, settings
 * and an online panel share the fade, board, list-scroll and text helpers, while scores, progress
 * and user data persist in RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * When false, the constructor clears both online tips, main menu option 1 opens the local
	 * ranking (state 41) instead of the online panel (59), and the ranking screen offers no left
	 * soft key.
	 */
	public static boolean onlineEnabled = true;
	public static boolean hasPointerEvents;
	public final int[] keySequenceMasks = { 32, 128, 2048, 8192 };
	public static int keySequenceIndex;
	public static boolean useSystemFont = true;
	public static boolean cutsceneActive;
	/**
	 * Two tile sheets for the current level, one per map layer. prepareScrollBuffer drops them on
	 * auto-scroll levels once the whole map has been rendered into the buffer.
	 */
	public static SpriteSheet[] tilesets;
	/**
	 * Two paths per level: index level*2 feeds layer 0 and level*2+1 feeds layer 1 in
	 * loadTilesets.
	 */
	public static String[] tilesetPaths;
	/**
	 * Sprite file per sprite index; several indices share a file.
	 */
	public static final String[] resourcePaths = { "/player", "/bj1", "/m_bj1", "/bj4", "/m_bj4", "/bj5", "/m_bj5", "/sunshine", "/e1", "/e2",
		"/e3", "/e4", "/e5", "/e6", "/e7", "/e8", "/e9", "/e14", "/e11", "/e12", "/e13", "/e14", "/e15", "/e1",
		"/e4", "/e5", "/e6", "/e15", "/e12", "/e9", "/e13", "/e13", "/e8", "/boss1", "/boss2", "/boss3",
		"/boss4", "/oyster", "/sa", "/hk", "/hint", "/effect", "/item", "/item1", "/item2", "/item3", "/item4",
		"/item5", "/if", "/boss3_1", "/boss3_2", "/menu" };
	/**
	 * Loaded sheets, parallel to resourcePaths. An entry stays null until loadSprite loads that
	 * index, and unloadLevel(true) clears all of them again.
	 */
	public static SpriteSheet[] spriteSheets = new SpriteSheet[resourcePaths.length];
	/**
	 * Read from /a in state 0. Entries flagged as shared point at an earlier entry's object, and a
	 * definition's sheet field must be set from spriteSheets before it is drawn.
	 */
	public static SpriteDef[] spriteDefs;
	/**
	 * The raw /c entry for the current level: actor records followed by cutscene data, split up by
	 * parseActorData.
	 */
	public static byte[] levelData;
	public static int[] actorOffsets;
	/**
	 * Spawn rectangle of level actor i at [i*4 .. i*4+3] as left, top, right, bottom in world
	 * pixels, tested against viewRect.
	 */
	public static short[] actorRects;
	public static int resourceCount;
	public static Actor[] actors;
	/**
	 * actorNext and actorPrev link both the active list and the free list. resetActorList,
	 * activateActor and deactivateActor move each shell between the two, and -1 ends a list.
	 */
	public static short[] actorNext;
	public static short[] actorPrev;
	public static int activeHead;
	public static int freeHead;
	/**
	 * Draw order for one frame, rebuilt by drawActors as a list sorted by drawLayer.
	 */
	public static short[] zOrderNext;
	/**
	 * Shared cursor: updateActors keeps the next shell here before updating the current one, and
	 * drawActors walks its draw list with it.
	 */
	public static int drawCursor;
	/**
	 * Id given to an actor with no level id. It starts at -shell-64 and drops by 64 on each
	 * deactivation, so a handle kept from an earlier use of the shell no longer matches.
	 */
	public static int[] actorHandles;
	public static int activeActorCount;
	public static int layerCount = 2;
	public static int[] mapWidths;
	public static int[] mapHeights;
	public static byte[][] mapLayers;
	public static int[] mapPixelWidths;
	public static int[] mapPixelHeights;
	/**
	 * When false, drawMap fills the view with black instead of copying the tile buffer.
	 */
	public static boolean backgroundEnabled = true;
	/**
	 * Makes the next updateTileCache call redraw the whole visible tile range instead of only the
	 * newly exposed edges.
	 */
	public static boolean cameraReset;
	/**
	 * Inclusive tile range currently rendered into the wrapping buffer; updateTileCache compares
	 * it with the camera's range to find what to redraw.
	 */
	public static int cachedTileX0;
	public static int cachedTileX1;
	public static int cachedTileY0;
	public static int cachedTileY1;
	public static int bufferWidth;
	public static int bufferHeight;
	public static Image buffer;
	public static Graphics bufferGraphics;
	/**
	 * Screen y at which the map view starts in drawMap.
	 */
	public static int viewOffsetY = 0;
	/**
	 * Set in advanceLoading for the horizontal and vertical scroll levels, which render the whole
	 * map once and move the camera on their own.
	 */
	public static boolean autoScrollLevel = false;
	/**
	 * Zero-based level indices: loadStringResources stores the string-table value minus one.
	 */
	public static int horizontalScrollLevel = 10;
	public static int verticalScrollLevel;
	public static int cutsceneCount;
	/**
	 * Length of each cutscene in ticks; updateActors ends the scene when cutsceneTick reaches it.
	 */
	public static short[] cutsceneLengths;
	public static byte[] cutsceneActorCounts;
	public static short[][] cutsceneActorIds;
	/**
	 * For each cutscene and cast member, a run of 8-byte keyframes; skipCutscene reads the action,
	 * position and flags from the last one.
	 */
	public static byte[][][] cutsceneFrames;
	/**
	 * -1 means no cutscene. A non-negative value with cutsceneTick -1 makes updateActors call
	 * startCutscene on the next frame.
	 */
	public static int currentCutscene;
	public static int cutsceneTick;
	public static int cutsceneTime;
	/**
	 * Level actor id removed and flagged 0x40 by endCutscene.
	 */
	public static int cutsceneTrigger;
	public static Actor cutsceneActor;
	public static boolean cutsceneReady;
	/**
	 * When cameraFollowX or cameraFollowY is negative, the matching override coordinate replaces
	 * the player position as the camera target.
	 */
	public static int cameraOverrideX;
	public static int cameraOverrideY;
	public static int cameraFollowX;
	public static int cameraFollowY;
	public static int cameraX;
	public static int cameraY;
	/**
	 * World rectangle of the screen, refreshed by updateCamera and tested against actor spawn
	 * rectangles.
	 */
	public static short[] viewRect = new short[4];
	public static int prevCameraX;
	public static int prevCameraY;
	public static boolean scrollActive = false;
	/**
	 * 0 scrolls right, 1 scrolls up and 2 scrolls down; unloadLevel sets -1.
	 */
	public static int scrollMode;
	public static int actorCount;
	/**
	 * Bits read here: 0x10 spawns regardless of the view, 4 and 0x400 block spawning, and
	 * endCutscene sets 0x40 on the trigger actor.
	 */
	public static int[] actorFlags;
	public static int currentLevel;
	/**
	 * Shell of each active level actor, or -1 while it is not active.
	 */
	public static short[] actorSlots;
	public static int frameCounter;
	/**
	 * Level actor id spawned regardless of the view unless it carries flag 0x400; endCutscene
	 * resets it to -1.
	 */
	public static int forceSpawnActor = -1;
	public static boolean shakeActive = false;
	public static int shakeFrames = 0;
	/**
	 * The sign flips every frame while shaking, so the camera jitters by this many pixels up and
	 * down.
	 */
	public static int shakeAmplitude = 4;
	public static boolean isQuitting;
	public static long frameTimeNow;
	/**
	 * Time of the last repaint request; run compares it with the clock to pace frames.
	 */
	public static long lastRepaintTime;
	/**
	 * Sorted unlock steps: finishing the furthest level raises maxLevelReached to the first value
	 * above it.
	 */
	public static final byte[] unlockThresholds = { 2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24 };
	// per item: sprite index, required power level, times picked
	public static short[][] collectedItems = new short[5][3];
	/**
	 * Number of valid rows in collectedItems.
	 */
	public static int collectedCount;
	public static Actor summaryActor = null;
	/**
	 * Number of collected items already revealed on the level summary screen.
	 */
	public static int summaryShown = 0;
	/**
	 * Screen x of each inner checkpoint marker on the HUD progress bar.
	 */
	public static short[] progressMarks;
	public static int progressScale;
	public static Image comboXImage;
	public static Image comboDigitImage;
	public static boolean isDrawingHud;
	/**
	 * Progress from 0 to 100, shared by runLoadStep and advanceLoading and drawn as the loading
	 * percentage.
	 */
	public static int loadStep = 0;
	public static int gameState;
	/**
	 * Reset by changeState and frozen in states 11 and 4. totalTicks is reset too but keeps
	 * counting in every state.
	 */
	public static int stateTicks = 0;
	public static int totalTicks = 0;
	public static byte previousState;
	/**
	 * The first Graphics handed to paint. The static helpers draw through it, so they only work
	 * once paint has run.
	 */
	public static Graphics screenGraphics;
	public static boolean storyFinished = false;
	public static boolean storyStarted = false;
	public static Image[] logoImages;
	public static Image[] loadingImages;
	public static byte loadingScroll;
	public static Image mouseImage;
	public static int cursorBob;
	public static boolean showTitleScreen;
	public static Image[] boardImages;
	public static int menuHighlight = -1;
	public static Image menuBg;
	/**
	 * X where the last drawNumber or drawScore stopped, used to place the combo "x" mark just
	 * before the digits.
	 */
	public static int numberEndX;
	public static int digitAnimState;
	/**
	 * Half-height of the unfolding digit clip in drawScore; it grows by 3 per digit drawn until it
	 * reaches half the image height.
	 */
	public static int digitAnimHeight;
	/**
	 * Draw position of each main menu item sprite.
	 */
	public static final int[][] menuBoxes = { { 105, 110 }, { 140, 142 }, { 75, 170 }, { 170, 195 }, { 90, 220 }, { 120, 250 }, { 130, 281 } };
	/**
	 * Cursor position beside each main menu item.
	 */
	public static final int[][] menuCursorPositions = { { 42, 111 }, { 70, 140 }, { 12, 173 }, { 114, 191 }, { 22, 221 }, { 58, 251 }, { 72, 281 } };
	/**
	 * Frame loops from sprite 51: one row per menu item, and the last row animates the cursor.
	 */
	public static final byte[][] menuAnimFrames = { { 0, 0, 1, 1, 0, 0, 2, 2, 2 }, { 5, 5, 6, 6, 6, 5, 5, 7, 7 }, { 8, 8, 9, 9, 9, 8, 10, 10 },
		{ 11, 11, 11, 12, 12, 12, 11, 11, 13, 13 }, { 14, 14, 15, 15, 15, 15, 14, 14, 16, 16, 16, 16 },
		{ 17, 17, 18, 18, 18, 18, 17, 17, 19, 19, 19 }, { 21, 21, 22, 22, 22, 22, 21, 21, 23, 23, 23 },
		{ 20, 20, 24, 24, 24, 24, 20, 20, 25, 25, 25 } };
	public static byte menuAnimIndex;
	/**
	 * Six items at first; loadPlayTime raises this to seven once 30 days have passed since the
	 * first launch.
	 */
	public static byte menuItemCount = (byte) (menuAnimFrames.length - 2);
	/**
	 * Its length, four, sets the number of pause menu rows for updateMenuCursor.
	 */
	public static byte[] menuOptionCodes = { 9, 2, 8, 5 };
	public static Image titleBg;
	public static Image titleLogo;
	public static Image anyKeyImage;
	/**
	 * True while the menu scene is loaded; drawActors then skips the tile map, and loadSprite
	 * skips sprite 0.
	 */
	public static boolean isLoadingScreen;
	public static int dialogIndex = 0;
	// soft key button ids (rows of /button.png)
	public static byte softKeyNone = 0;
	public static byte softKeyLeft = 1;
	public static byte softKeyRight = 2;
	public static byte softKeyCancel = 4;
	public static byte softKeyConfirm = 5;
	public static int softKeyHelp = 6;
	public static int softKeySelect = 7;
	public static int softKeyBack = 8;
	public static int softKeyEdit = 9;
	public static int softKeyAlt = 10;
	public static int softKeyExtra = 11;
	public static Image buttonSheet;
	public static Image buttonBg;
	public static SpriteSheet bitmapFont;
	/**
	 * Y of the last line handled by drawTextBlock.
	 */
	public static int textResultY;
	/**
	 * Bitmap glyph indices are offset by this value times charsetLength to choose a colour block.
	 */
	public static int textColorIndex;
	public static int lineHeight = 20;
	public static String charset = "";
	public static int charsetLength;
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final Font largeFont = Font.getFont(0, 1, 16);
	public static Font currentFont;
	/**
	 * Per character of the current line: its bitmap glyph index, and whether a glyph that computed
	 * to index 0 is still drawn.
	 */
	public static short[] textBuffer = new short[300];
	public static boolean[] textRendered = new boolean[300];
	/**
	 * Whether music may play; playTrack does nothing while it is false.
	 */
	public boolean musicOn;
	public static int menuCursor;
	public static int selectedMenu;
	/**
	 * Highest level index selectable on the level map; it is saved to the "level" store.
	 */
	public static int maxLevelReached;
	/**
	 * Score part of the fifth, lowest, local record.
	 */
	public static int bestScore;
	/**
	 * Local records are a three-letter name followed by the score digits; web records use a
	 * four-character name.
	 */
	public static String[] localScores = new String[5];
	public static String[] webScores = new String[10];
	public static String playerName = "           ";
	public static String playerNameInput;
	/**
	 * Player's online rank, kept as the record after the ten web scores.
	 */
	public static String playerRank = "1";
	/**
	 * Message number shown by drawDialog; n shows messages[n - 1], and 0 shows nothing.
	 */
	public static byte dialogState;
	public static byte dialogTimer;
	public static String[] messages = { "\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", "\u64cd\u4f5c\u6210\u529f",
		"\u64cd\u4f5c\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
		"\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
		"\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
	/**
	 * keysHeld is the sampled mask, keysPressed holds bits that are new this frame, and keysRepeat
	 * holds a repeat within four frames.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keysRepeat;
	public static int keyHoldCandidate;
	public static int keyHoldCount;
	/**
	 * Live mask of keys down, changed directly by keyPressed and keyReleased.
	 */
	public static int keyBitmask;
	/**
	 * Ring buffer of key masks waiting for updateKeys. One slot stays empty, so at most five are
	 * pending.
	 */
	private static int[] keyQueue = new int[6];
	private static int keyQueueTail;
	private static int keyQueueHead;
	/**
	 * 90 entries each, read interleaved from /cfValue.
	 */
	public static short[] cosTable = new short[90];
	public static short[] sinTable = new short[90];
	/**
	 * End offsets of the entries in the last packed file opened, four bytes each.
	 */
	public static byte[] resourceIndex;
	public static int resourceEntryCount;
	public static String[] stringTable;
	public static String[] dialogLines;
	/**
	 * Per /a entry. Bit 7 marks a definition shared with the entry whose index is in the low seven
	 * bits.
	 */
	public static byte[] spawnFlags;
	public static int levelCount;
	public static DataInputStream resourceStream;
	public static Random random = new Random();
	/**
	 * Last track index started; track 2 in playTrack replays it.
	 */
	public int currentTrack = -1;
	private Player player = null;
	public static boolean flackMusicPlaying;
	public static String[] trackNames = { "menu_bgm", "level1", "level2", "level3", "level4", "level5", "boss_level" };
	/**
	 * Level-map group index from loadLevelMapImage; it chooses the gameplay track.
	 */
	public static byte trackOffset;
	/**
	 * 0 to 4, turned into a player volume of 0 to 100 in steps of 25.
	 */
	public static int volumeLevel = 0;
	/**
	 * Centre of each of six closing or opening wedges, in 8-bit fixed point.
	 */
	public static int[][] particlePositions = new int[6][2];
	public static int[] particleAngles = new int[6];
	public static int[][] particleVelocities = new int[6][2];
	public static int particleRadius = 8;
	public static int particleBaseAngle;
	/**
	 * Steps the wedges have moved out from the centre: state 55 counts it down and state 56 counts
	 * it back up to 20.
	 */
	public static int particleFrames = 20;
	public static Image arrowImage;
	public static Image arrowHeadImage;
	public static byte arrowBlinkPhase;
	public static int listWidth;
	public static int listHeight;
	public static int listX;
	public static int listY;
	/**
	 * Eased y of the first list line. The list steps it toward listY - listScrollOffset *
	 * listLineHeight.
	 */
	public static int listScrollTarget;
	/**
	 * Scroll position in whole lines.
	 */
	public static byte listScrollOffset = 0;
	public static Font listFont;
	public static int listLineHeight;
	public static int wrapStart = 0;
	public static int wrapEnd = 1;
	public static int listLineCount;
	/**
	 * Direction and position of the self-scrolling text in drawScrollingText.
	 */
	public static boolean marqueeDir;
	public static int marqueeY;
	public static byte marqueeTimer;
	/**
	 * The two help pages, wrapped to 130 px and chosen by selectedMenu minus 3.
	 */
	public static String[][] dialogPages;
	public static Image[] levelIcons;
	public static byte levelCursor;
	/**
	 * One row per level-map group, holding x,y pairs for each level marker.
	 */
	public static short[][] levelMarkerPositions;
	public static Image digitSheet;
	public static Image percentImage;
	public static Image levelMapImage;
	/**
	 * Levels per level-map image; the running totals 4, 11, 15, 20 and 25 mark where each image
	 * ends.
	 */
	public static final byte[] levelMapGroupSizes = { 4, 7, 4, 5, 5 };
	public static Image pauseMenuImage;
	public static boolean settingsOpen = false;
	public static int inputCaret;
	public static String nameEntry = "AAA";
	public static Image wordImage;
	public static Image gameOverImage;
	public static Image failImage;
	public static Image cursorImage;
	/**
	 * True while drawTransition runs its bars over the game screen.
	 */
	public static boolean transitionActive;
	public static boolean showLocalRanking = true;
	/**
	 * First ranking row shown, 0 or 5 for the ten web scores.
	 */
	public static byte rankOffset;
	public static Image[] hsImages;
	public static Image settingsImage;
	/**
	 * Alpha from 0 to 255 used by the fade steps, moved 40 per frame.
	 */
	public static int fadeLevel;
	public static boolean fadeOutDone;
	public static boolean fadeInDone;
	/**
	 * Saved ARGB pixels of images being faded, so each fade step starts from the originals.
	 */
	public static int[][] fadeSnapshots;
	public static int[] bgPixels;
	public static int[] titlePixels;
	public static boolean isTyping;
	public static byte typingBlink;
	public static boolean showNameTip = false;
	public static boolean showRankTip = false;
	public static byte messageTimer;
	public static short irisSpeed = 15;
	/**
	 * Height of each black bar in drawTransition, moved by irisSpeed per frame.
	 */
	public static short irisOffset;
	/**
	 * Online panel page: 0 menu or number entry, 1 web ranking, 2 entry list and details.
	 */
	public static byte flackMode;
	public static boolean isConfirmingPhone;
	public static boolean isEditingPhone;
	public static String[] flackLines;
	public static boolean isFlackListView = true;
	public static byte flackSelected;
	/**
	 * Y of the first entry row in the list view; moving past the fourth entry sets it to 20 to
	 * lift the list.
	 */
	public static int flackListY = 130;
	/**
	 * X of the selected entry's text while it scrolls sideways.
	 */
	public static int flackScrollX = 60;
	public static boolean flackScrollDir;
	public static String phoneInput = "           ";
	public static Image[] flackBgImages;
	/**
	 * Set by drawKeypad; pointerPressed then maps taps inside this box to digit keys.
	 */
	public static boolean pointerTextActive;
	public static int pointerBoxX;
	public static int pointerBoxY;
	public static int pointerBoxW;
	public static int pointerBoxH;
	public static String flackTitle;
	public static String[] flackEntries = new String[4];
	public static Image[] flackImages = new Image[4];
	public static String[] flackDetails = new String[4];
	public static String[] flackUrls = new String[4];

	private static void buildTilesetPaths() {
		// Each string from index 143 holds a numeric code: the tens become the first number and
		// the units the second, so code 23 gives "/b2_3". The strings are cleared after use.
		tilesetPaths = new String[levelCount * 2];
		for (int i = 0; i < levelCount * 2; i++) {
			int code = Integer.parseInt(stringTable[143 + i]);
			tilesetPaths[i] = new StringBuffer("/b").append(code / 10).append("_").append(code % 10).toString();
			stringTable[143 + i] = null;
		}
	}

	private static void allocateActors() {
		// The pool is fixed at 200 actors. resetActorList must link them before activateActor can
		// take any.
		actors = new Actor[200];
		actorNext = new short[200];
		actorPrev = new short[200];
		zOrderNext = new short[200];
		actorHandles = new int[200];
		for (int i = 0; i < 200; i++) {
			actors[i] = new Actor();
		}
	}

	private static void resetActorList() {
		// Every shell goes onto the free list in index order (0, 1, ... 199) and the active list
		// becomes empty. Each handle restarts at -i-64, so ids given out before a reset no longer
		// resolve.
		activeActorCount = 0;
		for (int i = 0; i < 200; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actors[i].shellId = -1;
			actors[i].reset();
			actorHandles[i] = -i - 64;
		}
		// The ends of the chain: shell 0 has no predecessor and shell 199 has no successor.
		actorPrev[0] = -1;
		actorNext[199] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	public static Actor activateActor(int actorId, boolean force) {
		short shell;
		// Returns null when the free list is empty.
		if ((shell = (short) freeHead) < 0) {
			return null;
		}
		// A level actor (id >= 0) is refused while it already owns a shell, unless force is set;
		// negative ids always get a fresh shell.
		boolean canActivate = !(actorId >= 0 && !force && (actorSlots[actorId] >= 0 || isSpawnBlocked()));
		// The actor itself may refuse activation, in which case the shell stays free.
		if (canActivate && actors[shell].activate(shell, actorId)) {
			if (actorId >= 0) {
				actorSlots[actorId] = shell;
			} else {
				// The shell's handle becomes the actor's id, which findActorShell maps back to
				// this shell.
				actorId = actors[shell].actorId = actorHandles[shell];
			}
			// The shell is popped off the free list and pushed onto the head of the active list,
			// so the newest actor is updated first.
			freeHead = actorNext[shell];
			if (freeHead >= 0) {
				actorPrev[freeHead] = -1;
			}
			actorNext[shell] = (short) activeHead;
			if (activeHead >= 0) {
				actorPrev[activeHead] = shell;
			}
			activeHead = shell;
			activeActorCount++;
			// init runs only for level actors, after the shell is linked and its slot recorded.
			if (actorId >= 0) {
				actors[shell].init();
			}
			return actors[shell];
		}
		return null;
	}

	public static Actor deactivateActor(int shell) {
		try {
			// If the actor refuses, nothing is unlinked and null is returned.
			if (!actors[shell].deactivate()) {
				return null;
			}
			int actorId;
			if ((actorId = actors[shell].actorId) >= 0) {
				actorSlots[actorId] = -1;
			} else {
				// Subtracting 64 keeps the low six bits, so the shell stays recoverable while
				// older handles stop matching: shell 5 goes from -69 to -133.
				actorHandles[shell] -= 64;
			}
			// The shell is unlinked from the active list, moving activeHead on when it was the
			// head.
			if (actorPrev[shell] >= 0) {
				actorNext[actorPrev[shell]] = actorNext[shell];
			} else {
				activeHead = actorNext[shell];
			}
			if (actorNext[shell] >= 0) {
				actorPrev[actorNext[shell]] = actorPrev[shell];
			}
			// The shell is pushed onto the head of the free list, so the next activation reuses it
			// first.
			actorPrev[shell] = -1;
			actorNext[shell] = (short) freeHead;
			if (freeHead >= 0) {
				actorPrev[freeHead] = (short) shell;
			}
			freeHead = shell;
			activeActorCount--;
			return actors[shell];
		} catch (Exception e) {
			// Any exception, such as a negative shell index, is reported as null.
			return null;
		}
	}

	private static int findActorShell(int id) {
		// Level ids map through actorSlots; handles decode from their low six bits. For example,
		// -69 gives 69 & 63 = 5, which is used only if actorHandles[5] is still -69.
		if (id >= 0) {
			return actorSlots[id];
		}
		int shell = -id & 0x3f;
		if (id == actorHandles[shell]) {
			return shell;
		}
		return -1;
	}

	private static Actor getActor(int id) {
		int shell;
		// A level actor that is not active is created with force, so cutscene code can address
		// cast members that are still off view.
		if ((shell = findActorShell(id)) < 0) {
			if (id >= 0) {
				return activateActor(id, true);
			}
			return null;
		}
		return actors[shell];
	}

	private static void createDrawBuffer() {
		// 264 px holds eleven 24-px columns, the range updateTileCache keeps rendered. The height
		// adds two spare rows: a view of 300 px gives (12 + 2) * 24 = 336.
		bufferWidth = 264;
		bufferHeight = (Viewport.height / 24 + 2) * 24;
		// The buffer is kept across levels and only its Graphics is refreshed.
		if (buffer == null) {
			buffer = Image.createImage(bufferWidth, bufferHeight);
		}
		bufferGraphics = buffer.getGraphics();
	}

	private static void clearTileMap() {
		mapLayers = null;
	}

	private static void createScrollBuffer() {
		// Auto-scroll levels need a buffer the size of the whole layer-0 map, created once.
		if (buffer == null) {
			bufferHeight = mapPixelHeights[0];
			bufferWidth = mapPixelWidths[0];
			buffer = Image.createImage(bufferWidth, bufferHeight);
		}
		bufferGraphics = buffer.getGraphics();
	}

	// renders the whole map once, then makes the scroll direction endless
	private static void prepareScrollBuffer() {
		// drawTiles clamps the range, so this renders every tile of the map into the buffer.
		drawTiles(0, 0, mapWidths[0], mapHeights[0]);
		if (tilesets != null) {
			for (int i = 0; i < tilesets.length; i++) {
				tilesets[i] = null;
			}
			tilesets = null;
		}
		// 2730 tiles * 24 = 65520 px, so the camera clamps in updateCamera no longer stop the
		// scroll along that axis while drawScrollBuffer repeats the image.
		if (currentLevel == horizontalScrollLevel) {
			mapPixelWidths[0] = 65520;
			mapWidths[0] = 2730;
			return;
		}
		if (currentLevel == verticalScrollLevel) {
			mapPixelHeights[0] = 65520;
			mapHeights[0] = 2730;
		}
	}

	private static void drawScrollBuffer() {
		if (currentLevel == horizontalScrollLevel) {
			scrollMode = 0;
		} else if (currentLevel == verticalScrollLevel) {
			scrollMode = 2;
		}
		scrollActive = true;
		// The remainder of a negative number stays negative, so the first copy starts left of or
		// at the screen edge. With cameraX 300 and a 480-px buffer it lands at -300 and the second
		// copy at 180.
		int x = -cameraX % buffer.getWidth();
		int y = -cameraY % buffer.getHeight();
		screenGraphics.drawImage(buffer, x, y, 0);
		if (scrollMode == 0) {
			screenGraphics.drawImage(buffer, x + buffer.getWidth(), y, 0);
			return;
		}
		if (scrollMode == 2) {
			screenGraphics.drawImage(buffer, x, y + buffer.getHeight(), 0);
		}
	}

	private static void updateTileCache(int x, int y) {
		// The reset flag is consumed here, so only the first call after a level reset redraws
		// everything.
		boolean reset = cameraReset;
		cameraReset = false;
		int x0;
		// Eleven columns (x0 to x0 + 10) cover the 240-px view at any sub-tile offset; the rows
		// cover ceil(height / 24) + 1.
		int x1 = (x0 = x / 24) + 10;
		int y0;
		int y1 = (y0 = y / 24) + (Viewport.height + 24 - 1) / 24;
		if (reset) {
			drawTiles(x0, y0, x1, y1);
			cachedTileX0 = x0;
			cachedTileY0 = y0;
			cachedTileX1 = x1;
			cachedTileY1 = y1;
		}
		// Only the newly exposed columns are redrawn. With x0..x1 cached as 3..13 and a camera at
		// x 100, the new range is 4..14, so only column 14 is drawn. It lands at 14 * 24 mod 264 =
		// 72, over the slot column 3 used.
		if (cachedTileX0 != x0 || cachedTileX1 != x1) {
			int from;
			int to;
			if (cachedTileX0 < x0) {
				from = cachedTileX1 + 1;
				to = x1;
			} else {
				from = x0;
				to = cachedTileX0 - 1;
			}
			drawTiles(from, y0, to, y1);
			cachedTileX0 = x0;
			cachedTileX1 = x1;
		}
		// The same step for rows, drawn across the new column range.
		if (cachedTileY0 != y0 || cachedTileY1 != y1) {
			int from;
			int to;
			if (cachedTileY0 < y0) {
				from = cachedTileY1 + 1;
				to = y1;
			} else {
				from = y0;
				to = cachedTileY0 - 1;
			}
			drawTiles(x0, from, x1, to);
			cachedTileY0 = y0;
			cachedTileY1 = y1;
		}
	}

	// copies the wrapped tile buffer to the screen in up to four parts
	private static void drawMap(Graphics graphics, int x, int y) {
		// The view is a 240-px window into a buffer that wraps both ways. When the window's right
		// or bottom edge wraps past the buffer edge, it is copied as two or four parts.
		if (!backgroundEnabled) {
			graphics.setColor(0);
			graphics.setClip(0, viewOffsetY, 240, Viewport.height);
			graphics.fillRect(0, viewOffsetY, 240, Viewport.height);
			return;
		}
		// With x 200 and a 264-px buffer, left is 200 and right is 440 mod 264 = 176. Because
		// right < left, the first 64 px come from 200..263 and the next 176 px from 0..175.
		int left = x % bufferWidth;
		int top = y % bufferHeight;
		int right = (x + 240) % bufferWidth;
		int bottom = (y + Viewport.height) % bufferHeight;
		// Neither edge wraps: one copy covers the view.
		if (right > left) {
			if (bottom > top) {
				drawBufferRegion(graphics, left, top, 240, Viewport.height, 0, viewOffsetY);
				return;
			}
			drawBufferRegion(graphics, left, top, 240, Viewport.height - bottom, 0, viewOffsetY);
			drawBufferRegion(graphics, left, 0, 240, bottom, 0, viewOffsetY + Viewport.height - bottom);
			return;
		}
		// Only the horizontal edge wraps: left and right parts.
		if (bottom > top) {
			drawBufferRegion(graphics, left, top, 240 - right, Viewport.height, 0, viewOffsetY);
			drawBufferRegion(graphics, 0, top, right, Viewport.height, 240 - right, viewOffsetY);
			return;
		}
		// Both edges wrap: four quadrants.
		drawBufferRegion(graphics, left, top, 240 - right, Viewport.height - bottom, 0, viewOffsetY);
		drawBufferRegion(graphics, left, 0, 240 - right, bottom, 0, viewOffsetY + Viewport.height - bottom);
		drawBufferRegion(graphics, 0, top, right, Viewport.height - bottom, 240 - right, viewOffsetY);
		drawBufferRegion(graphics, 0, 0, right, bottom, 240 - right, viewOffsetY + Viewport.height - bottom);
	}

	private static void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		// Clipping to the destination rectangle and shifting the whole buffer by (dstX - srcX,
		// dstY - srcY) copies the source region without creating a sub-image.
		graphics.setClip(dstX, dstY, width, height);
		graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
	}

	private static void drawTiles(int x0, int y0, int x1, int y1) {
		// The range is clamped to the map, so callers may pass ranges that run past its edges.
		if (x0 < 0) {
			x0 = 0;
		}
		if (y0 < 0) {
			y0 = 0;
		}
		if (x1 >= mapWidths[0]) {
			x1 = mapWidths[0] - 1;
		}
		if (y1 >= mapHeights[0]) {
			y1 = mapHeights[0] - 1;
		}
		// A tile always lands at col * 24 mod width and row * 24 mod height, the same mapping
		// drawMap reads with.
		int drawY = y0 * 24 % bufferHeight;
		for (int row = y0; row <= y1; row++) {
			int drawX = x0 * 24 % bufferWidth;
			for (int col = x0; col <= x1; col++) {
				for (int layer = 0; layer < layerCount; layer++) {
					if (layer != 2) {
						int index = mapWidths[layer] * row + col;
						// In each tile byte, the low seven bits give the frame, 127 means an empty
						// cell, and the high bit selects transform 2 when the frame is drawn.
						int tile = mapLayers[layer][index] & 0xff;
						int transform = 0;
						if ((tile & 0x80) != 0) {
							transform = 2;
						}
						int frame;
						if ((frame = tile & 0x7f) != 127) {
							// Clipping to the 24-px cell keeps a larger frame from spilling into
							// neighbouring cells.
							bufferGraphics.setClip(drawX, drawY, 24, 24);
							tilesets[layer].drawFrame(bufferGraphics, frame, drawX, drawY, transform);
						}
					}
				}
				drawX += 24;
				// Positions wrap at the buffer size rather than growing past it.
				if (drawX >= bufferWidth) {
					drawX -= bufferWidth;
				}
			}
			drawY += 24;
			if (drawY >= bufferHeight) {
				drawY -= bufferHeight;
			}
		}
	}

	public static int findCutsceneForActor(int actorId) {
		// Returns the first cutscene whose cast lists the actor, or -1 if none does.
		for (int i = 0; i < cutsceneCount; i++) {
			for (int k = 0; k < cutsceneActorCounts[i]; k++) {
				if (cutsceneActorIds[i][k] == actorId) {
					return i;
				}
			}
		}
		return -1;
	}

	private static void startCutscene() {
		// Actors outside the new cutscene lose any cast index left over from an earlier one.
		for (int shell = activeHead; shell >= 0; shell = actorNext[shell]) {
			actors[shell].cutsceneIndex = -1;
		}
		cutsceneTick = 0;
		cutsceneTime = 0;
		for (int i = 0; i < cutsceneActorCounts[currentCutscene]; i++) {
			// getActor creates cast members that are not on screen yet, and each is put on its
			// first keyframe.
			Actor actor = getActor(cutsceneActorIds[currentCutscene][i]);
			actor.cutsceneIndex = i;
			actor.animFrame = 0;
			actor.animTime = 0;
			actor.updateCutscene();
		}
		// Tick 0 has just been applied, so the timeline continues from tick 1 with time 3, the
		// per-tick step updateActors uses.
		cutsceneTick = 1;
		cutsceneTime = 3;
		if ((Actor.getStatusFlags() & 8) == 0) {
			cutsceneReady = true;
		}
		cutsceneReady = true;
	}

	private static void endCutscene() {
		currentCutscene = -1;
		cutsceneTick = -1;
		short shell;
		// The actor that triggered the cutscene is flagged 0x40 and removed, if it is still
		// active.
		if ((shell = actorSlots[cutsceneTrigger]) >= 0) {
			actorFlags[cutsceneTrigger] |= 0x40;
			deactivateActor(actors[shell].shellId);
		}
		cutsceneTrigger = -1;
		cutsceneActor = null;
		cutsceneReady = false;
		cutsceneActive = false;
		// Ending a cutscene in the secret level returns to the level stored in
		// Actor.secretReturnLevel and starts its loading screen.
		if (Actor.secretLevel == currentLevel) {
			currentLevel = Actor.secretReturnLevel;
			changeState(9);
			return;
		}
		forceSpawnActor = -1;
	}

	// jumps every scripted actor to the last keyframe of the cutscene
	private static void skipCutscene() {
		// The cast jumps straight to its final keyframes, and the cutscene then ends as if it had
		// run out.
		for (int i = 0; i < cutsceneActorCounts[currentCutscene]; i++) {
			Actor actor = getActor(cutsceneActorIds[currentCutscene][i]);
			byte[] frames = cutsceneFrames[currentCutscene][i];
			// Keyframes are 8 bytes each. For 5 keyframes (40 bytes) the last starts at (5 - 1) *
			// 8 = 32.
			int last = (frames.length / 8 - 1) * 8;
			byte flags;
			// Byte 7 of a keyframe holds flags: bit 2 removes the actor for good via 0x400, and
			// bit 0 sets it flipped.
			if (((flags = frames[last + 7]) & 4) != 0) {
				deactivateActor(actor.shellId);
				actorFlags[actor.actorId] |= 0x400;
			} else {
				int action = frames[last + 1] & 0xff;
				actor.flipped = (flags & 1) == 1;
				actor.setAction(action);
				// Bytes 3-4 and 5-6 are the big-endian pixel position, shifted into the 8-bit
				// fixed point actors use.
				actor.x = makeShort(frames[last + 3], frames[last + 3 + 1]) << 8;
				actor.y = makeShort(frames[last + 5], frames[last + 5 + 1]) << 8;
			}
		}
		// The camera is moved to the final positions before the cutscene state is cleared.
		updateCamera();
		endCutscene();
	}

	private static void resetCamera() {
		// Follow values of 0 make updateCamera track the player again.
		cameraFollowX = 0;
		cameraFollowY = 0;
		cameraOverrideX = -1;
		cameraOverrideY = -1;
		resetScroll();
	}

	public static void resetScroll() {
		scrollActive = false;
		prevCameraX = 0;
		prevCameraY = 0;
		cameraX = 0;
		cameraY = 0;
	}

	private static void updateCamera() {
		if (Actor.cameraFrozen) {
			return;
		}
		// Positions are fixed point with 8 fraction bits; the target is the player plus an offset,
		// or the override coordinate when following is switched off.
		int x = cameraFollowX < 0 ? cameraOverrideX : (Actor.player.x >> 8) + Actor.cameraOffsetX;
		int y = cameraFollowY < 0 ? cameraOverrideY : (Actor.player.y >> 8) + Actor.cameraOffsetY;
		// Centres the target horizontally in the 240-px view, then clamps to the map. On a 2400-px
		// map, a target of 2350 gives 2230, which becomes 2400 - 240 = 2160.
		x -= 120;
		if (x <= 0) {
			x = 0;
		}
		if (x >= mapPixelWidths[0] - 240) {
			x = mapWidths[0] * 24 - 240;
		}
		int top;
		// Outside state 36 the target sits 19 px above the vertical centre of the view.
		if (gameState != 36) {
			top = y - (Viewport.height + 38) / 2;
		} else {
			top = y - Viewport.height / 2;
		}
		if (top <= 0) {
			top = 0;
		}
		if (top >= mapPixelHeights[0] - Viewport.height) {
			top = mapHeights[0] * 24 - Viewport.height;
		}
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		// On auto-scroll levels only the cross axis follows the player; the scroll axis is moved
		// below.
		if (autoScrollLevel) {
			switch (scrollMode) {
			case 0:
				cameraY = top;
				break;
			case 2:
				cameraX = x;
				break;
			default:
				break;
			}
		} else {
			cameraX = x;
			cameraY = top;
		}
		// Camera movement builds up until it passes one parallax step, and the direction is then
		// reported for that frame. With a step of 20 and the camera moving 8 px right per frame,
		// the sum goes -8, -16, -24, then back to -4 with direction 1.
		Actor.scrollAccum += prevCameraX - cameraX;
		int step = Actor.parallaxStep >> 8;
		if (Actor.scrollAccum < -step) {
			Actor.scrollAccum += step;
			Actor.scrollDirection = 1;
		} else if (Actor.scrollAccum > step) {
			Actor.scrollAccum -= step;
			Actor.scrollDirection = 2;
		} else {
			Actor.scrollDirection = 0;
		}
		// Auto-scroll advances 3 px per frame. Otherwise an active scroll lock only lets the
		// camera move forward: right in mode 0, up in mode 1 (unless the previous y was 0), and
		// down in mode 2.
		if (scrollActive) {
			if (autoScrollLevel) {
				switch (scrollMode) {
				case 0:
					cameraX += 3;
					break;
				case 1:
					cameraY -= 3;
					break;
				case 2:
					cameraY += 3;
					break;
				default:
					break;
				}
			} else {
				switch (scrollMode) {
				case 0:
					if (prevCameraX > cameraX) {
						cameraX = prevCameraX;
					}
					break;
				case 1:
					if (prevCameraY < cameraY && prevCameraY != 0) {
						cameraY = prevCameraY;
					}
					break;
				case 2:
					if (prevCameraY > cameraY) {
						cameraY = prevCameraY;
					}
					break;
				default:
					break;
				}
			}
		}
		// shakeFrames counts down. The offset, with its sign flipped each time, is still applied
		// on the frame the shake ends, so it shows for shakeFrames + 1 frames.
		if (shakeActive) {
			shakeActive = --shakeFrames >= 0;
			shakeAmplitude = -shakeAmplitude;
			cameraY += shakeAmplitude;
		}
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + Viewport.height);
		// While a scroll runs, the player is pushed back inside the visible strip along the scroll
		// axis, using 320 as the screen height.
		if (scrollActive) {
			switch (scrollMode) {
			case 0:
				if (Actor.player.x >> 8 <= cameraX) {
					Actor.player.x = cameraX << 8;
					return;
				}
				if (Actor.player.x >> 8 >= cameraX + 240) {
					Actor.player.x = (cameraX + 240) << 8;
					return;
				}
				break;
			case 1:
				if (Actor.player.y >> 8 >= cameraY + 320) {
					Actor.player.y = (cameraY + 320) << 8;
				}
				break;
			case 2:
				if (Actor.player.y >> 8 <= cameraY) {
					Actor.player.y = cameraY << 8;
					return;
				}
				if (Actor.player.y >> 8 >= cameraY + 320) {
					Actor.player.y = (cameraY + 320) << 8;
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	private static void resetLevelState() {
		// The next updateTileCache call redraws the whole view.
		cameraReset = true;
		resetActorList();
		frameCounter = 0;
		currentCutscene = -1;
		cutsceneTick = -1;
		cutsceneTrigger = -1;
		cutsceneActor = null;
		cutsceneReady = false;
		// State 49 keeps the existing slot table; other states mark every level actor as inactive.
		if (gameState != 49) {
			for (int i = 0; i < actorCount; i++) {
				actorSlots[i] = -1;
			}
		}
		resetCamera();
		shakeActive = false;
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		System.gc();
	}

	public static void updateActors() {
		if (cutsceneActive && cutsceneReady) {
			// The left soft key skips a running cutscene. Clearing the key state afterwards keeps
			// cutscene input from reaching gameplay.
			if (keyJustPressed(65536)) {
				skipCutscene();
			}
			resetKeyState();
		}
		// The next shell is saved before update, because deactivating an actor rewires its
		// actorNext into the free list.
		for (int shell = activeHead; shell >= 0; shell = drawCursor) {
			drawCursor = actorNext[shell];
			Actor actor = actors[shell];
			// Cast members play their keyframes instead of running their normal update.
			if (cutsceneActive && actor.cutsceneIndex >= 0 && cutsceneReady) {
				boolean scripted = false;
				for (int i = 0; i < cutsceneActorCounts[currentCutscene]; i++) {
					if (cutsceneActorIds[currentCutscene][i] == actor.actorId) {
						actor.updateCutscene();
						scripted = true;
					}
				}
				if (scripted) {
					continue;
				}
			}
			actor.update();
		}
		// The ending state (40) only updates existing actors and runs no cutscene timeline or
		// spawning.
		if (gameState == 40) {
			return;
		}
		if (currentCutscene >= 0) {
			// A cutscene set since the last frame starts now; otherwise the timeline advances one
			// tick, 3 time units, and ends at its length.
			if (cutsceneTick < 0) {
				startCutscene();
			} else {
				cutsceneTime += 3;
				cutsceneTick++;
				if (cutsceneTick >= cutsceneLengths[currentCutscene]) {
					endCutscene();
				}
			}
		}
		// spawn actors that entered the view
		for (int i = 0; i < actorCount; i++) {
			// A level actor spawns when it is inactive and either flagged 0x10 or its rectangle
			// overlaps the view, unless flag 4 or 0x400 is set; forceSpawnActor bypasses the view
			// test.
			int flags = actorFlags[i];
			if (actorSlots[i] < 0 && (((flags & 0x10) != 0 || rectsOverlap(viewRect, getActorRect(i, Actor.tempRect))) && (flags & 4) == 0 && (flags & 0x400) == 0
					|| forceSpawnActor == i && (flags & 0x400) == 0)) {
				activateActor(i, false);
			}
		}
		frameCounter++;
	}

	public static void drawActors(Graphics graphics) {
		// The tile background is skipped while the menu scene is loaded and in the ending state.
		if (!isLoadingScreen && gameState != 40) {
			if (autoScrollLevel) {
				drawScrollBuffer();
			} else {
				drawMap(graphics, cameraX, cameraY);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		// sort by draw layer into a linked list
		int head = -1;
		// Insertion sort by drawLayer into zOrderNext. Actors with a negative layer are left out
		// and not drawn, and a new actor goes before existing ones of the same layer.
		for (int shell = activeHead; shell >= 0; shell = actorNext[shell]) {
			int layer;
			if ((layer = actors[shell].drawLayer) >= 0) {
				int current = head;
				int previous = -1;
				for (; current >= 0 && actors[current].drawLayer < layer; current = zOrderNext[current]) {
					previous = current;
				}
				if (previous < 0) {
					head = shell;
				} else {
					zOrderNext[previous] = (short) shell;
				}
				zOrderNext[shell] = (short) current;
			}
		}
		// Drawing walks the sorted list; the clip is reset before each actor.
		drawCursor = head;
		while (drawCursor >= 0) {
			screenGraphics.setClip(0, 0, 240, 320);
			actors[drawCursor].draw(graphics);
			drawCursor = zOrderNext[drawCursor];
		}
		// The camera moves after drawing, so each frame shows last frame's camera, and the tile
		// cache is refreshed for the next frame.
		if (!isLoadingScreen && gameState != 40) {
			// The pause (11) and the two confirm dialogs (5, 4) freeze the camera behind them.
			if (gameState != 11 && gameState != 5 && gameState != 4) {
				updateCamera();
			}
			if (!autoScrollLevel) {
				updateTileCache(cameraX, cameraY);
			}
		}
		if (gameState == 40) {
			Actor.drawEnding();
		}
		if (cutsceneActive) {
			Actor.drawCutscene();
			drawSoftKeys(softKeyEdit, softKeyNone);
		}
		resetClip();
	}

	private static short[] getActorRect(int index, short[] rect) {
		// Copies into the caller's array instead of allocating one, so the spawn loop can reuse
		// Actor.tempRect.
		rect[0] = actorRects[index * 4];
		rect[1] = actorRects[index * 4 + 1];
		rect[2] = actorRects[index * 4 + 2];
		rect[3] = actorRects[index * 4 + 3];
		return rect;
	}

	private static boolean isSpawnBlocked() {
		return false;
	}

	public GameCanvas() {
		// Stores touch support for the number keypad, clears the online tips when online play is
		// off, and opens on the first logo state (46).
		hasPointerEvents = this.hasPointerEvents();
		if (!onlineEnabled) {
			showNameTip = false;
			showRankTip = false;
		}
		String vendor;
		if ((vendor = RA.instance.getAppProperty("MIDlet-Vendor")) != null) {
			vendor.indexOf("sammy");
		}
		changeState(46);
		this.setFullScreenMode(true);
	}

	public final void startGameThread() {
		// The actor pool must exist before the first frame. run then keeps itself going through
		// callSerially instead of looping in the thread.
		allocateActors();
		loadStep = 0;
		new Thread(this).start();
	}

	private static void exitApp() {
		RA.instance.destroyApp(true);
	}

	public final void run() {
		frameTimeNow = System.currentTimeMillis();
		if (!isQuitting) {
			// A repaint is requested at least 75 ms after the last one, or at once if the clock
			// went backwards.
			if (frameTimeNow >= lastRepaintTime + 75L || frameTimeNow < lastRepaintTime) {
				if (gameState == 9) {
					// During level loading (state 9) the last repaint time is set 70 ms in the
					// past, so the next repaint follows 5 ms later and loading advances faster.
					lastRepaintTime = System.currentTimeMillis() + 5L - 75L;
				} else {
					lastRepaintTime = System.currentTimeMillis();
				}
				repaint();
			}
			// The callback is re-queued on the UI thread every time, so the loop runs until
			// isQuitting is set.
			Display.getDisplay(RA.instance).callSerially(this);
			return;
		}
		exitApp();
	}

	public final void hideNotify() {
		// Losing the screen during play opens the pause menu, drops held keys and stops the music.
		if (gameState == 10) {
			changeState(11);
		}
		resetKeyState();
		stopMusic();
	}

	public final void showNotify() {
		// Track 2 restarts whatever track was playing last.
		playTrack(2, -1);
	}

	public static void changeState(int nextState) {
		// Counters and the dialog index restart for every state; the switch then does one-time
		// setup for the new state.
		previousState = (byte) gameState;
		gameState = nextState;
		stateTicks = 0;
		totalTicks = 0;
		dialogIndex = 0;
		try {
			switch (gameState) {
			case 0: {
				// State 0 loads the saved data, string table, trig tables and the /a sprite
				// definitions while the second logo is shown.
				loadPlayTime();
				loadRecords("lscore", localScores);
				loadRecords("wscore", webScores);
				loadLevelRecord();
				loadUserInfo();
				loadFlackRecords();
				// The fifth local record holds the lowest score; its digits start after the
				// three-letter name.
				bestScore = Integer.parseInt(localScores[4].substring(3));
				buttonSheet = Image.createImage("/button.png");
				buttonBg = Image.createImage("/buttonBg.png");
				loadStringResources();
				RA.canvas.loadCosTables();
				resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
				// /a starts with an entry count, then a flag byte and a 64-bit level mask per
				// entry. Bit n of the mask tells loadSprite that level n needs the sprite.
				resourceCount = resourceStream.readUnsignedShort();
				spawnFlags = new byte[resourceCount];
				SpriteDef.levelMasks = new long[resourceCount];
				for (int i = 0; i < resourceCount; i++) {
					spawnFlags[i] = resourceStream.readByte();
					SpriteDef.levelMasks[i] = resourceStream.readLong();
				}
				spriteDefs = new SpriteDef[resourceCount];
				SpriteDef.dataSizes = new int[resourceCount];
				for (int i = 0; i < resourceCount; i++) {
					if ((spawnFlags[i] & 0x80) != 0) {
						// shares the definition of another entry
						spriteDefs[i] = spriteDefs[spawnFlags[i] & 0x7f];
						// A shared entry stores only its data size, an int.
						SpriteDef.dataSizes[i] = resourceStream.readInt();
					} else {
						// Other entries have a two-byte field that is skipped, followed by their
						// own definition.
						resourceStream.readUnsignedShort();
						SpriteDef def = new SpriteDef();
						spriteDefs[i] = def;
						def.load(resourceStream);
						SpriteDef.dataSizes[i] = def.size;
					}
				}
				resourceStream.close();
				resourceStream = null;
				// The menu sprite (51) is loaded at once, because every menu screen draws it.
				loadSprite(51, true);
				spriteDefs[51].sheet = spriteSheets[51];
				return;
			}
			case 2:
				// The logo images are no longer needed once the sound prompt appears.
				unloadLogoImages();
				if (boardImages == null) {
					boardImages = new Image[5];
					for (int i = 0; i < boardImages.length; i++) {
						boardImages[i] = Image.createImage(new StringBuffer("/menu_board_").append(i).append(".png").toString());
					}
				}
				// Makes runLoadStep end on the title screen (state 1) instead of the main menu.
				showTitleScreen = true;
				loadLoadingImages();
				return;
			case 6:
			case 22:
				// Text panel geometry for the help pages. listScrollTarget starts one page below
				// the list, so the text eases in from the bottom.
				listWidth = 130;
				listHeight = 160;
				listX = 55;
				listY = 120;
				listScrollTarget = listY + listHeight;
				listScrollOffset = 0;
				listLineCount = 0;
				fadeInDone = false;
				fadeOutDone = false;
				return;
			case 7:
				// Coming back from the quit dialog keeps the cursor where it was.
				if (previousState != 4) {
					menuCursor = 0;
				}
				showLocalRanking = true;
				rankOffset = 0;
				playerNameInput = playerName;
				fadeInDone = false;
				fadeOutDone = false;
				Actor.score = 0;
				return;
			case 8:
				Actor.score = 0;
				menuHighlight = -1;
				// Level select opens on the furthest level when no cursor was kept, and is capped
				// at the last level.
				if (levelCursor == 0) {
					levelCursor = (byte) maxLevelReached;
				} else if (levelCursor >= levelCount - 1 || maxLevelReached >= levelCount - 1) {
					levelCursor = (byte) (levelCount - 1);
				}
				fadeOutDone = false;
				return;
			case 9:
				menuHighlight = -1;
				loadStep = 0;
				loadingImages = null;
				loadLevelMapImage();
				listWidth = 210;
				listX = 20;
				// The level description panel sits below the level map image and ends 30 px above
				// the screen bottom.
				listY = levelMapImage.getHeight() + 10;
				listHeight = 320 - listY - 30;
				marqueeY = listY;
				listScrollTarget = listY;
				return;
			case 31:
			case 41:
				dialogState = 0;
				fadeInDone = false;
				fadeOutDone = false;
				return;
			case 32:
				// Unless the first item is a special item, items never picked up are dropped from
				// the summary list.
				if (!Actor.isSpecialItem(collectedItems[0][0])) {
					short[][] picked = new short[5][3];
					int count = 0;
					for (int i = 0; i < collectedCount; i++) {
						if (collectedItems[i][2] != 0) {
							picked[count] = collectedItems[i];
							count++;
						}
					}
					collectedCount = count;
					collectedItems = picked;
				}
				// Finishing the furthest level raises maxLevelReached to the next unlock step:
				// from 4 the first step above is 8.
				if (currentLevel >= maxLevelReached && maxLevelReached < levelCount) {
					for (int i = 0; i < unlockThresholds.length; i++) {
						if (unlockThresholds[i] > maxLevelReached) {
							maxLevelReached = unlockThresholds[i];
							break;
						}
					}
				}
				// Cursor and level move on to the next level before the progress is saved.
				levelCursor++;
				currentLevel++;
				saveLevelRecord();
				return;
			case 40:
				// State 40 shows the ending.
				Actor.initEnding();
				return;
			case 46:
				loadLogoImages();
				return;
			case 47:
				// Leaving to the loading bar releases the level completely and reloads the menu
				// scene.
				menuHighlight = -1;
				levelIcons = null;
				unloadLevel(true);
				loadLoadingImages();
				cutsceneActive = false;
				loadStep = 0;
				return;
			case 57:
				levelMapImage = null;
				return;
			case 59:
				// The online panel's input box images are loaded once and kept.
				if (flackBgImages == null) {
					flackBgImages = new Image[2];
					for (int i = 0; i < flackBgImages.length; i++) {
						flackBgImages[i] = Image.createImage(new StringBuffer("/itemBg_").append(i).append(".png").toString());
					}
				}
				initFlackView();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logError("CGame ChangeStatus", e);
		}
	}

	public static void countItemPickup(int spriteIndex) {
		// Every row holding this sprite index counts the pickup.
		for (int i = 0; i < collectedCount; i++) {
			if (collectedItems[i][0] == spriteIndex) {
				collectedItems[i][2]++;
			}
		}
	}

	private static void loadComboImages() {
		// The combo images are loaded once and kept across levels.
		if (comboDigitImage == null) {
			try {
				comboDigitImage = Image.createImage("/combo_shuzi.png");
				comboXImage = Image.createImage("/x.png");
			} catch (IOException e) {
			}
		}
		for (int i = 0; i < collectedCount; i++) {
			// The required power level comes from column 8 of the actor class row at sprite index
			// minus 8.
			collectedItems[i][1] = (byte) Actor.classParams[collectedItems[i][0] - 8][8];
			spriteDefs[collectedItems[i][0]].sheet = spriteSheets[collectedItems[i][0]];
		}
		// Sprite 48 holds the HUD parts and sprite 0 is the player; both are wired to their sheets
		// for drawing.
		spriteDefs[48].sheet = spriteSheets[48];
		spriteDefs[0].sheet = spriteSheets[0];
		// sort by required power level
		for (int i = 0; i < collectedCount; i++) {
			// Bubble sort of the rows by required power level, lowest first, which fixes the HUD
			// icon order.
			for (int k = 0; k < collectedCount - i - 1; k++) {
				if (collectedItems[k][1] > collectedItems[k + 1][1]) {
					short[] swap = collectedItems[k + 1];
					collectedItems[k + 1] = collectedItems[k];
					collectedItems[k] = swap;
				}
			}
		}
	}

	public static void computeProgressMarks() {
		// The bar's inner width is frame 3's width minus 4.
		progressScale = spriteDefs[48].getFrameWidth(3) - 4;
		// Markers exist for the inner checkpoints only, not the first or last. Each is placed at
		// 28 + checkpoint * scale / levelLength, centred on frame 15: with a scale of 100 and a
		// level length of 1000, checkpoint 500 goes to 78 minus half the marker width.
		progressMarks = new short[Actor.levelCheckpoints[currentLevel].length - 2];
		for (int i = 1; i < Actor.levelCheckpoints[currentLevel].length - 1; i++) {
			progressMarks[i - 1] = (short) (28 + Actor.levelCheckpoints[currentLevel][i] * progressScale / Actor.levelLength - spriteDefs[48].getFrameWidth(15) / 2);
		}
	}

	private static void drawHud() {
		isDrawingHud = true;
		// No HUD is drawn during cutscenes.
		if (cutsceneActive) {
			return;
		}
		// Score, right-aligned to x 235.
		drawNumber(digitSheet, Actor.score, 235, 3, 1, 1, screenGraphics);
		int iconX = 37;
		for (int i = 0; i < collectedCount; i++) {
			// Item icons are 25 px apart from x 37; one shows only when the player's current power
			// level reaches its requirement, but its slot is kept either way.
			if (Actor.powerLevels[Actor.player.powerType] >= collectedItems[i][1]) {
				spriteDefs[collectedItems[i][0]].draw(0, 0, iconX, 10, false, false);
			}
			iconX += 25;
		}
		screenGraphics.setColor(65312);
		// Normal levels fill the progress bar from Actor.progress; scrolling levels instead slide
		// a marker with the camera along the scroll axis.
		if (!scrollActive) {
			spriteDefs[48].draw(0, 3, 26, 16, false, false);
			screenGraphics.fillRect(28, 18, Actor.progress * progressScale / Actor.levelLength, 4);
			for (int i = 0; i < Actor.levelCheckpoints[currentLevel].length - 2; i++) {
				spriteDefs[48].draw(0, 15, progressMarks[i], 17, false, false);
			}
		} else {
			spriteDefs[48].draw(0, 18, 26, 16, false, false);
			int barWidth = spriteDefs[48].getFrameWidth(18) - 3;
			int markerX = 26;
			switch (scrollMode) {
			case 0:
				// Mode 0 maps cameraX from 0 to mapWidth - 240 onto the bar. Mode 1 runs from the
				// map bottom upward, mode 2 from the top down.
				markerX = 26 + cameraX * barWidth / (mapPixelWidths[0] - 240);
				break;
			case 1:
				markerX = 26 + (mapPixelHeights[0] - 320 - cameraY) * barWidth / (mapPixelHeights[0] - 320);
				break;
			case 2:
				markerX = 26 + cameraY * barWidth / (mapPixelHeights[0] - 320);
				break;
			default:
				break;
			}
			spriteDefs[48].draw(0, 19, markerX, 17, false, false);
		}
		spriteDefs[48].draw(0, 4, 185, 18, false, false);
		if (Actor.health != 0) {
			// The health bar turns red while health is below its earlier value.
			if (Actor.health < Actor.healthBefore) {
				screenGraphics.setColor(16711680);
			}
			// Bar width is health / maxHealth times frame 4's width minus 4.
			screenGraphics.fillRect(187, 20, Actor.health * (spriteDefs[48].getFrameWidth(4) - 4) / Actor.maxHealth, 4);
		}
		spriteDefs[48].draw(0, 2, 227, 17, false, false);
		// The combo shows one less than Actor.comboCount and only above zero, drawn with the
		// unfolding digits.
		int combo = Actor.comboCount - 1;
		if (Actor.comboActive && combo > 0 && Actor.player.actionState != 0) {
			drawScore(comboDigitImage, combo, 220, 34, 1, 1, screenGraphics);
			int markY = 34 + (comboDigitImage.getHeight() - comboXImage.getHeight()) / 2;
			// The "x" mark sits just left of the digits at numberEndX and unfolds with the same
			// clip height as the digits.
			screenGraphics.setClip(numberEndX - comboXImage.getWidth(), markY + (comboXImage.getHeight() / 2 - digitAnimHeight), comboXImage.getWidth(), digitAnimHeight * 2);
			screenGraphics.drawImage(comboXImage, numberEndX - comboXImage.getWidth(), markY, 20);
		}
		spriteDefs[48].draw(0, 1, 0, 8, false, false);
		int lifeX = 28;
		// One life icon per life, 10 px apart.
		for (int i = 0; i < Actor.lives; i++) {
			spriteDefs[48].draw(0, 0, lifeX, 26, false, false);
			lifeX += 10;
		}
		if (Actor.timerActive && gameState != 32) {
			// The timer is shown in tenths of its stored value, centred near the screen bottom.
			drawNumber(digitSheet, Actor.timer / 10, 120, 290, 1, 2, screenGraphics);
		}
		isDrawingHud = false;
	}

	public final void paint(Graphics graphics) {
		try {
			if (screenGraphics == null) {
				// The first Graphics passed to paint is kept for the static drawing helpers.
				screenGraphics = graphics;
			}
			// Input is sampled once at the start of the frame, before any state reads it.
			updateKeys();
			switch (gameState) {
			case 0:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(logoImages[1], (240 - logoImages[1].getWidth()) / 2, (320 - logoImages[1].getHeight()) / 2, 20);
				// The second logo stays for 25 frames or until a key press, then the sound prompt
				// appears.
				if (stateTicks <= 24 && !anyKeyPressed()) {
					break;
				}
				stateTicks = 0;
				changeState(2);
				break;
			case 1:
				graphics.drawImage(titleBg, 0, 0, 20);
				graphics.drawImage(titleLogo, (240 - titleLogo.getWidth()) / 2 - 3, 5, 20);
				// The prompt image blinks: it shows on 7 of every 10 frames.
				if (stateTicks % 10 > 2) {
					graphics.drawImage(anyKeyImage, 240 - anyKeyImage.getWidth() >> 1, 296 + (loadingImages[1].getHeight() - anyKeyImage.getHeight()) / 2, 20);
				}
				if (anyKeyPressed()) {
					changeState(7);
					stopMusic();
					if (musicOn) {
						playTrack(0, -1);
					}
				}
				break;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				drawDialog((byte) 6);
				drawSoftKeys(softKeyLeft, softKeyRight);
				// Right soft starts without music; left soft turns music on at volume 2. Either
				// way the menu resources load next.
				if (keyJustPressed(131072)) {
					musicOn = false;
					volumeLevel = 0;
					changeState(47);
					break;
				}
				if (keyJustPressed(65536)) {
					musicOn = true;
					volumeLevel = 2;
					changeState(47);
				}
				break;
			case 4:
				resetClip();
				// The quit dialog is drawn over the main menu when opened from there, otherwise
				// over the paused game.
				if (previousState == 7) {
					graphics.drawImage(menuBg, 0, 0, 20);
					graphics.drawImage(titleLogo, 117, 5, 17);
					menuAnimIndex = 0;
					drawMenuSprites();
				} else {
					drawActors(graphics);
					drawHud();
				}
				drawDialog((byte) 5);
				drawSoftKeys(softKeyLeft, softKeyRight);
				// Left soft or fire quits the application; right soft returns to the previous
				// state.
				if (!keyJustPressed(65536) && !keyJustPressed(1048576)) {
					if (keyJustPressed(131072)) {
						if (musicOn) {
							playTrack(0, -1);
						}
						changeState(previousState);
					}
					break;
				}
				exitApp();
				break;
			case 5:
				resetClip();
				drawActors(graphics);
				drawHud();
				drawDialog((byte) 7);
				drawSoftKeys(softKeyLeft, softKeyRight);
				// Confirming returns to the menus through the loading bar; right soft goes back to
				// the pause menu.
				if (!keyJustPressed(65536) && !keyJustPressed(1048576)) {
					if (keyJustPressed(131072)) {
						if (musicOn) {
							playTrack(0, -1);
						}
						changeState(11);
					}
					break;
				}
				changeState(47);
				break;
			case 6:
			case 22:
				graphics.drawImage(menuBg, 0, 0, 20);
				drawActors(graphics);
				updateActors();
				graphics.drawImage(titleLogo, 117, 5, 17);
				// The menu sprites fade out first, then the board fades in, and only then does the
				// help text appear.
				if (!fadeOutDone) {
					fadeLevel -= 40;
					if (fadeLevel < 0) {
						fadeLevel = 0;
						fadeOutDone = true;
					}
					// Each step rebuilds the menu sprite frames from their saved pixels at the new
					// alpha.
					for (int i = 0; i < fadeSnapshots.length - 6; i++) {
						int width = spriteSheets[51].frames[i].getWidth();
						int height = spriteSheets[51].frames[i].getHeight();
						spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
					}
					if (fadeOutDone) {
						break;
					}
					drawMenuSprites();
					drawSoftKeys(softKeyCancel, softKeyNone);
				} else {
					// On the last rise before the fade ends (240 at most, since it climbs by 40
					// from 0), the board images are reloaded so full-opacity originals replace the
					// faded copies.
					if (!fadeInDone && fadeLevel > 215) {
						spriteDefs[51].sheet = spriteSheets[51];
						for (int i = 0; i < boardImages.length; i++) {
							boardImages[i] = Image.createImage(new StringBuffer("/menu_board_").append(i).append(".png").toString());
						}
						drawBoard(30, 100, 180, 200);
						drawSoftKeys(softKeyNone, softKeyConfirm);
					}
					if (!fadeInDone) {
						fadeLevel += 40;
						if (fadeLevel > 255) {
							fadeLevel = 255;
							listScrollOffset = 0;
							listScrollTarget = listY + listHeight;
							fadeInDone = true;
							break;
						}
						for (int i = 0; i < fadeSnapshots.length - 6; i++) {
							int width = spriteSheets[51].frames[i].getWidth();
							int height = spriteSheets[51].frames[i].getHeight();
							spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
						}
						for (int i = 0; i < boardImages.length; i++) {
							int width = boardImages[i].getWidth();
							int height = boardImages[i].getHeight();
							boardImages[i] = Actor.createAlphaImage(fadeSnapshots[fadeSnapshots.length - 5 + i], width, height, fadeLevel);
						}
						drawBoard(30, 100, 180, 200);
						drawSoftKeys(softKeyNone, softKeyConfirm);
					} else {
						drawBoard(30, 100, 180, 200);
						drawScrollingText(dialogPages[selectedMenu - 3], null, true, 65280, graphics);
						drawSoftKeys(softKeyNone, softKeyConfirm);
					}
				}
				// ease the list towards the scroll offset
				if (listScrollTarget < listY - listScrollOffset * listLineHeight) {
					// The list eases one line height per frame toward listY - offset * lineHeight.
					// With a 15-px line, listY 120 and offset 3, the target moves 120, 105, 90,
					// 75.
					listScrollTarget += listLineHeight;
					if (listScrollTarget > listY - listScrollOffset * listLineHeight) {
						listScrollTarget = listY - listScrollOffset * listLineHeight;
					}
				} else if (listScrollTarget > listY - listScrollOffset * listLineHeight) {
					listScrollTarget -= listLineHeight;
					if (listScrollTarget < listY - listScrollOffset * listLineHeight) {
						listScrollTarget = listY - listScrollOffset * listLineHeight;
					}
				}
				if (fadeOutDone && fadeInDone) {
					if (keyJustPressed(131072)) {
						fadeLevel = 0;
						changeState(7);
						break;
					}
					// Down and up scroll by three quarters of a page: 160 / 15 = 10 visible lines
					// gives a jump of 7, but only while more lines remain below.
					if (keyJustPressed(2) && listScrollOffset < listLineCount - listHeight / listLineHeight) {
						listScrollOffset += listHeight / listLineHeight * 3 / 4;
						break;
					}
					if (keyJustPressed(1) && listScrollOffset > 0) {
						listScrollOffset -= listHeight / listLineHeight * 3 / 4;
					}
				}
				break;
			case 7:
				// Pressing keys 1, 3, 7 and 9 in that order steps keySequenceIndex through
				// keySequenceMasks; after the fourth key it wraps to 0.
				if (keyJustPressed(keySequenceMasks[keySequenceIndex]) && keySequenceIndex++ >= 3) {
					// The sequence only advances on its expected key; a wrong key leaves the index
					// unchanged.
					keySequenceIndex = 0;
				}
				// Returning from the quit dialog skips the fades.
				if (previousState == 4) {
					fadeOutDone = true;
					fadeInDone = true;
				}
				if (!fadeOutDone) {
					switch (previousState) {
					case 1:
					// From the title or loading screen, the title background, loading bar and
					// prompt fade out over the menu background, and their pixels are saved once in
					// fadeSnapshots.
					case 47: {
						if (fadeSnapshots == null) {
							fadeSnapshots = new int[4][];
						}
						graphics.drawImage(menuBg, 0, 0, 20);
						drawActors(graphics);
						updateActors();
						graphics.drawImage(titleLogo, 117, 5, 17);
						fadeLevel -= 40;
						if (fadeLevel < 0) {
							fadeLevel = 0;
							fadeOutDone = true;
							fadeSnapshots = null;
							break;
						}
						int width = menuBg.getWidth();
						int height = menuBg.getHeight();
						if (bgPixels == null) {
							bgPixels = new int[width * height];
							menuBg.getRGB(bgPixels, 0, width, 0, 0, width, height);
						}
						int logoWidth = titleLogo.getWidth();
						int logoHeight = titleLogo.getHeight();
						if (titlePixels == null) {
							titlePixels = new int[logoWidth * logoHeight];
							titleLogo.getRGB(titlePixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
						}
						int bgWidth = titleBg.getWidth();
						int bgHeight = titleBg.getHeight();
						if (fadeSnapshots[0] == null) {
							fadeSnapshots[0] = new int[bgWidth * bgHeight];
							titleBg.getRGB(fadeSnapshots[0], 0, bgWidth, 0, 0, bgWidth, bgHeight);
						}
						graphics.drawImage(Actor.createAlphaImage(fadeSnapshots[0], bgWidth, bgHeight, fadeLevel), 0, 0, 20);
						// After the loading bar (47) the bar and its frame fade; after the title
						// screen (1) the key prompt fades instead.
						if (previousState == 47) {
							int barWidth = loadingImages[1].getWidth();
							int barHeight = loadingImages[1].getHeight();
							if (fadeSnapshots[2] == null) {
								fadeSnapshots[2] = new int[barWidth * barHeight];
								loadingImages[1].getRGB(fadeSnapshots[2], 0, barWidth, 0, 0, barWidth, barHeight);
							}
							loadingImages[1] = Actor.createAlphaImage(fadeSnapshots[2], barWidth, barHeight, fadeLevel);
							graphics.setClip(26, 296, 188, loadingImages[1].getHeight());
							for (int i = 0; i < 188 / loadingImages[1].getWidth() + 2; i++) {
								graphics.drawImage(loadingImages[1], 26 + i * loadingImages[1].getWidth(), 296, 20);
							}
							resetClip();
							int frameWidth = loadingImages[0].getWidth();
							int frameHeight = loadingImages[0].getHeight();
							if (fadeSnapshots[1] == null) {
								fadeSnapshots[1] = new int[frameWidth * frameHeight];
								loadingImages[0].getRGB(fadeSnapshots[1], 0, frameWidth, 0, 0, frameWidth, frameHeight);
							}
							graphics.drawImage(Actor.createAlphaImage(fadeSnapshots[1], frameWidth, frameHeight, fadeLevel), 240 - loadingImages[0].getWidth() >> 1, 288, 20);
							break;
						}
						int keyWidth = anyKeyImage.getWidth();
						int keyHeight = anyKeyImage.getHeight();
						if (fadeSnapshots[3] == null) {
							fadeSnapshots[3] = new int[keyWidth * keyHeight];
							anyKeyImage.getRGB(fadeSnapshots[3], 0, keyWidth, 0, 0, keyWidth, keyHeight);
						}
						graphics.drawImage(Actor.createAlphaImage(fadeSnapshots[3], keyWidth, keyHeight, fadeLevel), 240 - anyKeyImage.getWidth() >> 1,
								296 + (loadingImages[1].getHeight() - anyKeyImage.getHeight()) / 2, 20);
						break;
					}
					case 6:
					case 8:
					case 22:
					case 31:
					case 41:
					case 59: {
						// Returning from a sub-screen redraws that screen underneath, then fades
						// the menu background back in over it.
						if (previousState != 6 && previousState != 22) {
							if (previousState == 8) {
								drawLevelMap();
								drawSoftKeys(softKeyCancel, softKeyConfirm);
							}
						} else {
							graphics.drawImage(menuBg, 0, 0, 20);
							drawActors(graphics);
							updateActors();
							graphics.drawImage(titleLogo, 117, 5, 17);
							drawBoard(30, 100, 180, 200);
							drawScrollingText(dialogPages[selectedMenu - 3], null, true, 65280, graphics);
							drawSoftKeys(softKeyNone, softKeyConfirm);
						}
						if (!fadeOutDone && fadeLevel > 215) {
							graphics.drawImage(menuBg, 0, 0, 20);
							drawActors(graphics);
							updateActors();
							graphics.drawImage(titleLogo, 117, 5, 17);
						}
						fadeLevel += 40;
						if (fadeLevel > 255) {
							fadeLevel = 0;
							fadeOutDone = true;
							// The cursor goes back to the item that was opened: no highlight gives
							// 0, highlights 0 and 5 give 1, and others map to themselves.
							if (menuHighlight == -1) {
								menuCursor = 0;
								break;
							}
							if (menuHighlight != 0 && menuHighlight != 5) {
								menuCursor = menuHighlight;
								break;
							}
							menuCursor = 1;
							break;
						}
						int width = menuBg.getWidth();
						int height = menuBg.getHeight();
						// Only the level map fades in full screen; the other sub-screens fade in
						// just the board area.
						if (previousState != 8) {
							graphics.setClip(30, 90, 180, 210);
						}
						graphics.drawImage(Actor.createAlphaImage(bgPixels, width, height, fadeLevel), 0, 0, 20);
						resetClip();
						if (previousState == 8) {
							int logoWidth = titleLogo.getWidth();
							int logoHeight = titleLogo.getHeight();
							graphics.drawImage(Actor.createAlphaImage(titlePixels, logoWidth, logoHeight, fadeLevel), 117, 5, 17);
							break;
						}
						graphics.drawImage(titleLogo, 117, 5, 17);
						break;
					}
					default:
						break;
					}
				} else {
					// With the fade-out done, the title images are released and the menu sprites
					// fade in from their saved frames.
					unloadTitleImages();
					graphics.drawImage(menuBg, 0, 0, 20);
					drawActors(graphics);
					updateActors();
					graphics.drawImage(titleLogo, 117, 5, 17);
					if (!fadeInDone && fadeLevel > 215) {
						spriteDefs[51].sheet = spriteSheets[51];
						drawMenuSprites();
						drawSoftKeys(softKeyCancel, softKeyNone);
					}
					if (!fadeInDone) {
						if (fadeSnapshots == null) {
							// The snapshot table holds the sprite 51 frames followed by the five
							// board images, so the board pixels sit at length - 5 + i.
							fadeSnapshots = new int[spriteSheets[51].frames.length + boardImages.length][];
							for (int i = 0; i < fadeSnapshots.length - 6; i++) {
								int width = spriteSheets[51].frames[i].getWidth();
								int height = spriteSheets[51].frames[i].getHeight();
								fadeSnapshots[i] = new int[width * height];
								spriteSheets[51].frames[i].getRGB(fadeSnapshots[i], 0, width, 0, 0, width, height);
							}
							for (int i = 0; i < boardImages.length; i++) {
								int width = boardImages[i].getWidth();
								int height = boardImages[i].getHeight();
								fadeSnapshots[fadeSnapshots.length - 5 + i] = new int[width * height];
								boardImages[i].getRGB(fadeSnapshots[fadeSnapshots.length - 5 + i], 0, width, 0, 0, width, height);
							}
						}
						fadeLevel += 40;
						if (fadeLevel > 255) {
							fadeLevel = 255;
							fadeInDone = true;
						}
						for (int i = 0; i < fadeSnapshots.length - 6; i++) {
							int width = spriteSheets[51].frames[i].getWidth();
							int height = spriteSheets[51].frames[i].getHeight();
							spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
						}
						if (fadeInDone) {
							break;
						}
					}
					drawMenuSprites();
					drawSoftKeys(softKeyCancel, softKeyNone);
				}
				// Menu input is read only once both fades are done.
				if (fadeOutDone && fadeInDone) {
					updateMenuCursor(menuItemCount);
					handleMenuSelection(menuCursor);
				}
				break;
			case 8:
				// Arriving from the main menu, the sprite frames are restored to full alpha before
				// the menu fades out over the level map.
				if (previousState == 7) {
					for (int i = 0; i < fadeSnapshots.length - 6; i++) {
						int width = spriteSheets[51].frames[i].getWidth();
						int height = spriteSheets[51].frames[i].getHeight();
						spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, 255);
					}
				}
				drawLevelMap();
				drawSoftKeys(softKeyCancel, softKeyConfirm);
				if (!fadeOutDone && previousState == 7) {
					fadeLevel -= 40;
					if (fadeLevel < 0) {
						fadeLevel = 0;
						fadeOutDone = true;
					}
					graphics.drawImage(Actor.createAlphaImage(bgPixels, 240, 320, fadeLevel), 0, 0, 20);
					int width = titleLogo.getWidth();
					int height = titleLogo.getHeight();
					graphics.drawImage(Actor.createAlphaImage(titlePixels, width, height, fadeLevel), 117, 5, 17);
					for (int i = 0; i < fadeSnapshots.length - 6; i++) {
						int frameWidth = spriteSheets[51].frames[i].getWidth();
						int frameHeight = spriteSheets[51].frames[i].getHeight();
						spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], frameWidth, frameHeight, fadeLevel);
					}
					if (fadeOutDone) {
						break;
					}
					drawMenuSprites();
				}
				// Up moves to the next level, at most the highest unlocked; down moves back.
				if (keyJustPressed(1) && levelCursor < maxLevelReached) {
					levelCursor++;
					break;
				}
				if (keyJustPressed(2) && levelCursor > 0) {
					levelCursor--;
					break;
				}
				// Left soft, key 5 or fire starts the chosen level with five lives.
				if (!keyJustPressed(65536) && !keyJustPressed(512) && !keyJustPressed(1048576)) {
					if (keyJustPressed(131072)) {
						// Right soft returns to the main menu, or through the loading bar when the
						// map was opened from elsewhere.
						if (previousState == 7) {
							changeState(7);
							break;
						}
						changeState(47);
					}
					break;
				}
				stopMusic();
				currentLevel = levelCursor;
				Actor.lives = 5;
				changeState(9);
				break;
			case 9:
				drawLoadingScreen();
				advanceLoading();
				break;
			case 10:
				// Right soft pauses, except during a cutscene.
				if (keyJustPressed(131072) && !cutsceneActive) {
					stopMusic();
					changeState(11);
					playTrack(0, -1);
				}
				updateActors();
				// The screen is cleared to black each frame before the map and actors.
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				drawActors(graphics);
				drawHud();
				if (!cutsceneActive) {
					graphics.drawImage(mouseImage, 238, 318, 40);
				}
				break;
			case 11: {
				drawActors(graphics);
				drawHud();
				// The pause image holds four equal option rows.
				int rowHeight = pauseMenuImage.getHeight() / 4;
				drawBoard(30, 60, 180, 200);
				if (!settingsOpen) {
					// Two cursor images flank the current row, the left one mirrored. They zigzag
					// with the rows (x 110 or 130) and bob by one pixel every other frame.
					graphics.drawImage(mouseImage, 110 + 20 * (menuCursor % 2) + 32 + 10 + cursorBob, 100 + 30 * menuCursor + 2, 20);
					graphics.drawRegion(mouseImage, 0, 0, mouseImage.getWidth(), mouseImage.getHeight(), 2,
							110 + 20 * (menuCursor % 2) - 32 - mouseImage.getWidth() - 10 - cursorBob, 100 + 30 * menuCursor + 2, 20);
					if (totalTicks % 4 < 2) {
						cursorBob++;
						if (cursorBob >= 2) {
							cursorBob = 0;
						}
					}
					for (int i = 0; i < 4; i++) {
						screenGraphics.drawRegion(pauseMenuImage, 0, i * rowHeight, 64, rowHeight, 0, 110 + 20 * (i % 2), 100 + 30 * i, 17);
					}
					resetClip();
					drawSoftKeys(softKeyCancel, softKeyConfirm);
				} else {
					// Settings show five volume icons, lit up to volumeLevel.
					graphics.drawRegion(settingsImage, 0, 0, settingsImage.getWidth(), 15, 0, 45, 130, 20);
					for (int i = 0; i < 5; i++) {
						if (i <= volumeLevel) {
							graphics.drawImage(levelIcons[4], 71 + i * 25, 170, 3);
						} else {
							graphics.drawImage(levelIcons[2], 71 + i * 25, 170, 3);
						}
					}
					drawSoftKeys(softKeyNone, softKeyConfirm);
				}
				resetClip();
				updateMenuCursor(menuOptionCodes.length);
				handleMenuSelection(menuCursor);
				break;
			}
			case 16:
				drawActors(graphics);
				// Fire, right soft or key 5: the first press opens the story, and later presses
				// step through the lines until the last one starts play.
				if (keyJustPressed(1180160)) {
					if (!storyStarted && !storyFinished) {
						storyStarted = true;
						break;
					}
					dialogIndex++;
					if (dialogIndex > dialogLines.length - 1) {
						dialogIndex--;
						storyFinished = true;
						changeState(10);
						Actor.dialogActive = false;
						storyStarted = false;
						if (musicOn) {
							playTrack(1, -1);
						}
					}
				}
				break;
			case 31:
			case 41: {
				String[] scores = null;
				graphics.drawImage(menuBg, 0, 0, 20);
				drawActors(graphics);
				updateActors();
				graphics.drawImage(titleLogo, 117, 5, 17);
				if (!fadeOutDone) {
					fadeLevel -= 40;
					if (fadeLevel < 0) {
						fadeLevel = 0;
						fadeOutDone = true;
					}
					for (int i = 0; i < fadeSnapshots.length - 6; i++) {
						int width = spriteSheets[51].frames[i].getWidth();
						int height = spriteSheets[51].frames[i].getHeight();
						spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
					}
					if (fadeOutDone) {
						break;
					}
					drawMenuSprites();
					drawSoftKeys(softKeyCancel, softKeyNone);
				} else {
					if (!fadeInDone && fadeLevel > 215) {
						spriteDefs[51].sheet = spriteSheets[51];
						for (int i = 0; i < boardImages.length; i++) {
							boardImages[i] = Image.createImage(new StringBuffer("/menu_board_").append(i).append(".png").toString());
						}
						drawBoard(30, 100, 180, 200);
						drawSoftKeys(softKeyNone, softKeyConfirm);
					}
					if (!fadeInDone) {
						fadeLevel += 40;
						if (fadeLevel > 255) {
							fadeLevel = 255;
							fadeInDone = true;
							menuCursor = 0;
							break;
						}
						for (int i = 0; i < fadeSnapshots.length - 6; i++) {
							int width = spriteSheets[51].frames[i].getWidth();
							int height = spriteSheets[51].frames[i].getHeight();
							spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
						}
						for (int i = 0; i < boardImages.length; i++) {
							int width = boardImages[i].getWidth();
							int height = boardImages[i].getHeight();
							boardImages[i] = Actor.createAlphaImage(fadeSnapshots[fadeSnapshots.length - 5 + i], width, height, fadeLevel);
						}
						drawBoard(30, 100, 180, 200);
						if (gameState == 31) {
							drawSoftKeys(softKeyNone, softKeyConfirm);
						} else {
							drawSoftKeys(softKeyNone, softKeyConfirm);
						}
					} else if (gameState == 31) {
						drawBoard(30, 100, 180, 200);
						drawSoftKeys(softKeyNone, softKeyConfirm);
						graphics.setColor(16777215);
						graphics.drawRect(50, 195, 140, 26);
						graphics.drawRect(51, 196, 138, 24);
						graphics.setColor(10053222);
						graphics.fillRect(52, 197, 137, 23);
						// The caret never passes the end of the trimmed number.
						if (inputCaret > playerNameInput.trim().length()) {
							inputCaret = playerNameInput.trim().length();
						}
						if (menuCursor == 1 && stateTicks % 4 < 2) {
							graphics.setColor(14086786);
							graphics.fillRect(59 + inputCaret * 11, 234, 11, 10);
						}
						// The number is drawn from a strip of ten digit glyphs starting at '0', 11
						// px apart.
						drawText(hsImages[1], 10, playerNameInput.trim(), '0', 59, 234, 11, 0);
						graphics.drawRegion(settingsImage, 0, 0, settingsImage.getWidth(), 15, 0, 45, 170, 20);
						for (int i = 0; i < 5; i++) {
							if (i <= volumeLevel) {
								graphics.drawImage(levelIcons[4], 71 + i * 25, 208, 3);
							} else {
								graphics.drawImage(levelIcons[2], 71 + i * 25, 208, 3);
							}
						}
						if (showNameTip && menuCursor == 1) {
							showMessage(136);
							if (messageTimer > 20 || anyKeyPressed()) {
								showNameTip = false;
								messageTimer = 0;
								break;
							}
						}
					} else {
						drawBoard(30, 100, 180, 200);
						graphics.drawRegion(hsImages[0], 0, 0, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 30, 130, 20);
						int nameLength;
						int rowHeight;
						// The local list shows five three-letter names at 25-px rows, and the web
						// list four-character names at 20-px rows.
						if (showLocalRanking) {
							menuHighlight = 1;
							scores = localScores;
							nameLength = 3;
							rowHeight = 25;
							graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4, hsImages[0].getWidth(),
									hsImages[0].getHeight() / 4, 0, 85, 130, 20);
							graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4 * 2, hsImages[0].getWidth(),
									hsImages[0].getHeight() / 4, 0, 140, 130, 20);
						} else {
							menuHighlight = 0;
							scores = webScores;
							nameLength = 4;
							rowHeight = 20;
							graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4, hsImages[0].getWidth(),
									hsImages[0].getHeight() / 4, 0, 75, 130, 20);
							graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4 * 3, hsImages[0].getWidth(),
									hsImages[0].getHeight() / 4, 0, 135, 130, 20);
						}
						if (onlineEnabled) {
							drawSoftKeys(softKeySelect, softKeyConfirm);
						} else {
							drawSoftKeys(softKeyNone, softKeyConfirm);
						}
						graphics.setClip(45, 160, 190, 125);
						// Rows start at rankOffset. Scores are the digits after the name, parsed
						// so leading zeros drop, and a name of "XXXX" marks an empty web slot.
						for (int row = rankOffset; row < rankOffset + 5; row++) {
							drawText(digitSheet, 10, Integer.toString(row + 1), '0', 65, 160 + (row - rankOffset) * rowHeight, 11, 1);
							String score = Integer.toString(Integer.parseInt(scores[row].substring(nameLength)));
							drawText(hsImages[1], 10, score, '0', 135, 160 + (row - rankOffset) * rowHeight, 10, 1);
							String name;
							if (!(name = scores[row].substring(0, nameLength)).equals("XXXX")) {
								if (showLocalRanking) {
									drawText(hsImages[2], 27, name, 'A', 153, 160 + (row - rankOffset) * rowHeight, 10, 0);
								} else {
									drawText(hsImages[1], 10, name, '0', 150, 160 + (row - rankOffset) * rowHeight, 11, 0);
								}
							}
						}
						// Below the web list, the player's rank, best local score and the last
						// four characters of the player name are shown.
						if (!showLocalRanking) {
							graphics.setColor(10053222);
							graphics.fillRect(37, 165 + 5 * rowHeight, 163, 20);
							drawText(digitSheet, 10, playerRank, '0', 45, 170 + 5 * rowHeight, 10, 0);
							String best = Integer.toString(Integer.parseInt(localScores[0].substring(3)));
							drawText(hsImages[1], 10, best, '0', 135, 170 + 5 * rowHeight, 10, 1);
							if (!playerName.startsWith(" ")) {
								drawText(hsImages[1], 10, playerName.substring(playerName.length() - 4), '0', 150, 170 + 5 * rowHeight, 11, 0);
							}
						}
						resetClip();
						if (showRankTip) {
							showMessage(135);
							if (messageTimer > 20 || anyKeyPressed()) {
								showRankTip = false;
								messageTimer = 0;
								break;
							}
						}
					}
				}
				drawDialog(dialogState);
				// Input is ignored while a fade, a dialog or a tip box is still up.
				if (fadeOutDone && fadeInDone && dialogState == 0 && (gameState != 41 || !showRankTip) && (gameState != 31 || menuCursor != 1 || !showNameTip)) {
					if (keyJustPressed(131072)) {
						fadeLevel = 0;
						changeState(7);
					}
					if (gameState == 31) {
						if (menuCursor == 0) {
							// Down moves to the number row and starts typing there.
							if (keyJustPressed(2)) {
								// Down moves to the number row and starts text entry, which
								// keyPressed then routes to handleTextKey.
								menuCursor = 1;
								isTyping = true;
								break;
							}
							// Right raises the volume to at most 4 and turns music on; left lowers
							// it, and at 0 turns music off. The menu track restarts so the new
							// level is heard.
							if (keyJustPressed(8)) {
								musicOn = true;
								volumeLevel++;
								volumeLevel = volumeLevel > 4 ? 4 : volumeLevel;
								playTrack(0, -1);
								break;
							}
							if (keyJustPressed(4)) {
								if (volumeLevel > 0) {
									volumeLevel--;
								} else {
									volumeLevel = 0;
									musicOn = false;
								}
								playTrack(0, -1);
							}
						}
						break;
					}
					// Left or right switches between local and web lists, up or down flips the web
					// page, and left soft starts a NetThread with request type 3 while dialog 1
					// shows.
					if (gameState == 41 && onlineEnabled) {
						if (!keyJustPressed(8) && !keyJustPressed(4)) {
							if (!keyJustPressed(1) && !keyJustPressed(2)) {
								if (keyJustPressed(65536)) {
									Thread thread = new NetThread(41);
									NetThread.requestType = 3;
									thread.start();
									dialogState = 1;
								}
								break;
							}
							// With ten web scores this toggles between 0 and 5.
							rankOffset = (byte) (scores.length - 5 - rankOffset);
							break;
						}
						rankOffset = 0;
						showLocalRanking = !showLocalRanking;
					}
				}
				break;
			}
			case 32: {
				drawActors(graphics);
				drawHud();
				screenGraphics.setClip(0, 0, 240, 320);
				drawBoard(30, 60, 180, 200);
				int x = 65;
				int y = 100;
				// A special item is shown alone in the centre instead of as a row of icons with
				// counts.
				if (Actor.isSpecialItem(collectedItems[0][0])) {
					x = 120;
					y = 120;
				}
				int itemX = x;
				// One summary actor is created, placed over the first item slot, and plays its
				// animation once per revealed item.
				if (summaryActor == null) {
					summaryActor = Actor.spawn(41, 6, 0, 0, true);
					summaryActor.x = (itemX + cameraX) << 8;
					summaryActor.y = (y + 30 + cameraY) << 8;
					summaryActor.animationDone = false;
					summaryShown = 0;
				}
				// Revealed items are drawn every 40 px. When the actor's animation ends, it moves
				// to the next slot and one more item is revealed.
				for (int i = 0; i < collectedCount; i++) {
					if (i < summaryShown) {
						if (Actor.isSpecialItem(collectedItems[0][0])) {
							spriteDefs[collectedItems[i][0]].draw(0, 0, itemX, y, false, false);
							spriteDefs[40].sheet = spriteSheets[40];
							spriteDefs[40].draw(0, 0, 120, y + 30, false, false);
						} else {
							spriteDefs[collectedItems[i][0]].draw(0, 0, itemX - 5, y, false, false);
							drawNumber(hsImages[1], collectedItems[i][2], itemX - 10, y + 30 - 10, 1, 0, screenGraphics);
						}
						itemX += 40;
					} else if (summaryActor.animationDone && summaryShown < collectedCount) {
						summaryActor.playAnimation(6);
						summaryActor.x = (itemX + 40 + cameraX) << 8;
						summaryActor.y = (y + cameraY) << 8;
						summaryShown++;
						break;
					}
				}
				if (summaryShown < collectedCount) {
					summaryActor.draw(screenGraphics);
					summaryActor.advanceFrame();
				}
				// With every item shown, the actor is moved off screen (-25600 is -100 px in fixed
				// point) and the total and level scores appear.
				if (summaryShown == collectedCount) {
					summaryActor.x = -25600;
					summaryActor.y = -25600;
					if (Actor.isSpecialItem(collectedItems[0][0])) {
						x = 70;
						y = 100;
					}
					spriteDefs[48].draw(0, 16, x - 12, y + 90, false, false);
					drawNumber(digitSheet, Actor.totalScore, x + 125, y + 90, 1, 1, screenGraphics);
					spriteDefs[48].draw(0, 17, x - 12, y + 120, false, false);
					drawNumber(digitSheet, Actor.score, x + 125, y + 120, 1, 1, screenGraphics);
				}
				resetClip();
				drawSoftKeys(softKeyCancel, softKeyConfirm);
				// Left soft continues: after the last level to the ending, and from the secret
				// return level into the secret level, otherwise to the next level's loading
				// screen.
				if (keyJustPressed(65536)) {
					summaryActor = null;
					stopMusic();
					if (currentLevel >= levelCount - 1) {
						changeState(40);
						break;
					}
					if (currentLevel == Actor.secretReturnLevel) {
						currentLevel = Actor.secretLevel;
					}
					changeState(9);
					break;
				}
				// Right soft returns to level select with the level released and the map icons
				// reloaded.
				if (keyJustPressed(131072)) {
					summaryActor = null;
					stopMusic();
					if (musicOn) {
						playTrack(0, -1);
					}
					levelIcons = null;
					unloadLevel(true);
					loadLevelIcons();
					changeState(8);
				}
				break;
			}
			case 37:
				// The bars first close over the game screen, then open on the game-over image.
				if (transitionActive) {
					drawActors(graphics);
					drawHud();
					drawTransition(graphics, gameOverImage);
					break;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(gameOverImage, 0, 160, 6);
				graphics.drawImage(failImage, 120, 50, 17);
				resetClip();
				drawSoftKeys(softKeyCancel, softKeyConfirm);
				if (keyJustPressed(65536)) {
					stopMusic();
					if (musicOn) {
						playTrack(0, -1);
					}
					levelIcons = null;
					unloadLevel(true);
					loadLevelIcons();
					changeState(8);
					break;
				}
				if (keyJustPressed(131072)) {
					stopMusic();
					changeState(47);
				}
				break;
			case 40:
				Actor.updateEnding();
				if (keyJustPressed(65536)) {
					changeState(47);
				}
				break;
			case 46:
				// First logo, shown for 25 frames.
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(logoImages[0], (240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2, 20);
				if (stateTicks > 24) {
					changeState(0);
				}
				break;
			case 47:
				graphics.drawImage(titleBg, 0, 0, 20);
				graphics.drawImage(titleLogo, (240 - titleLogo.getWidth()) / 2 - 3, 5, 20);
				graphics.drawImage(loadingImages[2], 240 - loadingImages[2].getWidth() >> 1, 296, 20);
				// The bar's width follows the load progress: step 50 clips it to 50 * 188 / 100 =
				// 94 px. The tile image scrolls 2 px per frame inside the clip.
				graphics.setClip(26, 296, loadStep * 188 / 100, loadingImages[1].getHeight());
				for (int i = 0; i < loadStep * 188 / 100 / loadingImages[1].getWidth() + 2; i++) {
					graphics.drawImage(loadingImages[1], 18 + i * loadingImages[1].getWidth() + loadingScroll, 296, 20);
				}
				loadingScroll += 2;
				if (loadingScroll >= loadingImages[1].getWidth()) {
					loadingScroll = 0;
				}
				resetClip();
				graphics.drawImage(loadingImages[0], 240 - loadingImages[0].getWidth() >> 1, 288, 20);
				// One loading step runs per frame, drawn behind this bar.
				runLoadStep();
				break;
			case 51:
				drawActors(graphics);
				break;
			case 53:
				if (transitionActive) {
					drawActors(graphics);
					drawHud();
					drawTransition(graphics, gameOverImage);
					break;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(gameOverImage, 0, 160, 6);
				graphics.drawImage(failImage, 120, 50, 17);
				resetClip();
				drawSoftKeys(softKeyCancel, softKeyEdit);
				// Three letters from a strip of 27 glyphs starting at 'A', 30 px apart; the caret
				// blinks under the current letter.
				drawText(wordImage, 27, nameEntry, 'A', 79, 235, 30, 0);
				if (stateTicks % 4 < 2) {
					if (cursorImage == null) {
						cursorImage = Image.createImage("/cursor.png");
					}
					screenGraphics.drawImage(cursorImage, inputCaret * 30 + 79, 252, 20);
				}
				// Keeps keyPressed routing keys to handleTextKey while this screen is up.
				isTyping = true;
				typingBlink++;
				if (typingBlink > 10) {
					typingBlink = 0;
				}
				break;
			case 55:
				// The wedges close over the loading screen; at zero the level reload starts.
				drawLoadingScreen();
				drawFireworks();
				particleFrames--;
				if (particleFrames <= 0) {
					changeState(57);
				}
				break;
			case 56:
				// The wedges open over the new level; at 20 steps play begins with the gameplay
				// track.
				drawActors(graphics);
				drawFireworks();
				particleFrames++;
				if (particleFrames >= 20) {
					if (musicOn) {
						playTrack(1, -1);
					}
					changeState(10);
				}
				break;
			case 57:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				// After ten black frames, the level's actors are parsed and reset and one update
				// spawns those in view.
				if (stateTicks >= 10) {
					parseActorData();
					actorSlots = new short[actorCount];
					resetLevelState();
					updateActors();
					changeState(56);
				}
				break;
			case 58: {
				drawActors(graphics);
				drawBoard(30, 60, 180, 200);
				graphics.drawRegion(hsImages[0], 0, 0, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 30, 95, 20);
				graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 75,
						95, 20);
				graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4 * 2, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0,
						140, 95, 20);
				graphics.setClip(45, 115, 190, 130);
				boolean highlight = true;
				for (int i = 0; i < localScores.length; i++) {
					// The new record blinks; only its first matching row is highlighted.
					if (localScores[i].equals(nameEntry) && stateTicks % 4 < 2 && highlight) {
						graphics.setColor(10053222);
						graphics.fillRect(50, 115 + i * 25, 137, 20);
						highlight = false;
					}
					drawText(hsImages[1], 10, Integer.toString(i + 1), '0', 65, 120 + i * 25, 10, 1);
					String score = Integer.toString(Integer.parseInt(localScores[i].substring(3)));
					String name = localScores[i].substring(0, 3);
					drawText(hsImages[1], 10, score, '0', 135, 120 + i * 25, 10, 1);
					drawText(hsImages[2], 27, name, 'A', 153, 120 + i * 25, 10, 0);
				}
				resetClip();
				drawSoftKeys(softKeyCancel, softKeyConfirm);
				if (keyJustPressed(65536)) {
					stopMusic();
					if (musicOn) {
						playTrack(0, -1);
					}
					levelIcons = null;
					unloadLevel(true);
					loadLevelIcons();
					changeState(8);
					nameEntry = "AAA";
					break;
				}
				if (keyJustPressed(131072)) {
					stopMusic();
					changeState(47);
					nameEntry = "AAA";
				}
				break;
			}
			case 59: {
				// The same fade sequence as the ranking screens, ending on the online panel.
				graphics.drawImage(menuBg, 0, 0, 20);
				drawActors(graphics);
				updateActors();
				graphics.drawImage(titleLogo, 117, 5, 17);
				if (!fadeOutDone) {
					fadeLevel -= 40;
					if (fadeLevel < 0) {
						fadeLevel = 0;
						fadeOutDone = true;
					}
					for (int i = 0; i < fadeSnapshots.length - 6; i++) {
						int width = spriteSheets[51].frames[i].getWidth();
						int height = spriteSheets[51].frames[i].getHeight();
						spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
					}
					if (fadeOutDone) {
						break;
					}
					drawMenuSprites();
					drawSoftKeys(softKeyCancel, softKeyNone);
				} else {
					if (!fadeInDone && fadeLevel > 215) {
						spriteDefs[51].sheet = spriteSheets[51];
						drawBoard(30, 100, 180, 200);
						drawSoftKeys(softKeyExtra, softKeyConfirm);
					}
					if (!fadeInDone) {
						fadeLevel += 40;
						if (fadeLevel > 255) {
							fadeLevel = 255;
							fadeInDone = true;
							menuCursor = 0;
							break;
						}
						for (int i = 0; i < fadeSnapshots.length - 6; i++) {
							int width = spriteSheets[51].frames[i].getWidth();
							int height = spriteSheets[51].frames[i].getHeight();
							spriteSheets[51].frames[i] = Actor.createAlphaImage(fadeSnapshots[i], width, height, fadeLevel);
						}
						for (int i = 0; i < boardImages.length; i++) {
							int width = boardImages[i].getWidth();
							int height = boardImages[i].getHeight();
							boardImages[i] = Actor.createAlphaImage(fadeSnapshots[fadeSnapshots.length - 5 + i], width, height, fadeLevel);
						}
						drawBoard(30, 100, 180, 200);
						if (gameState == 31) {
							drawSoftKeys(softKeyNone, softKeyConfirm);
						} else {
							drawSoftKeys(softKeyExtra, softKeyConfirm);
						}
					} else {
						drawFlack(graphics);
					}
				}
				drawDialog(dialogState);
				// menu music only plays while no request is running
				if (!flackMusicPlaying && (dialogState == 0 || dialogState == 4)) {
					playTrack(0, -1);
					flackMusicPlaying = true;
					break;
				}
				if (flackMusicPlaying && dialogState != 0 && dialogState != 4) {
					stopMusic();
					flackMusicPlaying = false;
				}
				break;
			}
			default:
				break;
			}
			// Pause and the quit dialog do not advance stateTicks, so timed effects resume where
			// they stopped.
			if (gameState != 11 && gameState != 4) {
				stateTicks++;
			}
			totalTicks++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A soft key press is released right after its frame, so each press is seen once even if
		// the key stays down.
		if (keyJustPressed(65536)) {
			keyReleased(-6);
			return;
		}
		if (keyJustPressed(131072)) {
			keyReleased(-7);
		}
	}

	public static void resetDigitAnim() {
		digitAnimHeight = 0;
		digitAnimState = 0;
	}

	// like drawNumber, but the digits first unfold vertically
	private static void drawScore(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
		// The image holds ten equal digit cells; a digit is drawn by clipping to one cell and
		// shifting the image left by digit * cellWidth.
		int digitWidth = image.getWidth() / 10;
		int height = image.getHeight();
		String digits = Integer.toString(value);
		if (align == 0) {
			for (int i = 0; i < digits.length(); i++) {
				int digit = digits.charAt(i) - 48;
				// Until full height is reached, each digit widens the shared clip by 3 px about
				// its middle; after that the digits draw normally.
				switch (digitAnimState) {
				case 0:
					digitAnimHeight += 3;
					graphics.setClip(x, y + (height / 2 - digitAnimHeight), digitWidth, digitAnimHeight * 2);
					if (digitAnimHeight >= height / 2) {
						digitAnimState = 1;
					}
					break;
				case 1:
					graphics.setClip(x, y, digitWidth, height);
					graphics.drawImage(image, x + -digit * digitWidth, y, 0);
					break;
				default:
					break;
				}
				graphics.drawImage(image, x + -digit * digitWidth, y, 0);
				x += digitWidth + spacing;
			}
		} else if (align == 1) {
			for (int i = digits.length() - 1; i >= 0; i--) {
				int left = x - digitWidth;
				int digit = digits.charAt(i) - 48;
				switch (digitAnimState) {
				case 0:
					digitAnimHeight += 3;
					graphics.setClip(left, y + (height / 2 - digitAnimHeight), digitWidth, digitAnimHeight * 2);
					if (digitAnimHeight >= height / 2) {
						digitAnimState = 1;
					}
					break;
				case 1:
					graphics.setClip(left, y, digitWidth, height);
					graphics.drawImage(image, left + -digit * digitWidth, y, 0);
					break;
				default:
					break;
				}
				graphics.drawImage(image, left + -digit * digitWidth, y, 0);
				x = left - spacing;
			}
		}
		// Records where the digits ended.
		numberEndX = x;
		graphics.setClip(0, 0, 240, 320);
	}

	public static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
		// Align 0 draws left to right from x, align 1 right to left ending at x, and align 2
		// centres on x. With 10-px digits, spacing 1 and align 1 at x 235, the value 42 puts the 2
		// at 225 and the 4 at 214, leaving numberEndX at 213.
		int digitWidth = image.getWidth() / 10;
		int height = image.getHeight();
		String digits = Integer.toString(value);
		if (align == 0) {
			for (int i = 0; i < digits.length(); i++) {
				int digit = digits.charAt(i) - 48;
				graphics.setClip(x, y, digitWidth, height);
				graphics.drawImage(image, x + -digit * digitWidth, y, 0);
				x += digitWidth + spacing;
			}
		} else if (align == 1) {
			for (int i = digits.length() - 1; i >= 0; i--) {
				int left = x - digitWidth;
				int digit = digits.charAt(i) - 48;
				graphics.setClip(left, y, digitWidth, height);
				graphics.drawImage(image, left + -digit * digitWidth, y, 0);
				x = left - spacing;
			}
		} else if (align == 2) {
			x -= digits.length() * digitWidth / 2;
			for (int i = 0; i < digits.length(); i++) {
				int digit = digits.charAt(i) - 48;
				graphics.setClip(x, y, digitWidth, height);
				graphics.drawImage(image, x + -digit * digitWidth, y, 0);
				x += digitWidth + spacing;
			}
		}
		numberEndX = x;
		graphics.setClip(0, 0, 240, 320);
	}

	private static void loadLogoImages() {
		try {
			// The logo images are loaded once; unloadLogoImages drops them.
			if (logoImages == null) {
				logoImages = new Image[2];
				for (int i = 0; i < logoImages.length; i++) {
					logoImages[i] = Image.createImage(new StringBuffer("/logo_").append(i).append(".png").toString());
				}
			}
		} catch (IOException e) {
			logError("CGame LoadingLogoRes", e);
		}
	}

	private static void loadLoadingImages() {
		try {
			if (loadingImages == null) {
				loadingImages = new Image[3];
				for (int i = 0; i < loadingImages.length; i++) {
					loadingImages[i] = Image.createImage(new StringBuffer("/loading_").append(i).append(".png").toString());
				}
			}
			if (titleBg == null) {
				titleBg = Image.createImage("/title_bg.png");
			}
			if (titleLogo == null) {
				titleLogo = Image.createImage("/title.png");
			}
			// The title and loading images are kept once loaded; unloadTitleImages releases them.
			if (anyKeyImage != null) {
				return;
			}
			anyKeyImage = Image.createImage("/anykey.png");
		} catch (IOException e) {
		}
	}

	private static void unloadTitleImages() {
		loadingImages = null;
		titleBg = null;
		anyKeyImage = null;
	}

	private static void unloadLogoImages() {
		// Frees the logo images as soon as the sound prompt replaces them.
		logoImages = null;
		System.gc();
	}

	private static void loadMenuImages() {
		try {
			if (menuBg == null) {
				menuBg = Image.createImage("/menu_bg.png");
			}
			if (mouseImage == null) {
				mouseImage = Image.createImage("/mouse.png");
			}
			if (arrowImage == null) {
				arrowImage = Image.createImage("/arrow.png");
			}
			if (arrowHeadImage == null) {
				arrowHeadImage = Image.createImage("/arrowhead.png");
			}
			if (settingsImage == null) {
				settingsImage = Image.createImage("/set.png");
			}
			if (boardImages == null) {
				boardImages = new Image[5];
				for (int i = 0; i < boardImages.length; i++) {
					boardImages[i] = Image.createImage(new StringBuffer("/menu_board_").append(i).append(".png").toString());
				}
			}
			// Also makes sure the menu sprite sheet is loaded and wired.
			loadSprite(51, true);
			spriteDefs[51].sheet = spriteSheets[51];
		} catch (Exception e) {
			logError("CGame LoadMenuRes", e);
		}
	}

	private static void unloadMenuImages() {
		// Clears the menu art and fade pixel copies before a level loads.
		menuBg = null;
		titleLogo = null;
		arrowImage = null;
		fadeSnapshots = null;
		titlePixels = null;
		bgPixels = null;
		System.gc();
	}

	// loads the game resources a bit per frame behind the loading bar
	private void runLoadStep() {
		try {
			// Step 0 sets currentLevel to levelCount, so loadSprite's level masks and the /c entry
			// at index levelCount select the menu scene. With isLoadingScreen set, drawActors
			// draws only its actors behind the menus.
			if (loadStep == 0) {
				currentLevel = levelCount;
				Actor.classParams = Actor.parseTable(76, 15);
				isLoadingScreen = true;
				pauseMenuImage = null;
				fadeLevel = 255;
				loadStep++;
				return;
			}
			if (loadStep == 1) {
				unloadLevel(true);
				unloadGameOverImages();
				loadStep++;
				return;
			}
			// Steps 2 to 53 load sprites 0 to 51, one per frame, those the menu scene needs.
			if (loadStep < 54) {
				loadSprite(loadStep - 2, false);
				loadStep++;
				return;
			}
			if (loadStep < 55) {
				loadMenuImages();
				loadHighScoreImages();
				if (digitSheet == null) {
					digitSheet = Image.createImage("/i_num.png");
				}
				loadStep = 55;
				return;
			}
			// Steps 55 to 79 only advance the bar.
			if (loadStep < 80) {
				loadStep++;
				return;
			}
			if (loadStep == 80) {
				// Loads the menu scene's actors and spawns those in view.
				loadLevelIcons();
				loadLevelData(currentLevel);
				parseActorData();
				actorSlots = new short[actorCount];
				resetLevelState();
				updateActors();
				loadStep++;
				return;
			}
			if (loadStep < 90) {
				loadStep++;
				return;
			}
			if (loadStep == 90) {
				if (dialogPages == null) {
					dialogPages = new String[2][];
					dialogPages[0] = splitLines(stringTable[103], 130);
					dialogPages[1] = splitLines(stringTable[104], 130);
				}
				loadStep++;
				return;
			}
			if (loadStep < 100) {
				loadStep++;
				return;
			}
			// The title screen appears once after the sound prompt; later passes go straight to
			// the main menu.
			if (showTitleScreen) {
				changeState(1);
				showTitleScreen = false;
				return;
			}
			if (musicOn) {
				playTrack(0, -1);
			}
			changeState(7);
		} catch (Exception e) {
			logError("CGame loadRes", e);
		}
	}

	private static void drawSoftKeys(int leftKey, int rightKey) {
		// The button sheet holds softKeyExtra (11) equal rows, and id n uses row n - 1;
		// softKeyNone (0) leaves that side empty. The background anchors 36 and 40 are the
		// bottom-left and bottom-right corners.
		int buttonHeight = buttonSheet.getHeight() / softKeyExtra;
		if (leftKey != softKeyNone) {
			screenGraphics.drawImage(buttonBg, 0, 320, 36);
			screenGraphics.drawRegion(buttonSheet, 0, (leftKey - 1) * buttonHeight, buttonSheet.getWidth(), buttonHeight, 0, 20, 314, 33);
		}
		if (rightKey != softKeyNone) {
			screenGraphics.drawImage(buttonBg, 240, 320, 40);
			screenGraphics.drawRegion(buttonSheet, 0, (rightKey - 1) * buttonHeight, buttonSheet.getWidth(), buttonHeight, 0, 220, 314, 33);
		}
	}

	private static void drawMenuSprites() {
		if (fadeInDone && fadeOutDone) {
			// The cursor is drawn only once the fades are done; every item then draws its own
			// frame loop, with the shared frame counter wrapping after 100.
			spriteDefs[51].draw(0, menuAnimFrames[menuAnimFrames.length - 1][menuAnimIndex % menuAnimFrames[menuAnimFrames.length - 1].length],
					menuCursorPositions[menuCursor][0], menuCursorPositions[menuCursor][1], true, false);
		}
		for (int i = 0; i < menuItemCount; i++) {
			spriteDefs[51].draw(0, menuAnimFrames[i][menuAnimIndex % menuAnimFrames[i].length], menuBoxes[i][0], menuBoxes[i][1], false, false);
		}
		menuAnimIndex++;
		if (menuAnimIndex > 100) {
			menuAnimIndex = 0;
		}
	}

	private void handleMenuSelection(int option) {
		// Fire, left soft or key 5 opens the option under the cursor.
		if (keyJustPressed(1114624)) {
			if (gameState == 7) {
				// fadeLevel 255 starts the sub-screen's fade-out; selectedMenu picks the help page
				// for options 3 and 4.
				fadeLevel = 255;
				selectedMenu = menuCursor;
				menuHighlight = menuCursor;
				switch (option) {
				case 0:
					changeState(8);
					break;
				case 1:
					if (onlineEnabled) {
						changeState(59);
						break;
					}
					changeState(41);
					break;
				case 2:
					playerNameInput = playerName;
					changeState(31);
					break;
				case 3:
					changeState(22);
					break;
				case 4:
					changeState(6);
					break;
				case 5:
					stopMusic();
					changeState(4);
					break;
				case 6: {
					// Option 6 asks the platform to open a web page on a separate thread, outside
					// paint.
					Thread moreGamesThread = new Thread() {
						public final void run() {
							try {
								RA.instance.platformRequest("http://moregames.example/wap/moregame/games.jsp");
							} catch (Exception e) {
							}
						}
					};
					moreGamesThread.start();
					break;
				}
				default:
					break;
				}
			} else {
				// Pause options: resume, settings, back to the menus, and quit.
				switch (option) {
				case 0:
					menuHighlight = -1;
					stopMusic();
					changeState(10);
					playTrack(1, -1);
					break;
				case 1:
					settingsOpen = true;
					menuHighlight = 2;
					break;
				case 2:
					changeState(5);
					stopMusic();
					break;
				case 3:
					stopMusic();
					changeState(4);
					break;
				default:
					break;
				}
			}
		}
		// Right soft in the pause menu closes settings, or else resumes play.
		if (keyJustPressed(131072) && gameState == 11) {
			menuHighlight = -1;
			fadeLevel = 255;
			if (settingsOpen) {
				settingsOpen = false;
				return;
			}
			changeState(10);
			playTrack(1, -1);
			menuCursor = 0;
		}
	}

	public static boolean drawTextBlock(String text, int start, int x, int y, int align, int unused, int maxChars,
			boolean splitOnBars, int colorIndex, int palette, boolean large) {
		// Text is drawn from start onward, line by line, and returns true when the last line ends
		// above the screen.
		textColorIndex = colorIndex;
		screenGraphics.setClip(0, 0, 240, 320);
		if (useSystemFont) {
			screenGraphics.setColor(16777215);
			if (large) {
				currentFont = largeFont;
			} else {
				currentFont = smallFont;
			}
			screenGraphics.setFont(currentFont);
			lineHeight = currentFont.getHeight() + 1;
		} else {
			charsetLength = charset.length();
			bitmapFont.setPalette(palette);
		}
		int end = start;
		int length = text.length();
		while (true) {
			// Lines break at '|' or after at most maxChars characters.
			if (splitOnBars) {
				for (; end < length && text.charAt(end) != '|'; end++) {
				}
			} else if ((end += maxChars) < length) {
				for (; end > start && text.charAt(end) != ' '; end--) {
				}
				if (end > start) {
					end++;
				}
			} else {
				end = length;
			}
			// Drawing stops below the screen bottom, and lines at or above the top are only
			// measured.
			if (y > 320) {
				textResultY = y;
				return false;
			}
			if (y > 0) {
				drawTextLine(text, start, end, x, y, align);
			}
			if (end == length) {
				textResultY = y;
				if (y < 0) {
					return true;
				}
				return false;
			}
			y += lineHeight;
			// The bar itself is skipped so it starts no line.
			if (splitOnBars) {
				end++;
			}
			start = end;
		}
	}

	private static void drawTextLine(String text, int start, int end, int x, int y, int align) {
		int drawX = x;
		int glyph = 0;
		int width = 0;
		for (int i = start; i < end; i++) {
			try {
				textRendered[i] = false;
				char ch = text.charAt(i);
				if (!useSystemFont) {
					// Letters map to glyphs 10 to 35 in either case, digits to 0 to 9, and other
					// characters to their position in charset.
					if (ch >= 'a' && ch <= 'z') {
						glyph = ch - 'a' + 10;
					} else if (ch >= 'A' && ch <= 'Z') {
						glyph = ch - 'A' + 10;
					} else if (ch >= '0' && ch <= '9') {
						glyph = ch - '0';
					} else {
						glyph = charset.indexOf(ch);
					}
					// A real glyph 0 is marked so it still draws. An unknown character becomes
					// glyph 0 unmarked, so it only takes up space.
					if (glyph == 0) {
						textRendered[i] = true;
					} else if (glyph < 0) {
						glyph = 0;
					}
					textBuffer[i - start] = (short) (glyph + textColorIndex * charsetLength);
				}
				// Width is measured only for right (8) and centre (1) alignment.
				if (glyph >= 0 && align != 4) {
					if (useSystemFont) {
						width += currentFont.charWidth(ch) - 1;
					} else {
						width += bitmapFont.frameWidths[(glyph + textColorIndex * charsetLength) * 2];
					}
					width++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (align == 8) {
			drawX = x - width;
		} else if (align == 1) {
			drawX = x - width / 2;
		}
		if (useSystemFont) {
			screenGraphics.setFont(currentFont);
			screenGraphics.drawString(text.substring(start, end), drawX, y, 20);
			return;
		}
		for (int i = start; i < end; i++) {
			short glyphIndex;
			// A glyph is skipped only when it is index 0 of its colour block and was not marked as
			// a real glyph 0.
			if ((glyphIndex = textBuffer[i - start]) % charsetLength != 0 || textRendered[i]) {
				bitmapFont.drawFrame(screenGraphics, glyphIndex, drawX, y, 0);
			}
			if (glyphIndex >= 0) {
				drawX += bitmapFont.frameWidths[glyphIndex << 1];
				drawX++;
			}
		}
	}

	private void updateMenuCursor(int itemCount) {
		// In settings, right and left change the volume; otherwise up and down move the cursor and
		// wrap at both ends.
		if (settingsOpen) {
			if (keyJustPressed(8)) {
				musicOn = true;
				volumeLevel++;
				volumeLevel = volumeLevel > 4 ? 4 : volumeLevel;
				playTrack(0, -1);
				return;
			}
			if (keyJustPressed(4)) {
				if (volumeLevel > 0) {
					volumeLevel--;
				} else {
					volumeLevel = 0;
					musicOn = false;
				}
				playTrack(0, -1);
				return;
			}
		} else {
			if (keyJustPressed(2)) {
				menuCursor++;
				menuCursor = menuCursor >= itemCount ? 0 : menuCursor;
				return;
			}
			if (keyJustPressed(1)) {
				menuCursor--;
				menuCursor = menuCursor < 0 ? itemCount - 1 : menuCursor;
			}
		}
	}

	private static void loadRecords(String storeName, String[] records) {
		// The five local defaults read "AAA000500" down to "AAA000100"; the ten web defaults are
		// empty "XXXX" rows. Stored records then overwrite them.
		if (records.length < 6) {
			for (int i = 0; i < records.length; i++) {
				records[i] = new StringBuffer("AAA000").append(Integer.toString(5 - i)).append("00").toString();
			}
		} else {
			for (int i = 0; i < records.length; i++) {
				records[i] = "XXXX000000";
			}
		}
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			for (int i = 0; i < store.getNumRecords(); i++) {
				// A web store with eleven records keeps the player's rank in its last record.
				if (records.length > 6 && i == store.getNumRecords() - 1) {
					// the web ranking keeps the player's rank in its last record
					byte[] data = store.getRecord(store.getNumRecords());
					playerRank = "";
					for (int k = 0; k < data.length; k++) {
						playerRank = playerRank + (char) data[k];
					}
				} else {
					byte[] data = store.getRecord(i + 1);
					records[i] = "";
					// Records are stored as one byte per character, decoded back here the same
					// way.
					for (int k = 0; k < data.length; k++) {
						records[i] = records[i] + (char) data[k];
					}
				}
			}
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			logError("CGame LoadRecord", e);
		}
	}

	private static void loadPlayTime() {
		try {
			RecordStore store;
			// The first launch time is stored on first run. Later runs compare it with now, and
			// after 2,592,000 s (30 days) one more main menu item appears.
			if ((store = RecordStore.openRecordStore("playtime", true)).getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				String text = "";
				for (int i = 0; i < data.length; i++) {
					text = text + (char) data[i];
				}
				long firstPlay = Long.parseLong(text);
				long now;
				if ((now = System.currentTimeMillis() / 1000L) - firstPlay > 2592000L) {
					menuItemCount = (byte) (menuAnimFrames.length - 1);
				}
			} else {
				// stored in seconds: the last three digits are cut off
				byte[] bytes = Long.toString(System.currentTimeMillis()).getBytes();
				// Dropping the last three digits of a millisecond count gives seconds: a 13-digit
				// count keeps its first 10 digits.
				store.addRecord(bytes, 0, bytes.length - 3);
			}
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			logError("CGame.loadPlayTime", e);
		}
	}

	private static void loadLevelRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("level", true);
			maxLevelReached = 0;
			Actor.totalScore = 0;
			// Record 1 is the furthest level and record 2 the total score, both as ASCII digits.
			if (store.getNumRecords() > 0) {
				byte[] levelBytes = store.getRecord(1);
				byte[] scoreBytes = store.getRecord(2);
				short factor = 1;
				// Digits are summed from the right: "12" gives 2 * 1 + 1 * 10 = 12.
				for (int i = levelBytes.length - 1; i >= 0; i--) {
					maxLevelReached += (levelBytes[i] - 48) * factor;
					factor *= 10;
				}
				int scoreFactor = 1;
				for (int i = scoreBytes.length - 1; i >= 0; i--) {
					Actor.totalScore += (scoreBytes[i] - 48) * scoreFactor;
					scoreFactor *= 10;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError("CGame loadLevelData", e);
		}
	}

	private static void loadUserInfo() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("userinfor", true)).getNumRecords() >= 1) {
				// Record 1 is the online user id and record 2 the player's number.
				NetThread.userData = store.getRecord(1);
				NetThread.userId = "";
				for (int i = 0; i < NetThread.userData.length; i++) {
					NetThread.userId = NetThread.userId + (char) NetThread.userData[i];
				}
			}
			if (store.getNumRecords() > 1) {
				byte[] data = store.getRecord(2);
				playerName = "";
				for (int i = 0; i < data.length; i++) {
					playerName = playerName + (char) data[i];
				}
				playerNameInput = playerName;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError("CGame loadWebInfor", e);
		}
	}

	private static void saveLocalScore() {
		// The name is padded with zeros, and then as many zeros as the score has digits are
		// replaced. "BOB" with score 420 becomes "BOB000" + "420" = "BOB000420".
		nameEntry = nameEntry + "000000";
		int digits = 1;
		int factor = 1;
		while (Actor.score / factor > 0) {
			factor *= 10;
			digits++;
		}
		digits--;
		nameEntry = nameEntry.substring(0, nameEntry.length() - digits) + Integer.toString(Actor.score);
		// The new record takes the last slot and is then moved up to its place.
		localScores[4] = nameEntry;
		insertSortedScore(localScores);
		try {
			RecordStore store = RecordStore.openRecordStore("lscore", true);
			// Each of the five records is updated in place, or added when the store is still
			// shorter.
			for (int i = 0; i < 5; i++) {
				byte[] bytes = localScores[i].getBytes();
				if (store.getNumRecords() < i + 1) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(i + 1, bytes, 0, bytes.length);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError("CGame SaveRecord", e);
		}
	}

	// moves the last entry up to its place
	private static void insertSortedScore(String[] scores) {
		// The list is assumed sorted, highest first, and the last entry is moved up. Scores are
		// compared as equal-length digit strings, so "000500" sorts above "000420".
		for (int i = 0; i < scores.length - 1; i++) {
			if (scores[i].substring(3).compareTo(scores[scores.length - 1].substring(3)) < 0) {
				String last = scores[scores.length - 1];
				for (int k = scores.length - 1; k > i; k--) {
					scores[k] = scores[k - 1];
				}
				scores[i] = last;
				break;
			}
		}
		// The fifth record is now the lowest score.
		bestScore = Integer.parseInt(localScores[4].substring(3));
	}

	private static void saveLevelRecord() {
		byte[] levelBytes = Integer.toString(maxLevelReached).getBytes();
		byte[] scoreBytes = Integer.toString(Actor.totalScore).getBytes();
		try {
			RecordStore store;
			// The first save adds both records; later saves overwrite records 1 and 2.
			if ((store = RecordStore.openRecordStore("level", true)).getNumRecords() == 0) {
				store.addRecord(levelBytes, 0, levelBytes.length);
				store.addRecord(scoreBytes, 0, scoreBytes.length);
			} else {
				store.setRecord(1, levelBytes, 0, levelBytes.length);
				store.setRecord(2, scoreBytes, 0, scoreBytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError("CGame saveLevelRecord", e);
		}
	}

	public static void saveWebScores() {
		try {
			RecordStore store = RecordStore.openRecordStore("wscore", true);
			for (int i = 0; i < webScores.length; i++) {
				byte[] bytes = webScores[i].getBytes();
				if (store.getNumRecords() < i + 1) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(i + 1, bytes, 0, bytes.length);
				}
			}
			// The rank is stored as the record after the ten scores, where loadRecords looks for
			// it.
			if (store.getNumRecords() < webScores.length + 1) {
				store.addRecord(playerRank.getBytes(), 0, playerRank.getBytes().length);
			} else {
				store.setRecord(webScores.length + 1, playerRank.getBytes(), 0, playerRank.getBytes().length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError("CGame SaveRecord", e);
		}
	}

	private static void resetKeyState() {
		// Drops held, new and repeated keys and every queued mask, so nothing pressed before the
		// call is seen afterward.
		keysHeld = 0;
		keysPressed = 0;
		keysRepeat = 0;
		keyHoldCandidate = 0;
		keyHoldCount = 0;
		keyBitmask = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	private static boolean enqueueKey(int keys) {
		// When the queue is full the mask is dropped; the live keyBitmask still holds it for the
		// next empty-queue read.
		if ((keyQueueTail + 1) % 6 == keyQueueHead) {
			return false;
		}
		keyQueue[keyQueueTail] = keys;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	private static int dequeueKey() {
		// An empty queue yields the live mask, so held keys stay held.
		if (keyQueueTail == keyQueueHead) {
			return keyBitmask;
		}
		int keys = keyQueue[keyQueueHead];
		keyQueueHead = (keyQueueHead + 1) % 6;
		return keys;
	}

	// keysRepeat marks the same key pressed twice within four frames
	private static void updateKeys() {
		// One queued mask per frame, so a quick press and release shows up on two frames instead
		// of cancelling out.
		int keys = dequeueKey();
		// Newly pressed bits: with keysHeld 1 (up) and a new mask of 5 (up and left), keysPressed
		// is 4.
		keysPressed = ~keysHeld & keys;
		keysHeld = keys;
		keyHoldCount++;
		if (keysPressed != 0) {
			// The same key pressed again within four frames of its first press sets keysRepeat for
			// one frame.
			if (keyHoldCandidate != 0 && keyHoldCount < 4 && keyHoldCandidate == keysPressed) {
				keysRepeat = keysPressed;
				keyHoldCandidate = 0;
				return;
			}
			keyHoldCount = 0;
			keysRepeat = 0;
			keyHoldCandidate = keysPressed;
			return;
		}
		if (keysRepeat != 0) {
			keysRepeat = 0;
		}
	}

	public static boolean isKeyHeld(int mask) {
		if ((keysHeld & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean anyKeyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	public static boolean anyKeyHeld() {
		if (keysHeld != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyDoubleTapped(int mask) {
		if ((keysRepeat & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean keyJustPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		// While typing, raw key codes edit text instead of becoming key bits.
		if (isTyping) {
			if (gameState == 59) {
				if (flackMode == 2) {
					phoneInput = handleTextInput(keyCode, phoneInput);
					return;
				}
				playerNameInput = handleTextInput(keyCode, playerNameInput);
				return;
			}
			handleTextKey(keyCode);
			return;
		}
		// The mask is queued so updateKeys sees each change in order.
		keyBitmask |= mapKeyToMask(keyCode);
		enqueueKey(keyBitmask);
	}

	public final void keyReleased(int keyCode) {
		keyBitmask &= ~mapKeyToMask(keyCode);
		enqueueKey(keyBitmask);
	}

	public final void pointerPressed(int x, int y) {
		// Touch input resets the keys. Bottom-corner taps act as the left and right soft keys, and
		// taps on the drawn keypad act as digits.
		resetKeyState();
		if (gameState != 1 && gameState != 9) {
			if (x > 0 && x < 40 && y > 300 && y < 320) {
				keyPressed(-6);
			} else if (x > 200 && x < 240 && y > 300 && y < 320) {
				keyPressed(-7);
			}
			if (pointerTextActive && x > pointerBoxX && x < pointerBoxX + pointerBoxW && y > pointerBoxY && y < pointerBoxY + pointerBoxH) {
				// Each keypad cell is a tenth of the box: with a 140-px box at x 50, a tap at x 95
				// gives 45 / 14 = 3, which is key '3'.
				keyPressed(48 + (x - pointerBoxX) / (pointerBoxW / 10));
			}
			return;
		}
		// On the title and level loading screens, any tap counts as right soft.
		keyPressed(-7);
	}

	public final void pointerReleased(int x, int y) {
		// A touch release clears no particular key and only queues the current mask, which ends
		// the soft-key press it raised.
		keyReleased(0);
	}

	private static int mapKeyToMask(int keyCode) {
		// Arrow, fire and soft key codes map to direction, fire and soft bits. Keys '2', '4', '6'
		// and '8' share the arrow bits, and the other digits get their own bits.
		switch (keyCode) {
		case -22:
		case -7:
		case 22:
		case 35:
			return 131072;
		case -21:
		case -6:
		case 21:
		case 42:
			return 65536;
		case -5:
		case 20:
			return 1048576;
		case -4:
		case 5:
			return 8;
		case -3:
		case 2:
			return 4;
		case -2:
		case 6:
			return 2;
		case -1:
		case 1:
			return 1;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 1;
		case 51:
			return 128;
		case 52:
			return 4;
		case 53:
			return 512;
		case 54:
			return 8;
		case 55:
			return 2048;
		case 56:
			return 2;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	private void loadCosTables() {
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/cfValue"));
			try {
				// The file interleaves one cos and one sin value per degree.
				for (int i = 0; i < 90; i++) {
					cosTable[i] = stream.readShort();
					sinTable[i] = stream.readShort();
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
		}
	}

	private static void loadLevelTiles() throws Exception {
		// Entry 0 of "/l" plus the level number holds the tile layers.
		DataInputStream stream = openResourceStream(new StringBuffer("/l").append(currentLevel).toString(), 0);
		int size;
		byte[] data = new byte[size = resourceSize(0)];
		stream.readFully(data, 0, size);
		stream.close();
		System.gc();
		int pos = 0;
		// One leading byte is skipped. Each of the two layers is then a width and height as
		// shorts, two skipped bytes, and width * height tile bytes.
		pos++;
		mapLayers = new byte[2][];
		mapWidths = new int[2];
		mapHeights = new int[2];
		mapPixelWidths = new int[2];
		mapPixelHeights = new int[2];
		for (int i = 0; i < 2; i++) {
			mapWidths[i] = readShortAt(data, pos);
			pos += 2;
			mapHeights[i] = readShortAt(data, pos);
			pos += 2;
			mapPixelWidths[i] = mapWidths[i] * 24;
			mapPixelHeights[i] = mapHeights[i] * 24;
			pos++;
			pos++;
			mapLayers[i] = new byte[mapWidths[i] * mapHeights[i]];
			copyBytes(data, pos, mapLayers[i]);
			pos += mapLayers[i].length;
		}
		System.gc();
	}

	private static void loadLevelData(int level) throws Exception {
		// The level's entry in the packed /c file.
		DataInputStream stream = openResourceStream("/c", level);
		int size;
		levelData = new byte[size = resourceSize(level)];
		stream.readFully(levelData, 0, size);
		stream.close();
		System.gc();
	}

	private static void parseActorData() {
		// A two-byte actor count, then one record per actor.
		actorCount = readBigEndian(levelData, 0, 2);
		actorOffsets = new int[actorCount];
		int pos = 2;
		actorRects = new short[actorCount * 4];
		actorFlags = new int[actorCount];
		for (int i = 0; i < actorCount; i++) {
			actorOffsets[i] = pos;
			// Flags are read as four bytes but kept as a short, so only the low 16 bits remain.
			actorFlags[i] = (short) readBigEndian(levelData, pos + 4, 4);
			actorRects[i * 4] = (short) readBigEndian(levelData, pos + 14, 2);
			actorRects[i * 4 + 1] = (short) readBigEndian(levelData, pos + 16, 2);
			actorRects[i * 4 + 2] = (short) readBigEndian(levelData, pos + 18, 2);
			actorRects[i * 4 + 3] = (short) readBigEndian(levelData, pos + 20, 2);
			// the record length excludes its 6 byte header
			pos += 6 + readBigEndian(levelData, pos, 2);
		}
		// Cutscene data follows the last actor record.
		parseCutscenes(pos);
	}

	private static byte readByteAt(byte[] data, int pos) {
		return data[pos];
	}

	private static byte[] copyBytes(byte[] src, int pos, byte[] dest) {
		System.arraycopy(src, pos, dest, 0, dest.length);
		return dest;
	}

	private static short readShortAt(byte[] data, int pos) {
		// Big-endian signed 16-bit value.
		return (short) ((data[pos] << 8) + (data[pos + 1] & 0xff));
	}

	private static void parseCutscenes(int pos) {
		// One count byte. Each cutscene then has a length short and a cast count byte, and each
		// cast member an actor id short, a keyframe count byte and that many 8-byte keyframes.
		cutsceneCount = readByteAt(levelData, pos);
		if (cutsceneCount == 0) {
			return;
		}
		pos++;
		cutsceneLengths = new short[cutsceneCount];
		cutsceneActorCounts = new byte[cutsceneCount];
		cutsceneActorIds = new short[cutsceneCount][];
		cutsceneFrames = new byte[cutsceneCount][][];
		for (int i = 0; i < cutsceneCount; i++) {
			cutsceneLengths[i] = readShortAt(levelData, pos);
			pos += 2;
			byte actorsInScene = readByteAt(levelData, pos);
			pos++;
			cutsceneActorCounts[i] = actorsInScene;
			cutsceneActorIds[i] = new short[actorsInScene];
			cutsceneFrames[i] = new byte[actorsInScene][];
			for (int k = 0; k < actorsInScene; k++) {
				cutsceneActorIds[i][k] = readShortAt(levelData, pos);
				pos += 2;
				byte frameCount = readByteAt(levelData, pos);
				pos++;
				cutsceneFrames[i][k] = new byte[frameCount * 8];
				copyBytes(levelData, pos, cutsceneFrames[i][k]);
				pos += cutsceneFrames[i][k].length;
			}
		}
	}

	// reads the offset table of a packed resource file and skips to an entry
	private static DataInputStream openResourceStream(String path, int index) throws Exception {
		DataInputStream stream;
		// Packed files start with an entry count and one 4-byte end offset per entry, read into
		// resourceIndex.
		resourceEntryCount = (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readUnsignedShort();
		resourceIndex = new byte[resourceEntryCount * 4];
		stream.readFully(resourceIndex, 0, resourceEntryCount * 4);
		int offset = 0;
		if (index > 0) {
			// Entry n starts where entry n - 1 ends, and entry 0 right after the table.
			offset = readBigEndian(resourceIndex, (index - 1) * 4, 4);
		}
		stream.skip(offset);
		return stream;
	}

	private static void loadStringResources() {
		try {
			DataInputStream stream;
			int count;
			stringTable = new String[count = (stream = new DataInputStream("/s".getClass().getResourceAsStream("/s")))
					.readUnsignedShort()];
			for (int i = 0; i < count; i++) {
				stringTable[i] = stream.readUTF();
			}
			stream.close();
			// Tuning values from fixed string indices; those in pixels are shifted into 8-bit
			// fixed point.
			Actor.damageFlashDuration = Integer.parseInt(stringTable[6]) << 8;
			Actor.parallaxStep = Integer.parseInt(stringTable[7]) << 8;
			Actor.invincibilityDuration = Integer.parseInt(stringTable[8]) << 8;
			Actor.jumpVelocity = Integer.parseInt(stringTable[9]) << 8;
			Actor.deathBounceVelocity = Integer.parseInt(stringTable[10]) << 8;
			Actor.classCount = Integer.parseInt(stringTable[46]);
			Actor.classParams = new short[Actor.classCount][Actor.classParamCount];
			Actor.prefabs = Actor.parseTable(91, 1);
			levelCount = Integer.parseInt(stringTable[18]);
			Actor.levelCheckpoints = Actor.parseTable(19, levelCount + 1);
			int aiCount;
			Actor.aiData = new short[aiCount = Integer.parseInt(stringTable[92])][3];
			Actor.aiData = Actor.parseTable(93, aiCount);
			// Table values count from 1, while levels here count from 0.
			horizontalScrollLevel = Integer.parseInt(stringTable[195]) - 1;
			verticalScrollLevel = Integer.parseInt(stringTable[196]) - 1;
			buildTilesetPaths();
			Actor.platformMinHorizontalSpeed = Integer.parseInt(stringTable[11]) << 8;
			Actor.platformMinVerticalSpeed = Integer.parseInt(stringTable[12]) << 8;
			Actor.platformFeetOffset = Actor.parseTable(14, Integer.parseInt(stringTable[13]));
			Actor.secretLevel = Integer.parseInt(stringTable[197]) - 1;
			Actor.secretReturnLevel = Integer.parseInt(stringTable[198]);
		} catch (Exception e) {
		}
	}

	public static void loadDialogLines(String text) {
		dialogLines = wrapTextLines(text, 220);
	}

	// joins the wrapped lines into one string separated by '|'
	private static String[] wrapTextLines(String text, int maxWidth) {
		Font font = smallFont;
		// The whole text is built into one string, with '|' inserted at each break.
		String[] lines = new String[1];
		int start = 0;
		int count = 0;
		lines[0] = "";
		do {
			int width = font.substringWidth(text, start, count);
			// A '|' in the text forces a width of 2000, which always breaks; the start then moves
			// past it so it is not measured again.
			if (text.charAt(start + count) == '|') {
				width = 2000;
			}
			if (width > maxWidth) {
				start += count;
				count = 0;
				lines[0] = lines[0] + '|';
				if (width == 2000) {
					start++;
				}
			} else {
				lines[0] = lines[0] + text.charAt(start + count);
				count++;
			}
		} while (start + count < text.length());
		int lineCount;
		for (lineCount = 0; lineCount < 1 && lines[lineCount] != null; lineCount++) {
		}
		String[] result = new String[lineCount];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	private static int advanceLoading() {
		try {
			// Step 0 picks the scroll mode, frees the menu art and loads the level's class table.
			if (loadStep < 1) {
				autoScrollLevel = false;
				if (currentLevel == horizontalScrollLevel || currentLevel == verticalScrollLevel) {
					autoScrollLevel = true;
				}
				Actor.specialFlag = false;
				isLoadingScreen = false;
				unloadMenuImages();
				levelIcons[0] = null;
				dialogPages = null;
				Actor.classParams = Actor.parseTable(47, Actor.classCount);
				if (Actor.specialValues == null) {
					Actor.specialValues = new byte[4];
					for (int i = 0; i < Actor.specialValues.length; i++) {
						Actor.specialValues[i] = (byte) Actor.classParams[25 + i][13];
					}
				}
				Actor.specialIndex = -1;
				loadStep = 1;
			} else if (loadStep < 2) {
				unloadLevel(true);
				loadStep = 2;
			} else if (loadStep < 3) {
				loadTilesets();
				loadLevelTiles();
				if (autoScrollLevel) {
					createScrollBuffer();
					prepareScrollBuffer();
				} else {
					createDrawBuffer();
				}
				loadStep = 3;
			} else if (loadStep < 55) {
				int index;
				// Steps 3 to 54 load sprites 0 to 51 for the level. Indices 38, 41 and 48 load on
				// every level, ignoring their level masks.
				if ((index = loadStep - 3) != 38 && index != 41 && index != 48) {
					loadSprite(index, false);
				} else {
					loadSprite(index, true);
				}
				loadStep++;
			} else if (loadStep < 68) {
				loadStep++;
			} else if (loadStep == 68) {
				loadComboImages();
				loadStep = 69;
			} else if (loadStep == 69) {
				loadPauseMenu();
				loadStep = 70;
			} else if (loadStep == 70) {
				loadStep = 71;
			} else if (loadStep == 71) {
				loadStep = 72;
			} else if (loadStep == 72) {
				loadGameOverImages();
				loadStep = 73;
			} else if (loadStep == 73) {
				loadStep = 80;
			} else if (loadStep == 80) {
				loadLevelData(currentLevel);
				loadStep = 90;
			} else if (loadStep == 90) {
				loadStep++;
			} else if (loadStep < 99) {
				loadStep++;
			} else if (loadStep == 99) {
				initFireworks();
				loadStep++;
			} else if (loadStep == 100) {
				transitionActive = true;
				irisSpeed = 15;
				irisOffset = 0;
			}
			System.gc();
		} catch (Exception e) {
			logError("CGame LoadLevel", e);
		}
		return loadStep;
	}

	private static void loadTilesets() {
		// Sheets for layer 0 and layer 1 come from paths level*2 and level*2 + 1.
		if (tilesets == null) {
			tilesets = new SpriteSheet[2];
			tilesets[0] = new SpriteSheet();
			tilesets[0].load(tilesetPaths[currentLevel * 2]);
			tilesets[1] = new SpriteSheet();
			tilesets[1].load(tilesetPaths[currentLevel * 2 + 1]);
		}
		for (int i = 0; i < 2; i++) {
			tilesets[i].buildFrames(0, 0);
			tilesets[i].release();
		}
	}

	public static void unloadLevel(boolean releaseAll) {
		// Clears actor, cutscene and camera-lock state. With releaseAll it also drops the map,
		// buffer, every sprite sheet and the collected items.
		scrollMode = -1;
		actorFlags = null;
		actorSlots = null;
		cutsceneLengths = null;
		cutsceneActorCounts = null;
		cutsceneActorIds = null;
		cutsceneFrames = null;
		currentCutscene = -1;
		cutsceneTick = -1;
		cutsceneTrigger = -1;
		cutsceneReady = false;
		Actor.player = null;
		Actor.trackedActor = null;
		Actor.boss = null;
		Actor.grabbedActor = null;
		Actor.attachedActor = null;
		Actor.lockedActor = null;
		resetKeyState();
		resetActorList();
		if (releaseAll) {
			clearTileMap();
			if (tilesets != null) {
				for (int i = 0; i < tilesets.length; i++) {
					tilesets[i] = null;
				}
				tilesets = null;
			}
			buffer = null;
			for (int i = 0; i < spriteSheets.length; i++) {
				spriteSheets[i] = null;
			}
			for (int i = 0; i < spriteDefs.length; i++) {
				spriteDefs[i].sheet = null;
			}
			levelData = null;
			mapLayers = null;
			mapWidths = null;
			mapHeights = null;
			mapPixelWidths = null;
			mapPixelHeights = null;
			collectedItems = new short[5][3];
			collectedCount = 0;
		}
		scrollActive = false;
		Actor.timerActive = false;
		Actor.bossMode = false;
		System.gc();
	}

	public static void loadSprite(int index, boolean always) throws Exception {
		// The player sprite is not loaded for the menu scene.
		if (isLoadingScreen && index == 0) {
			return;
		}
		// always loads the sprite whatever the level. Otherwise bit currentLevel of its mask
		// decides: level 3 tests 1L << 3 = 8.
		if (always) {
			if (spriteSheets[index] == null) {
				spriteSheets[index] = new SpriteSheet();
				spriteSheets[index].load(resourcePaths[index]);
				spriteSheets[index].buildFrames(0, 0);
				spriteSheets[index].release();
			}
		} else if ((SpriteDef.levelMasks[index] & (1L << currentLevel)) != 0L && spriteSheets[index] == null) {
			spriteSheets[index] = new SpriteSheet();
			try {
				spriteSheets[index].load(resourcePaths[index]);
			} catch (Exception e) {
			}
			spriteSheets[index].buildFrames(0, 0);
			switch (index) {
			case 7:
				// the sunshine overlay is drawn translucent
				for (int i = 0; i < spriteSheets[index].frames.length; i++) {
					// Each frame is rebuilt at alpha 82 from its own pixels.
					int width = spriteSheets[index].frames[i].getWidth();
					int height = spriteSheets[index].frames[i].getHeight();
					int[] pixels = new int[width * height];
					spriteSheets[index].frames[i].getRGB(pixels, 0, width, 0, 0, width, height);
					spriteSheets[index].frames[i] = Actor.createAlphaImage(pixels, width, height, 82);
				}
				break;
			default:
				break;
			}
			spriteSheets[index].release();
			// Collectible sprites, except 20, 22 and 27, are listed for the HUD and summary when a
			// level loads. A special item clears the list first, so it is listed alone.
			if (!isLoadingScreen && Actor.isCollectible(index) && index != 20 && index != 22 && index != 27) {
				if (Actor.isSpecialItem(index)) {
					collectedCount = 0;
				}
				collectedItems[collectedCount][0] = (byte) index;
				collectedCount++;
			}
		}
	}

	public static int readBigEndian(byte[] data, int offset, int size) {
		// Big-endian unsigned bytes: {0x01, 0x02} with size 2 gives 258.
		int result = 0;
		for (int i = 0; i < size; i++) {
			result = result << 8 | data[offset + i] & 0xff;
		}
		return result;
	}

	public static short makeShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}

	private static int resourceSize(int index) {
		// An entry's size is its end offset minus the previous end: ends 100 and 250 give entry 1
		// a size of 150.
		int start = 0;
		if (index > 0) {
			start = readBigEndian(resourceIndex, (index - 1) * 4, 4);
		}
		return readBigEndian(resourceIndex, index * 4, 4) - start;
	}

	private static boolean rectsOverlap(short[] rectA, short[] rectB) {
		// A zero-width rectangle never overlaps, and rectangles that only touch do not count.
		if ((rectA[0] == rectA[2]) || (rectB[0] == rectB[2])) {
			return false;
		}
		return rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1];
	}

	public static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	public static int randomRange(int min, int max) {
		// Inclusive range: min 3 and max 5 give the remainder mod 3, plus 3, so 3 to 5.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	private void setVolume(int level) {
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		control.setLevel(level);
	}

	// track 2 replays the current track
	public final void playTrack(int track, int loopCount) {
		// Restarts the player for the chosen track. Track 1 picks the level group's tune, or the
		// last track while a boss exists.
		if (musicOn && track >= 0) {
			try {
				stopMusic();
				if (track == 2) {
					track = currentTrack;
				} else {
					currentTrack = track;
				}
				String path = trackNames[track] + ".mid";
				if (track == 1) {
					path = trackNames[track + trackOffset] + ".mid";
					if (Actor.boss != null) {
						path = trackNames[trackNames.length - 1] + ".mid";
					}
				}
				player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
				player.realize();
				currentTrack = track;
				// Volume 0 to 4 becomes a player level of 0 to 100 in steps of 25.
				setVolume(volumeLevel * 25);
				player.setLoopCount(loopCount);
				player.start();
			} catch (Exception e) {
				System.out.println("playsound=" + e.toString());
			}
		}
	}

	public final void stopMusic() {
		try {
			if (player == null) {
				return;
			}
			player.stop();
			player.close();
			player = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public static byte readSignedByte(DataInputStream stream) throws Exception {
		return stream.readByte();
	}

	public static byte readUnsignedByte(DataInputStream stream) throws Exception {
		return (byte) (stream.readByte() & 0xff);
	}

	public static int readUShort(DataInputStream stream) throws Exception {
		// Big-endian helpers that read the bytes one at a time.
		return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
	}

	public static short readShort(DataInputStream stream) throws Exception {
		return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
	}

	public static int readInt(DataInputStream stream) throws Exception {
		return ((stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
				| (stream.readByte() & 0xff) << 8) | stream.readByte() & 0xff;
	}

	public static int readBytesInto(DataInputStream stream, byte[] bytes, int offset, int length) throws Exception {
		// Returns -1 for a missing array, a range past its end, or a failed read, and otherwise
		// the count read.
		if (bytes == null) {
			return -1;
		}
		if (offset + length > bytes.length) {
			return -1;
		}
		int read = 0;
		while (read < length) {
			try {
				bytes[offset + read] = stream.readByte();
				read++;
			} catch (Exception e) {
				return -1;
			}
		}
		return read;
	}

	private static void initFireworks() {
		particlePositions = new int[6][2];
		for (int i = 0; i < 6; i++) {
			// All six start at screen point (120, 160), in 8-bit fixed point.
			particlePositions[i][0] = 30720;
			particlePositions[i][1] = 40960;
		}
		// The pattern turns 10 degrees per frame with totalTicks.
		particleBaseAngle = totalTicks * 10 % 360;
		for (int i = 0; i < 6; i++) {
			int angle = (60 * (i + 1) - particleBaseAngle + 360) % 360;
			particleVelocities[i] = computeParticleOffset(angle, particleRadius);
			int startAngle = 60 * (i + 1) - particleBaseAngle + 360;
			// Each 160-degree wedge starts 80 degrees before its own direction, so it stays
			// centred on the way it moves.
			particleAngles[i] = (startAngle - 80) % 360;
		}
	}

	// fixed point (8 bit) direction vector for an angle in degrees
	private static int[] computeParticleOffset(int angle, int speed) {
		// The axis cases return speed << 8 directly, in the same fixed point as the table
		// products. Screen y grows downward, so angles above the x axis give negative y. At 30
		// degrees the result is (cos[60] * speed, -cos[30] * speed).
		int degrees = angle % 360;
		int[] vec = new int[2];
		if (degrees == 0) {
			vec[0] = speed << 8;
			vec[1] = 0;
		} else if (degrees == 90) {
			vec[0] = 0;
			vec[1] = -speed << 8;
		} else if (degrees == 180) {
			vec[0] = -speed << 8;
			vec[1] = 0;
		} else if (degrees == 270) {
			vec[0] = 0;
			vec[1] = speed << 8;
		} else if (degrees > 0 && degrees < 90) {
			vec[0] = cosTable[90 - degrees] * speed;
			vec[1] = -(cosTable[degrees] * speed);
		} else if (degrees > 90 && degrees < 180) {
			int rest = 180 - degrees;
			vec[0] = -(cosTable[90 - rest] * speed);
			vec[1] = -(cosTable[rest] * speed);
		} else if (degrees > 180 && degrees < 270) {
			degrees -= 180;
			vec[0] = -(cosTable[90 - degrees] * speed);
			vec[1] = cosTable[degrees] * speed;
		} else if (degrees > 270 && degrees < 360) {
			int rest = 360 - degrees;
			vec[0] = cosTable[90 - rest] * speed;
			vec[1] = cosTable[rest] * speed;
		}
		return vec;
	}

	private static void drawFireworks() {
		// Positions are rebuilt from the centre every frame, then moved out particleFrames steps
		// of 8 px each.
		initFireworks();
		screenGraphics.setColor(0);
		screenGraphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < 6; i++) {
			for (int k = 0; k < particleFrames; k++) {
				particlePositions[i][0] += particleVelocities[i][0];
				particlePositions[i][1] += particleVelocities[i][1];
			}
		}
		for (int i = 0; i < 6; i++) {
			// Each wedge is a 640-px circle sector around its particle. At zero steps the six
			// overlapping wedges cover the screen, and as they move out the gaps open.
			screenGraphics.fillArc((particlePositions[i][0] >> 8) - 320, (particlePositions[i][1] >> 8) - 320, 640, 640, particleAngles[i], 160);
		}
	}

	// framed panel tiled from the menu board images
	private static void drawBoard(int x, int y, int width, int height) {
		// Side edges repeat image 1, the top and bottom edges repeat it rotated, the inside is
		// tiled with image 2 inset 7 px, and image 0 forms the corners in four orientations.
		screenGraphics.setClip(x, y, width, height);
		for (int i = 0; i * boardImages[1].getHeight() < height - 2 * boardImages[0].getHeight(); i++) {
			screenGraphics.drawImage(boardImages[1], x + 4, y + boardImages[0].getHeight() + i * boardImages[1].getHeight(), 20);
			screenGraphics.drawImage(boardImages[1], x + width - 4, y + boardImages[0].getHeight() + i * boardImages[1].getHeight(), 24);
		}
		for (int i = 0; i * boardImages[1].getHeight() < width - 2 * boardImages[0].getWidth(); i++) {
			screenGraphics.drawRegion(boardImages[1], 0, 0, boardImages[1].getWidth(), boardImages[1].getHeight(), 5,
					x + boardImages[0].getWidth() + i * boardImages[1].getHeight(), y + 4, 20);
			screenGraphics.drawRegion(boardImages[1], 0, 0, boardImages[1].getWidth(), boardImages[1].getHeight(), 5,
					x + boardImages[0].getWidth() + i * boardImages[1].getHeight(), y + height - 4, 36);
		}
		screenGraphics.setClip(x + 7, y + 7, width - 14, height - 14);
		for (int i = 0; i * boardImages[2].getWidth() < width - 14; i++) {
			for (int k = 0; k * boardImages[2].getHeight() < height - 14; k++) {
				screenGraphics.drawImage(boardImages[2], i * boardImages[2].getWidth() + x + 7, k * boardImages[2].getHeight() + y + 7, 20);
			}
		}
		resetClip();
		screenGraphics.drawImage(boardImages[0], x, y, 20);
		screenGraphics.drawRegion(boardImages[0], 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight(), 2, x + width, y, 24);
		screenGraphics.drawRegion(boardImages[0], 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight(), 3, x + width, y + height, 40);
		screenGraphics.drawRegion(boardImages[0], 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight(), 1, x, y + height, 36);
		// Taller boards get a header tab from image 3, drawn mirrored around x 120, with row
		// menuHighlight of the six labels in image 4.
		if (menuHighlight != -1 && height > 120) {
			screenGraphics.drawImage(boardImages[3], 120, y + 5, 10);
			screenGraphics.drawRegion(boardImages[3], 0, 0, boardImages[3].getWidth(), boardImages[3].getHeight(), 2, 120, y + 5, 6);
			// Offline, the label row is cropped 11 px from its left.
			if (!onlineEnabled) {
				screenGraphics.drawRegion(boardImages[4], 11, menuHighlight * boardImages[4].getHeight() / 6, boardImages[4].getWidth() - 11, boardImages[4].getHeight() / 6, 0,
						120, y + 5, 3);
			} else {
				screenGraphics.drawRegion(boardImages[4], 0, menuHighlight * boardImages[4].getHeight() / 6, boardImages[4].getWidth(), boardImages[4].getHeight() / 6, 0, 120,
						y + 5, 3);
			}
			// On the online panel, arrowheads beside the tab shift one pixel on alternate frames.
			if (gameState == 59) {
				screenGraphics.drawImage(arrowHeadImage, 150 + arrowBlinkPhase, y + 5, 6);
				screenGraphics.drawRegion(arrowHeadImage, 0, 0, arrowHeadImage.getWidth(), arrowHeadImage.getHeight(), 2, 90 - arrowBlinkPhase, y + 5, 10);
				arrowBlinkPhase++;
				if (arrowBlinkPhase > 1) {
					arrowBlinkPhase = 0;
				}
			}
		}
	}

	// scrollable draws the lines from the scroll position; otherwise the text scrolls by itself
	private static void drawScrollingText(String[] lines, String text, boolean scrollable, int color, Graphics graphics) {
		// The number-entry text uses its own clip; other text uses the list rectangle.
		if (gameState == 59 && !isEditingPhone) {
			screenGraphics.setClip(45, 120, 150, 170);
		} else {
			screenGraphics.setClip(listX, listY, listWidth, listHeight);
		}
		listFont = Font.getFont(0, 0, 8);
		graphics.setFont(listFont);
		listLineHeight = listFont.getHeight() + 3;
		graphics.setColor(color);
		if (lines == null) {
			lines = splitLines(text, listWidth);
		}
		listLineCount = lines.length;
		int first = (listY - listScrollTarget) / listLineHeight;
		if (scrollable) {
			for (int i = 0; i <= listHeight / listLineHeight && first + i < lines.length; i++) {
				if (first + i >= 0) {
					// Lines containing '=' or '-' are centred at x 120; the rest are left-aligned.
					if (lines[first + i].indexOf("=") == -1 && lines[first + i].indexOf("-") == -1) {
						graphics.drawString(lines[first + i], listX, listY + i * listLineHeight, 20);
					} else {
						graphics.drawString(lines[first + i], 120, listY + i * listLineHeight, 17);
					}
				}
			}
			resetClip();
			// Arrows mark more text above or below, but not on the online panel.
			if (first > 0 && gameState != 59) {
				graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, 120, listY - 1, 33);
			}
			if (first < listLineCount - listHeight / listLineHeight && gameState != 59) {
				graphics.drawImage(arrowImage, 120, listY + listHeight + 3, 17);
			}
		} else {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].indexOf("=") == -1 && lines[i].indexOf("-") == -1) {
					graphics.drawString(lines[first + i], listX, marqueeY + i * listLineHeight, 20);
				} else {
					graphics.drawString(lines[first + i], 120, marqueeY + i * listLineHeight, 17);
				}
			}
			// Text taller than the box scrolls by itself: 1 px per frame after a 15-frame pause,
			// reversing at either end after another pause.
			if (listLineCount * listLineHeight > listHeight) {
				marqueeTimer++;
				if (marqueeTimer > 15) {
					if (marqueeDir) {
						if (marqueeY < listY - lines.length * listLineHeight + listHeight) {
							marqueeDir = false;
							marqueeTimer = 0;
						} else {
							marqueeY--;
						}
					} else if (marqueeY > listY) {
						marqueeDir = true;
						marqueeTimer = 0;
					} else {
						marqueeY++;
					}
				}
			}
		}
		resetClip();
	}

	// breaks text into lines at '|' or when the width is reached
	private static String[] splitLines(String text, int width) {
		// The window grows one character at a time and is cut when it reaches the width minus one
		// wide character, or when the next character is '|'.
		Vector lines = new Vector();
		listFont = Font.getFont(0, 0, 8);
		screenGraphics.setFont(listFont);
		listLineHeight = listFont.getHeight() + 3;
		wrapStart = 0;
		wrapEnd = 1;
		// The appended '|' ends the last line, and bars become spaces in the output.
		String padded = text + "|";
		while (wrapEnd < padded.length() - 1) {
			String line = padded.substring(wrapStart, wrapEnd);
			if (listFont.stringWidth(line) >= width - listFont.charWidth('\u9c7c') | padded.charAt(wrapEnd) == '|') {
				String cleaned = line.replace('|', ' ');
				try {
					lines.addElement(cleaned);
				} catch (Exception e) {
					e.printStackTrace();
				}
				wrapStart = wrapEnd;
			}
			wrapEnd++;
		}
		lines.addElement(padded.substring(wrapStart, wrapEnd).replace('|', ' '));
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		System.gc();
		return result;
	}

	private static void loadLevelIcons() {
		// Icon 0 is the level-map background, 1 to 4 are markers, and 5 and 6 are the cursor.
		if (levelIcons == null) {
			levelIcons = new Image[7];
			for (int i = 0; i < levelIcons.length; i++) {
				levelIcons[i] = loadImageSafe(new StringBuffer("/lc_").append(i).append(".png").toString());
			}
		}
		if (levelMarkerPositions == null) {
			levelMarkerPositions = Actor.parseTable(138, 5);
		}
	}

	private static void drawLevelMap() {
		int groupStart = 0;
		screenGraphics.drawImage(levelIcons[0], 0, 0, 20);
		for (int group = 0; group < levelMarkerPositions.length; group++) {
			int k = 0;
			while (k < levelMarkerPositions[group].length) {
				// groupStart counts levels in earlier groups, so each marker knows its global
				// level index.
				if (group > 0 && k == 0) {
					groupStart += levelMarkerPositions[group - 1].length / 2;
				}
				int unlocked = 0;
				// Markers of unlocked levels use the icon two slots later.
				if (groupStart + k / 2 <= maxLevelReached) {
					unlocked = 2;
				}
				// The first marker of each group uses its own icon pair.
				if (k / 2 == 0) {
					screenGraphics.drawImage(levelIcons[1 + unlocked], levelMarkerPositions[group][k++], levelMarkerPositions[group][k++], 3);
					continue;
				}
				screenGraphics.drawImage(levelIcons[2 + unlocked], levelMarkerPositions[group][k++], levelMarkerPositions[group][k++], 3);
			}
		}
		int total = 0;
		// The cursor level is found by its group, and drawn with the first-marker or regular
		// cursor icon. It blinks every 3 frames except on the loading screen.
		for (int group = 0; group < levelMarkerPositions.length; group++) {
			total += levelMarkerPositions[group].length / 2;
			if (levelCursor < total) {
				if (gameState == 9 || stateTicks % 6 < 3) {
					int index;
					if ((index = (levelCursor - (total - levelMarkerPositions[group].length / 2)) * 2) == 0) {
						screenGraphics.drawImage(levelIcons[5], levelMarkerPositions[group][index], levelMarkerPositions[group][index + 1], 3);
						return;
					}
					screenGraphics.drawImage(levelIcons[6], levelMarkerPositions[group][index], levelMarkerPositions[group][index + 1], 3);
				}
				return;
			}
		}
	}

	private static void loadLevelMapImage() {
		try {
			if (levelMapImage == null) {
				byte groupEnd = 0;
				int group;
				// The image comes from the level's group: level 12 passes the totals 4 and 11 and
				// lands in group 2. Levels past every group use the last image.
				for (group = 0; group < levelMapGroupSizes.length; group++) {
					groupEnd += levelMapGroupSizes[group];
					if (currentLevel <= groupEnd - 1) {
						levelMapImage = Image.createImage(new StringBuffer("/levelmap_").append(group).append(".png").toString());
						break;
					}
				}
				if (group == levelMapGroupSizes.length) {
					levelMapImage = Image.createImage(new StringBuffer("/levelmap_").append(group - 1).append(".png").toString());
				}
				// The same group index selects the gameplay music in playTrack.
				trackOffset = (byte) group;
				percentImage = Image.createImage("/percent.png");
			}
			if (digitSheet != null) {
				return;
			}
			digitSheet = Image.createImage("/i_num.png");
		} catch (Exception e) {
			logError("CGame loadLoadingLevelRes", e);
		}
	}

	private static void drawLoadingScreen() {
		screenGraphics.setColor(18290);
		screenGraphics.fillRect(0, 0, 240, 320);
		screenGraphics.drawImage(levelMapImage, 120, 0, 17);
		screenGraphics.setColor(16777215);
		screenGraphics.setFont(smallFont);
		// The level's description text comes from string 109 plus the level index.
		drawScrollingText(null, stringTable[109 + currentLevel], false, 16777215, screenGraphics);
		screenGraphics.drawImage(percentImage, 125, 295, 20);
		drawText(digitSheet, 10, Integer.toString(loadStep), '0', 123, 295, 11, 1);
		// At 100 percent the percentage blinks, and any key starts the closing wedges.
		if (loadStep >= 100) {
			if (stateTicks % 10 < 5) {
				screenGraphics.setColor(18290);
				screenGraphics.fillRect(0, 290, 240, 20);
			}
			if (anyKeyPressed()) {
				changeState(55);
			}
		}
	}

	private static void loadPauseMenu() {
		if (pauseMenuImage == null) {
			pauseMenuImage = loadImageSafe("/pause_menu.png");
		}
	}

	private static void loadGameOverImages() {
		try {
			if (gameOverImage == null) {
				gameOverImage = Image.createImage("/gameover.png");
			}
			if (failImage == null) {
				failImage = Image.createImage("/fail.png");
			}
			if (wordImage == null) {
				wordImage = Image.createImage("/word.png");
			}
			if (cursorImage == null) {
				cursorImage = Image.createImage("/cursor.png");
			}
			// Only three board images are needed for the game-over board.
			if (boardImages == null) {
				boardImages = new Image[3];
				for (int i = 0; i < boardImages.length; i++) {
					boardImages[i] = Image.createImage(new StringBuffer("/menu_board_").append(i).append(".png").toString());
				}
			}
		} catch (Exception e) {
			logError("CGame loadGameOverTextRes", e);
		}
	}

	private static void unloadGameOverImages() {
		wordImage = null;
		gameOverImage = null;
		failImage = null;
		cursorImage = null;
	}

	private static void loadHighScoreImages() {
		try {
			if (hsImages == null) {
				hsImages = new Image[3];
				for (int i = 0; i < hsImages.length; i++) {
					hsImages[i] = Image.createImage(new StringBuffer("/hs_").append(i).append(".png").toString());
				}
			}
		} catch (Exception e) {
			logError("CGame loadHightScoreRes", e);
		}
	}

	// draws characters from a strip of glyphs starting at firstChar
	private static void drawText(Image image, int glyphCount, String text, char firstChar, int x, int y, int spacing, int align) {
		// Glyphs are equal-width cells in one strip; each character's offset from firstChar picks
		// its cell.
		int glyphWidth = image.getWidth() / glyphCount;
		for (int i = 0; i < text.length(); i++) {
			int glyph = text.charAt(i) - firstChar;
			int drawX;
			if (align == 0) {
				drawX = x + spacing * i;
			} else {
				// Non-zero alignment ends the text at x.
				drawX = x - glyphWidth * text.length() + spacing * i;
			}
			screenGraphics.drawRegion(image, glyph * glyphWidth, 0, glyphWidth, image.getHeight(), 0, drawX, y, 20);
		}
	}

	private static void logError(String context, Exception e) {
		// Errors are also drawn on screen in red, which needs screenGraphics to be set.
		screenGraphics.setColor(16711680);
		screenGraphics.drawString(context, 10, 10, 20);
		screenGraphics.drawString(e.toString(), 0, 50, 20);
		System.out.println(new StringBuffer("Catch Exception in: ").append(context).toString());
		e.printStackTrace();
	}

	private static Image loadImageSafe(String path) {
		// Returns null when the image cannot be created.
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			logError("CGame createImage", e);
		}
		return image;
	}

	private static void resetClip() {
		screenGraphics.setClip(0, 0, 240, 320);
	}

	// without an image the screen is darkened with a translucent black tile
	private static void drawTiledBackground(Graphics graphics, Image image) {
		// The tile is a 10x10 image built from one ARGB value with alpha processing, repeated over
		// the screen.
		if (image == null) {
			int[] pixels;
			for (int i = (pixels = new int[100]).length - 1; i >= 0; i--) {
				pixels[i] = -2030043136;
			}
			image = Image.createRGBImage(pixels, 10, 10, true);
		}
		for (int i = 0; i * image.getWidth() < 240; i++) {
			for (int k = 0; k * image.getHeight() < 320; k++) {
				graphics.drawImage(image, i * image.getWidth(), k * image.getHeight(), 20);
			}
		}
	}

	private static void handleTextKey(int keyCode) {
		typingBlink = 0;
		// In state 53, up and down cycle the letter under the caret through 'A'..'Z' and '[', and
		// left and right move the caret with wrap.
		if (gameState == 53) {
			String head = nameEntry.substring(0, inputCaret);
			String tail = nameEntry.substring(inputCaret + 1);
			char ch = nameEntry.charAt(inputCaret);
			switch (keyCode) {
			case -22:
			case -21:
			case -7:
			case -6:
			case -5:
			case 21:
			case 22:
				// Soft keys or fire save the score, right soft under the name "AAA", then show the
				// local ranking.
				if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
					nameEntry = "AAA";
				}
				saveLocalScore();
				isTyping = false;
				menuHighlight = 1;
				changeState(58);
				break;
			case -4:
				inputCaret++;
				inputCaret = inputCaret < nameEntry.length() ? inputCaret : 0;
				break;
			case -3:
				inputCaret--;
				inputCaret = inputCaret >= 0 ? inputCaret : nameEntry.length() - 1;
				break;
			case -2:
				if ((ch = (char) (nameEntry.charAt(inputCaret) - 1)) < 'A') {
					ch = '[';
				}
				break;
			case -1:
				if ((ch = (char) (nameEntry.charAt(inputCaret) + 1)) > '[') {
					ch = 'A';
				}
				break;
			default:
				break;
			}
			// The edited letter is written back only while typing continues.
			if (isTyping) {
				nameEntry = head + ch + tail;
			}
		} else {
			String head = playerNameInput.substring(0, inputCaret);
			String tail = playerNameInput.substring(inputCaret + 1);
			char ch = playerNameInput.charAt(inputCaret);
			if (dialogState == 0) {
				switch (keyCode) {
				case -22:
				case -7:
				case 22:
					isTyping = false;
					fadeLevel = 0;
					changeState(7);
					break;
				case -21:
				case -6:
				case -5:
				case 21: {
					// Confirming needs all eleven characters. An unchanged number closes without a
					// request; otherwise a NetThread with request type 4 starts while dialog 1
					// shows.
					if (playerNameInput.trim().length() < 11) {
						dialogState = 4;
						break;
					}
					if (playerNameInput.equals(playerName)) {
						isTyping = false;
						fadeLevel = 0;
						changeState(7);
						break;
					}
					Thread thread = new NetThread(31);
					NetThread.requestType = 4;
					thread.start();
					dialogState = 1;
					break;
				}
				case -4:
					inputCaret++;
					inputCaret = inputCaret < playerNameInput.length() ? inputCaret : playerNameInput.length() - 1;
					break;
				case -3:
					inputCaret--;
					inputCaret = inputCaret >= 0 ? inputCaret : 0;
					break;
				case -1:
					menuCursor = 0;
					isTyping = false;
					break;
				case 48:
					// A digit first moves the caret right; the digit is then written at the old
					// caret by the head and tail taken before that move.
					handleTextKey(-4);
					ch = '0';
					break;
				case 49:
					handleTextKey(-4);
					ch = '1';
					break;
				case 50:
					handleTextKey(-4);
					ch = '2';
					break;
				case 51:
					handleTextKey(-4);
					ch = '3';
					break;
				case 52:
					handleTextKey(-4);
					ch = '4';
					break;
				case 53:
					handleTextKey(-4);
					ch = '5';
					break;
				case 54:
					handleTextKey(-4);
					ch = '6';
					break;
				case 55:
					handleTextKey(-4);
					ch = '7';
					break;
				case 56:
					handleTextKey(-4);
					ch = '8';
					break;
				case 57:
					handleTextKey(-4);
					ch = '9';
					break;
				default:
					break;
				}
			}
			playerNameInput = head + ch + tail;
		}
	}

	private void drawDialog(byte message) {
		// Message numbers count from 1; dialogs 3 and 4 close themselves after 15 frames and
		// restart the menu track.
		if (message != 0) {
			drawTiledBackground(screenGraphics, null);
			drawBoard(43, 129, 154, 62);
			screenGraphics.setColor(16777215);
			screenGraphics.setFont(smallFont);
			screenGraphics.drawString(messages[message - 1], 120, 150, 17);
			if (message == 3 || message == 4) {
				dialogTimer++;
				if (dialogTimer > 15) {
					dialogTimer = 0;
					dialogState = 0;
					stopMusic();
					if (musicOn) {
						playTrack(0, -1);
					}
				}
			}
		}
	}

	private static void showMessage(int stringId) {
		// Shows a tip string in a fixed panel; messageTimer counts its frames for the caller's
		// timeout.
		drawTiledBackground(screenGraphics, null);
		drawBoard(43, 100, 154, 120);
		listWidth = 130;
		listHeight = 110;
		listX = 55;
		listY = 120;
		listScrollTarget = listY;
		drawScrollingText(null, stringTable[stringId], true, 16777215, screenGraphics);
		messageTimer++;
	}

	// black bars close to the middle, then open again over the image
	private static void drawTransition(Graphics graphics, Image image) {
		// Bars grow from the top and bottom by irisSpeed each frame. At 160 they meet and the
		// direction reverses, and the image then shows between them.
		int height = image.getHeight();
		resetClip();
		graphics.setColor(0);
		if (irisSpeed < 0) {
			graphics.drawImage(image, 120, 160, 3);
		}
		graphics.fillRect(0, 0, 240, irisOffset);
		graphics.fillRect(0, 320 - irisOffset, 240, irisOffset);
		irisOffset += irisSpeed;
		if (irisOffset >= 160) {
			irisSpeed *= -1;
		}
		// The transition ends once the bars are shorter than the margin around the image: for a
		// 100-px image, (320 - 100) >> 1 = 110.
		if (irisSpeed < 0 && irisOffset <= 320 - height >> 1) {
			transitionActive = false;
		}
	}

	private static void initFlackView() {
		// Opens the panel on its menu page, with the list geometry its text uses.
		flackMode = 0;
		flackSelected = 0;
		listX = 45;
		listY = 120;
		listWidth = 150;
		listHeight = 170;
		marqueeY = listY;
		listScrollTarget = listY;
	}

	private static void drawFlack(Graphics graphics) {
		// Page 0 shows number entry, number confirmation or the menu; page 1 the web ranking; and
		// page 2 the entries and details.
		drawBoard(30, 100, 180, 200);
		switch (flackMode) {
		case 0:
			if (isEditingPhone) {
				drawScrollingText(flackLines, "\u53c2\u52a0\u7f51\u7edc\u6392\u540d\u6d3b\u52a8\u4ee5\u9ad8\u5206\u6362\u53d6\u60ca\u559c\u5956\u54c1\uff0c\u8bf7\u8f93\u5165\u4fbf\u4e8e\u8eab\u4efd\u8bc6\u522b\u548c\u8054\u7edc\u7684\u624b\u673a\u53f7\u7801\uff1a",
						false, 16777215, graphics);
				// The input box sits 5 px below the last line of the prompt text.
				int boxY = listY + listLineCount * listLineHeight + 5;
				drawInputBox(58, boxY, 124, graphics);
				if (stateTicks % 5 < 3) {
					graphics.setColor(14086786);
					graphics.fillRect(64 + inputCaret * 10, boxY + 8, 12, 10);
				}
				drawText(hsImages[1], 10, playerNameInput.trim(), '0', 65, boxY + 9, 10, 0);
				if (hasPointerEvents) {
					drawKeypad(digitSheet, graphics);
				}
				if (inputCaret > playerNameInput.trim().length()) {
					inputCaret = playerNameInput.trim().length();
				}
				drawSoftKeys(softKeyCancel, softKeyEdit);
				break;
			}
			if (isConfirmingPhone) {
				drawScrollingText(flackLines, "\u60a8\u7528\u4e8e\u8eab\u4efd\u8bc6\u522b\u7684\u624b\u673a\u53f7\u7801\u4e3a:", false,
						16777215, graphics);
				int boxY = listY + listLineCount * listLineHeight + 5;
				drawInputBox(58, boxY, 124, graphics);
				drawText(hsImages[1], 10, playerNameInput.trim(), '0', 65, boxY + 9, 10, 0);
				graphics.drawString("\u662f\u5426\u786e\u5b9a\uff1f", 120, boxY + 35, 17);
				drawSoftKeys(softKeyCancel, softKeyBack);
				if (keyJustPressed(65536)) {
					flackLines = null;
					isConfirmingPhone = false;
					Thread thread = new NetThread(59);
					NetThread.requestType = 4;
					thread.start();
					dialogState = 1;
					break;
				}
				if (keyJustPressed(131072)) {
					flackLines = null;
					isConfirmingPhone = false;
					isEditingPhone = true;
					isTyping = true;
					listHeight = 140;
				}
				break;
			}
			drawFlackMenu(graphics);
			break;
		case 1:
			drawFlackEntries(graphics);
			break;
		case 2:
			drawFlackDetails(graphics);
			drawScrollBar(graphics);
			break;
		default:
			break;
		}
		// Dialogs other than the in-progress one (1) close after 15 frames.
		if (dialogState != 1) {
			dialogTimer++;
			if (dialogTimer > 15) {
				dialogState = 0;
				dialogTimer = 0;
			}
		}
	}

	private static void drawFlackMenu(Graphics graphics) {
		graphics.drawRegion(hsImages[0], 0, 0, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 32, 130, 20);
		graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 120, 130, 17);
		graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4 * 2, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 208, 130,
				24);
		// The local top five with ranks, scores and names.
		for (int i = 0; i < 5; i++) {
			drawText(digitSheet, 10, Integer.toString(i + 1), '0', 60, 160 + i * 25, 11, 1);
			String score = Integer.toString(Integer.parseInt(localScores[i].substring(3)));
			drawText(hsImages[1], 10, score, '0', 135, 160 + i * 25, 10, 1);
			String name = localScores[i].substring(0, 3);
			drawText(hsImages[2], 27, name, 'A', 155, 160 + i * 25, 10, 0);
		}
		resetClip();
		drawSoftKeys(softKeyExtra, softKeyConfirm);
		if (keyJustPressed(131072)) {
			changeState(7);
			return;
		}
		if (keyJustPressed(65536)) {
			// Left soft sends the stored number when there is one; otherwise number entry opens.
			if (playerNameInput != null && !playerNameInput.trim().equals("")) {
				flackLines = null;
				isConfirmingPhone = false;
				Thread thread = new NetThread(59);
				NetThread.requestType = 4;
				thread.start();
				dialogState = 1;
				return;
			}
			playerNameInput = playerName;
			flackLines = null;
			isTyping = true;
			isEditingPhone = true;
			listHeight = 140;
			return;
		}
		// Left and right switch pages: left to the entries page, right to the ranking page.
		if (keyJustPressed(4)) {
			flackMode = 2;
			menuHighlight = 5;
			return;
		}
		if (keyJustPressed(8)) {
			flackMode++;
			menuHighlight = 0;
		}
	}

	private static void drawFlackEntries(Graphics graphics) {
		graphics.drawRegion(hsImages[0], 0, 0, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 32, 130, 20);
		graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 75, 130, 20);
		graphics.drawRegion(hsImages[0], 0, hsImages[0].getHeight() / 4 * 3, hsImages[0].getWidth(), hsImages[0].getHeight() / 4, 0, 135, 130,
				20);
		for (int i = 0; i < 5; i++) {
			drawText(digitSheet, 10, Integer.toString(i + 1), '0', 60, 160 + i * 20, 11, 1);
			String score = Integer.toString(Integer.parseInt(webScores[i].substring(4)));
			drawText(hsImages[1], 10, score, '0', 135, 160 + i * 20, 10, 1);
			String name;
			if (!(name = webScores[i].substring(0, 4)).equals("XXXX")) {
				drawText(hsImages[1], 10, name, '0', 150, 160 + (i - rankOffset) * 20, 11, 0);
			}
		}
		// A bar under the list shows the player's rank, best local score and the last four
		// characters of the player number.
		graphics.setColor(10053222);
		graphics.fillRect(37, 265, 165, 20);
		drawText(digitSheet, 10, playerRank, '0', 45, 270, 10, 0);
		String best = Integer.toString(Integer.parseInt(localScores[0].substring(3)));
		drawText(hsImages[1], 10, best, '0', 135, 270, 10, 1);
		if (!playerName.trim().equals("")) {
			drawText(hsImages[1], 10, playerName.substring(playerName.length() - 4), '0', 150, 270, 11, 0);
		}
		resetClip();
		drawSoftKeys(softKeySelect, softKeyConfirm);
		if (keyJustPressed(131072)) {
			changeState(7);
			return;
		}
		// Left soft refreshes the web ranking through a NetThread with request type 3.
		if (keyJustPressed(65536)) {
			Thread thread = new NetThread(59);
			NetThread.requestType = 3;
			thread.start();
			dialogState = 1;
			return;
		}
		if (keyJustPressed(4)) {
			flackMode--;
			menuHighlight = 1;
			return;
		}
		if (keyJustPressed(8)) {
			flackMode++;
			menuHighlight = 5;
		}
	}

	private static void drawFlackDetails(Graphics graphics) {
		if (isFlackListView) {
			// Four entry rows 30 px apart from flackListY, clipped to the panel. An empty slot or
			// the text "null" shows a placeholder.
			for (int i = 0; i < 4; i++) {
				graphics.setClip(30, 120, 180, 170);
				drawInputBox(58, flackListY + i * 30, 124, graphics);
				if (i == flackSelected && !isEditingPhone) {
					graphics.setColor(5053725);
					graphics.fillRect(53, flackListY + i * 30 + 3, 135, 20);
				}
				graphics.setClip(60, 120, 120, 170);
				if (flackListY + i * 30 >= 120) {
					graphics.setClip(60, flackListY + i * 30, 120, 25);
				}
				graphics.setColor(16777215);
				String entry;
				if ((entry = flackEntries[i]) == null || entry.equals("null")) {
					entry = "\u6761\u76ee\u5c1a\u672a\u5237\u65b0";
				}
				graphics.setFont(smallFont);
				// Entries narrower than 160 px are centred; the selected wider entry scrolls
				// sideways.
				if (smallFont.stringWidth(entry) < 160) {
					graphics.drawString(entry, 120, flackListY + i * 30 + 3, 17);
				} else if (i == flackSelected && !isEditingPhone) {
					graphics.drawString(entry, flackScrollX, flackListY + i * 30 + 3, 20);
				} else {
					graphics.drawString(entry, 60, flackListY + i * 30 + 3, 20);
				}
				resetClip();
			}
			// The referral prompt and its number box follow 125 px below the list.
			listY = flackListY + 125;
			marqueeY = listY;
			listScrollTarget = listY;
			drawScrollingText(flackLines, "\u628a\u6e38\u620f\u63a8\u8350\u7ed9\u597d\u53cb\u5206\u4eab\u4e5f\u80fd\u8d62\u53d6\u5956\u54c1\uff0c\u8f93\u5165\u5bf9\u65b9\u7684\u624b\u673a\u53f7\u7801\u540e\u53d1\u9001\uff1a",
					false, 16777215, graphics);
			int boxY = listY + listLineCount * listLineHeight + 5;
			drawInputBox(58, boxY, 124, graphics);
			resetClip();
			if (isEditingPhone) {
				graphics.setColor(5053725);
				graphics.fillRect(53, boxY + 3, 135, 20);
				if (stateTicks % 5 < 3) {
					graphics.setColor(14086786);
					graphics.fillRect(64 + inputCaret * 10, boxY + 8, 12, 10);
				}
			}
			drawText(hsImages[1], 10, phoneInput.trim(), '0', 65, boxY + 9, 10, 0);
			// The touch keypad appears only once the list has moved up to make room.
			if (hasPointerEvents && flackListY < 100) {
				drawKeypad(digitSheet, graphics);
			}
			if (inputCaret > phoneInput.trim().length()) {
				inputCaret = phoneInput.trim().length();
			}
			// scroll the selected entry when it is too wide
			if (!isEditingPhone && flackEntries[flackSelected] != null) {
				// The scroll bounces between x 60 and the point where the entry's right end
				// reaches x 120.
				if (flackScrollDir) {
					flackScrollX++;
				} else {
					flackScrollX--;
				}
				if (flackScrollX < 120 - smallFont.stringWidth(flackEntries[flackSelected])) {
					flackScrollDir = true;
				} else if (flackScrollX > 60) {
					flackScrollDir = false;
				}
			}
			if (isEditingPhone) {
				drawSoftKeys(softKeyAlt, softKeyConfirm);
			} else {
				drawSoftKeys(softKeySelect, softKeyConfirm);
			}
			if (keyJustPressed(4)) {
				flackMode--;
				flackSelected = 0;
				menuHighlight = 0;
				listY = 120;
				marqueeY = listY;
				listScrollTarget = listY;
				return;
			}
			if (keyJustPressed(8)) {
				flackMode = 0;
				flackSelected = 0;
				menuHighlight = 1;
				listY = 120;
				marqueeY = listY;
				listScrollTarget = listY;
				return;
			}
			if (keyJustPressed(131072)) {
				changeState(7);
				return;
			}
			if (keyJustPressed(65536)) {
				Thread thread = new NetThread(59);
				NetThread.requestType = 5;
				thread.start();
				dialogState = 1;
				return;
			}
			if (!keyJustPressed(1) && !keyJustPressed(64)) {
				if (!keyJustPressed(2) && !keyJustPressed(4096)) {
					// Fire or key 5 opens the selected entry's details when it has text.
					if (!keyJustPressed(1048576) && !keyJustPressed(512) || flackSelected >= 4 || flackEntries[flackSelected] == null) {
						return;
					}
					isFlackListView = false;
					listScrollOffset = 0;
					listLineCount = 0;
					listY = 120;
					marqueeY = listY;
					listScrollTarget = listY;
					return;
				}
				// Moving past the fourth entry enters number editing and lifts the list to y 20.
				flackSelected++;
				if (flackSelected >= 4) {
					isEditingPhone = true;
					isTyping = true;
					flackListY = 20;
				}
				flackScrollX = 40;
				flackScrollDir = false;
				return;
			}
			flackSelected--;
			if (flackSelected < 0) {
				flackSelected = 0;
			}
			flackScrollX = 40;
			flackScrollDir = false;
			return;
		}
		graphics.setFont(smallFont);
		// blank lines leave room for the entry image
		String spacer = "|";
		// With an image, enough blank lines are added for its height: an 80-px image with 15-px
		// lines needs 80 / 15 + 1 = 6.
		if (flackImages[flackSelected] != null) {
			int rows = flackImages[flackSelected].getHeight() / (smallFont.getHeight() + 3) + 1;
			for (int i = 0; i < rows; i++) {
				spacer = spacer + " | ";
			}
			// The image is drawn just under the title while the scroll is within those rows.
			if ((listY - listScrollTarget) / listLineHeight < rows + 1) {
				graphics.drawImage(flackImages[flackSelected], 120, listScrollTarget + listLineHeight, 17);
			}
		}
		String text = flackEntries[flackSelected] + spacer + flackDetails[flackSelected];
		drawScrollingText(flackLines, text, true, 16777215, graphics);
		resetClip();
		if (flackUrls[flackSelected] != null && !flackUrls[flackSelected].equals("null")) {
			drawSoftKeys(softKeyHelp, softKeyConfirm);
		} else {
			drawSoftKeys(softKeyNone, softKeyConfirm);
		}
		// Eases the list toward the scroll offset, as the help pages do.
		if (listScrollTarget < listY - listScrollOffset * listLineHeight) {
			listScrollTarget += listLineHeight;
			if (listScrollTarget > listY - listScrollOffset * listLineHeight) {
				listScrollTarget = listY - listScrollOffset * listLineHeight;
			}
		} else if (listScrollTarget > listY - listScrollOffset * listLineHeight) {
			listScrollTarget -= listLineHeight;
			if (listScrollTarget < listY - listScrollOffset * listLineHeight) {
				listScrollTarget = listY - listScrollOffset * listLineHeight;
			}
		}
		if (keyJustPressed(65536)) {
			// Left soft opens the entry's link on a separate thread when one is stored.
			if (flackUrls[flackSelected] != null && !flackUrls[flackSelected].equals("null")) {
				Thread linkThread = new Thread() {
					public final void run() {
						try {
							RA.instance.platformRequest(GameCanvas.flackUrls[GameCanvas.flackSelected]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				linkThread.start();
				return;
			}
		} else {
			// Right soft returns to the entry list.
			if (keyJustPressed(131072)) {
				isFlackListView = true;
				flackLines = null;
				flackListY = 130;
				return;
			}
			if (!keyJustPressed(1) && !keyJustPressed(64)) {
				if ((keyJustPressed(2) || keyJustPressed(4096)) && listScrollOffset < listLineCount - listHeight / listLineHeight) {
					listScrollOffset++;
				}
			} else if (listScrollOffset > 0) {
				listScrollOffset--;
				return;
			}
		}
	}

	private static void drawInputBox(int x, int y, int width, Graphics graphics) {
		// End caps from image 0 on both sides, the second mirrored, with image 1 tiled between
		// them and clipped to the panel's rows.
		graphics.drawImage(flackBgImages[0], x, y - 1, 24);
		graphics.drawRegion(flackBgImages[0], 0, 0, flackBgImages[0].getWidth(), flackBgImages[0].getHeight(), 2, x + width, y - 1, 20);
		graphics.setClip(x, 120, width, 170);
		for (int i = 0; i * flackBgImages[1].getWidth() < width; i++) {
			graphics.drawImage(flackBgImages[1], x + i * flackBgImages[1].getWidth(), y, 20);
		}
		resetClip();
	}

	// on-screen digit keys for touch screens, handled in pointerPressed
	private static void drawKeypad(Image digits, Graphics graphics) {
		// Ten cells of digit width + 4 make the box 40 px wider than the digit strip. It is
		// centred at the screen bottom, and pointerPressed divides its width by ten to find the
		// key.
		pointerBoxW = digits.getWidth() + 40;
		pointerBoxH = digits.getHeight() + 4;
		pointerBoxX = 240 - pointerBoxW >> 1;
		pointerBoxY = 320 - pointerBoxH - 2;
		int digitWidth = digits.getWidth() / 10;
		graphics.setColor(16777215);
		graphics.drawRect(pointerBoxX - 2, pointerBoxY - 2, pointerBoxW + 3, pointerBoxH + 3);
		graphics.setColor(0);
		graphics.drawRect(pointerBoxX - 1, pointerBoxY - 1, pointerBoxW + 1, pointerBoxH + 1);
		graphics.setColor(13421772);
		graphics.fillRect(pointerBoxX, pointerBoxY, pointerBoxW, pointerBoxH);
		for (int i = 0; i < 10; i++) {
			graphics.setColor(6710886);
			graphics.drawRect(pointerBoxX + i * (digitWidth + 4), pointerBoxY, digitWidth + 4, pointerBoxH);
			graphics.drawRegion(digits, i * digitWidth, 0, digitWidth, digits.getHeight(), 0, pointerBoxX + 2 + i * (digitWidth + 4), pointerBoxY + 2, 20);
		}
		pointerTextActive = true;
	}

	private static void drawScrollBar(Graphics graphics) {
		// In the list view the thumb is 170 / 5 = 34 px tall and steps by the selected entry.
		if (isFlackListView) {
			graphics.setColor(3355443);
			graphics.fillRect(200, 120, 3, 170);
			graphics.setColor(47615);
			graphics.fillRect(200, 120 + flackSelected * 170 / 5, 3, 34);
			return;
		}
		if (listLineCount > listHeight / listLineHeight) {
			graphics.setColor(3355443);
			graphics.fillRect(200, 120, 3, 170);
			graphics.setColor(47615);
			int row = (listY - listScrollTarget) / listLineHeight;
			int step = 170 / (listLineCount - 6);
			graphics.fillRect(200, 120 + row * step, 3, step);
		}
	}

	public static void loadFlackRecords() {
		try {
			RecordStore store;
			// Record 1 is the title and records 2 to 5 the entries. Entry i then keeps its image
			// at 6 + 3i, used only if larger than 50 bytes, its detail text at 7 + 3i and its link
			// at 8 + 3i.
			if ((store = RecordStore.openRecordStore("flack", true)).getNumRecords() != 0) {
				flackTitle = readUtfString(store.getRecord(1));
				for (int i = 0; i < 4; i++) {
					flackEntries[i] = readUtfString(store.getRecord(i + 2));
				}
				for (int i = 0; i < 4; i++) {
					if (store.getRecord(i * 3 + 6).length > 50) {
						flackImages[i] = Image.createImage(store.getRecord(i * 3 + 6), 0, store.getRecord(i * 3 + 6).length);
					}
					flackDetails[i] = readUtfString(store.getRecord(i * 3 + 7));
					flackUrls[i] = readUtfString(store.getRecord(i * 3 + 8));
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readUtfString(byte[] data) {
		String text = null;
		try {
			// Decodes a record written with writeUTF, giving null if that fails.
			text = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	// returns null when the input was sent off
	private static String handleTextInput(int keyCode, String text) {
		// Digit keys move the caret right and write the digit at the old caret, as in
		// handleTextKey; the recursive call's result is ignored.
		String head = text.substring(0, inputCaret);
		String tail = text.substring(inputCaret + 1);
		char ch = text.charAt(inputCaret);
		if (dialogState == 0) {
			if (keyCode >= 48 && keyCode <= 57) {
				handleTextInput(-4, text);
				ch = (char) keyCode;
			} else {
				switch (keyCode) {
				case -22:
				case -7:
				case 22:
					// Right soft on the entries page leaves the panel. On the number page it sends
					// the number (request type 4), and a null return tells the caller the input
					// was sent.
					if (flackMode == 2) {
						isTyping = false;
						isEditingPhone = false;
						flackSelected = 3;
						flackListY = 130;
						changeState(7);
					} else {
						isTyping = false;
						flackLines = null;
						isEditingPhone = false;
						listHeight = 170;
						text = null;
						Thread thread = new NetThread(59);
						NetThread.requestType = 4;
						thread.start();
						dialogState = 1;
					}
					pointerTextActive = false;
					break;
				case -21:
				case -6:
				case -5:
				case 21:
					// Left soft or fire needs eleven characters. On the entries page it sends the
					// referral (request type 6); otherwise it shows the confirmation.
					if ((text = head + ch + tail).trim().length() < 11) {
						dialogState = 4;
						pointerTextActive = false;
						break;
					}
					if (flackMode == 2) {
						Thread thread = new NetThread(59);
						NetThread.requestType = 6;
						thread.start();
						dialogState = 1;
						pointerTextActive = false;
						break;
					}
					isTyping = false;
					flackLines = null;
					isEditingPhone = false;
					isConfirmingPhone = true;
					listHeight = 170;
					pointerTextActive = false;
					break;
				case -4:
					inputCaret++;
					inputCaret = inputCaret < text.length() ? inputCaret : text.length() - 1;
					break;
				case -3:
					inputCaret--;
					inputCaret = inputCaret >= 0 ? inputCaret : 0;
					break;
				case -1:
					// Up on the entries page returns from number editing to the fourth entry.
					if (flackMode == 2) {
						isEditingPhone = false;
						isTyping = false;
						flackSelected = 3;
						flackListY = 130;
						pointerTextActive = false;
					}
					break;
				default:
					break;
				}
			}
		}
		if (text != null) {
			text = head + ch + tail;
		}
		return text;
	}
}
