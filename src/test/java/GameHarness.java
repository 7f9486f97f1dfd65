import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the built MIDlet jar in MicroEmulator without a window, inside the test JVM and through
 * MicroEmulator's own MIDlet class loader, at 240x320. The emulator's repaints are dropped: the
 * test paints each frame itself with frame(), and presses keys through the canvas's handlers.
 * The record stores live in memory and are handed on to the next start, as a phone keeps them.
 */
public final class GameHarness {

	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = -5;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;

	private static RecordStoreManager records;
	public static final List<String> platformRequests = new ArrayList<>();

	public final Canvas canvas;
	public final Class<?> game;
	public final Image screen = Image.createImage(240, 320);
	private final Graphics graphics = screen.getGraphics();

	private GameHarness(Canvas canvas) {
		this.canvas = canvas;
		this.game = canvas.getClass();
	}

	/** A first start on a new phone: empty record stores. */
	public static GameHarness fresh(String... appProperties) throws Exception {
		records = null;
		return start(appProperties);
	}

	/** Starts the game again, with the record stores the last start left. */
	public static GameHarness start(String... appProperties) throws Exception {
		if (MIDletBridge.getMIDletContext() != null && MIDletBridge.getCurrentMIDlet() != null) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new DisplayComponent() {
				public void addDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public void removeDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public MutableImage getDisplayImage() {
					return null;
				}

				public void repaintRequest(int x, int y, int width, int height) {
				}
			};
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.add(url);
				return false;
			}
		};
		Common common = new Common(context);
		List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
		// the built descriptor, as the README starts the game, with the attributes given instead of its own
		List<String> attributes = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("game.jad", "target/ra.jad"))));
		for (int i = 0; i < appProperties.length; i += 2) {
			String key = appProperties[i] + ":";
			attributes.removeIf(line -> line.startsWith(key));
			attributes.add(key + " " + appProperties[i + 1]);
		}
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), attributes);
		args.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
		args.addAll(Arrays.asList("--appclasspath", System.getProperty("game.jar", "target/ra.jar"), "RA"));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (records == null) {
			records = common.getRecordStoreManager();
		} else {
			common.setRecordStoreManager(records);
		}
		common.initMIDlet(true);
		Class<?> midlet = MIDletBridge.getCurrentMIDlet().getClass();
		long deadline = System.currentTimeMillis() + 10000;
		Object canvas;
		while ((canvas = midlet.getField("canvas").get(null)) == null) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("RA made no canvas");
			}
			Thread.sleep(10);
		}
		GameHarness harness = new GameHarness((Canvas) canvas);
		// the game thread allocates the actor shells before its first pass
		while (harness.get("actors") == null) {
			Thread.sleep(10);
		}
		return harness;
	}

	/** One frame: the canvas paints, which updates the current state. */
	public void frame() throws Exception {
		synchronized (canvas) {
			call("paint", new Class<?>[] { Graphics.class }, graphics);
		}
	}

	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Paints frames until the game is in state, at most limit frames. */
	public void until(int state, int limit) throws Exception {
		for (int i = 0; i < limit && state() != state; i++) {
			frame();
		}
		if (state() != state) {
			throw new AssertionError("state " + state() + " after " + limit + " frames, not " + state);
		}
	}

	public void keyDown(int keyCode) throws Exception {
		call("keyPressed", new Class<?>[] { int.class }, keyCode);
	}

	public void keyUp(int keyCode) throws Exception {
		call("keyReleased", new Class<?>[] { int.class }, keyCode);
	}

	/** A tap of the key: down for one frame, up for the next, and frames until no key state waits. */
	public void press(int keyCode) throws Exception {
		keyDown(keyCode);
		frame();
		keyUp(keyCode);
		do {
			frame();
		} while (getInt("keyQueueHead") != getInt("keyQueueTail"));
	}

	public void tap(int x, int y) throws Exception {
		call("pointerPressed", new Class<?>[] { int.class, int.class }, x, y);
		frame();
		call("pointerReleased", new Class<?>[] { int.class, int.class }, x, y);
		frame();
	}

	public int state() throws Exception {
		return getInt("gameState");
	}

	/** From the first start to the main menu: logos, sound prompt (left soft key: music), loading, title. */
	public void toMainMenu(boolean music) throws Exception {
		until(2, 100);
		press(music ? LEFT_SOFT : RIGHT_SOFT);
		until(1, 200);
		press(FIRE);
		until(7, 5);
		frames(20);
	}

	/** Opens main menu item from the top of the menu, and lets the screen fade in. */
	public void openMenuItem(int item) throws Exception {
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
		frames(20);
	}

	/** From level select, starts the level under the cursor and plays until the level is on screen. */
	public void playSelectedLevel() throws Exception {
		press(FIRE);
		until(9, 5);
		awaitLevel();
	}

	/** While a level loads: frames until it is loaded, any key, and the fireworks until play. */
	public void awaitLevel() throws Exception {
		for (int i = 0; i < 400 && getInt("loadStep") < 100; i++) {
			frame();
		}
		press(FIRE);
		until(10, 100);
	}

	/** Walks from just before the end of the level into the summary. */
	public void walkToTheEnd() throws Exception {
		teleport(actorInt("levelLength") - 20, 288);
		keyDown(RIGHT);
		until(32, 20);
		keyUp(RIGHT);
	}

	/** A fresh start to level select with the given levels unlocked, then into level. */
	public static GameHarness atLevel(int level, boolean music) throws Exception {
		GameHarness game = fresh();
		game.set("GameCanvas", "maxLevelReached", level);
		game.toMainMenu(music);
		game.openMenuItem(0);
		game.set("GameCanvas", "levelCursor", (byte) level);
		game.playSelectedLevel();
		return game;
	}

	/** Walks right into the story text at the start of the level, and reads it. */
	public void readStory() throws Exception {
		keyDown(RIGHT);
		until(16, 40);
		keyUp(RIGHT);
		press(FIRE);
		press(FIRE);
		until(10, 1);
	}

	/** The player actor. */
	public Object player() throws Exception {
		return get("Actor", "player");
	}

	public int playerInt(String field) throws Exception {
		Object player = player();
		Field f = player.getClass().getDeclaredField(field);
		return ((Number) f.get(player)).intValue();
	}

	public void setPlayer(String field, Object value) throws Exception {
		Object player = player();
		player.getClass().getDeclaredField(field).set(player, value);
	}

	/** The first active actor whose int field has the value, or null. */
	public Object findActor(String field, int value) throws Exception {
		Object[] actors = (Object[]) get("actors");
		short[] next = (short[]) get("actorNext");
		for (int shell = getInt("activeHead"); shell >= 0; shell = next[shell]) {
			Field f = actors[shell].getClass().getDeclaredField(field);
			if (((Number) f.get(actors[shell])).intValue() == value) {
				return actors[shell];
			}
		}
		return null;
	}

	public static int intOf(Object actor, String field) throws Exception {
		return ((Number) actor.getClass().getDeclaredField(field).get(actor)).intValue();
	}

	/** Puts an actor at (x, y) pixels, its AI's home too. */
	public static void place(Object actor, int x, int y) throws Exception {
		for (String field : new String[] { "x", "homeX" }) {
			actor.getClass().getDeclaredField(field).set(actor, x << 8);
		}
		for (String field : new String[] { "y", "homeY" }) {
			actor.getClass().getDeclaredField(field).set(actor, y << 8);
		}
	}

	/** Moves the player to (x, y) pixels and lets the camera and the spawn loop catch up. */
	public void teleport(int x, int y) throws Exception {
		place(player(), x, y);
		frames(2);
	}

	public int actorInt(String field) throws Exception {
		return ((Number) get("Actor", field)).intValue();
	}

	public Object get(String field) throws Exception {
		return get(game, field);
	}

	public Object get(String className, String field) throws Exception {
		return get(game.getClassLoader().loadClass(className), field);
	}

	private Object get(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas);
	}

	public int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	public void set(String className, String field, Object value) throws Exception {
		Field f = game.getClassLoader().loadClass(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public Object call(String method, Class<?>[] types, Object... args) throws Exception {
		Method m = game.getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
	}

	/** The pixel at (x, y) of the last painted frame, as 0xRRGGBB. */
	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** The midlet has ended when MicroEmulator no longer runs it. */
	public boolean midletEnded() {
		return MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != game.getClassLoader();
	}
}
