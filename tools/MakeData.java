import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build tool, not part of the MIDlet: writes the game's resources from the readable files in data/.
 * Run as "java tools/MakeData.java data target/data" (Maven does it in generate-resources).
 *
 * data/strings.txt  the string table /s, one string a line ("\n" inside a line is a line break)
 * data/images.txt   placeholder PNGs: name width height colour
 * data/sprites.txt  sprite files, their /a definitions and level masks
 * data/levels.txt   the tile layers /l0../l24 and actor records /c
 * Every picture is a blank placeholder of one colour; the tunes are silent MIDI files.
 */
public class MakeData {

	static File out;

	public static void main(String[] args) throws Exception {
		File in = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		strings(new File(in, "strings.txt"));
		images(new File(in, "images.txt"));
		sprites(new File(in, "sprites.txt"));
		levels(new File(in, "levels.txt"));
		cosTable();
		for (String tune : new String[] { "menu_bgm", "level1", "level2", "level3", "level4", "level5", "boss_level" }) {
			write(tune + ".mid", silentMidi());
		}
	}

	static List<String> lines(File file) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("# ")) {
				result.add(line);
			}
		}
		return result;
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
			stream.write(data);
		}
	}

	/** /s: an unsigned short count, then writeUTF strings. A line "@n" pads with empty strings up to index n. */
	static void strings(File file) throws IOException {
		List<String> table = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("@")) {
				int index = Integer.parseInt(line.substring(1).trim());
				if (table.size() > index) {
					throw new IllegalStateException("string table passes index " + index);
				}
				while (table.size() < index) {
					table.add("");
				}
				continue;
			}
			if (!line.isEmpty()) {
				table.add(line.replace("\\n", "|"));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(table.size());
		for (String s : table) {
			data.writeUTF(s);
		}
		write("s", bytes.toByteArray());
	}

	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** Lines: name width height colour (hex). */
	static void images(File file) throws IOException {
		for (String line : lines(file)) {
			String[] f = line.trim().split("\\s+");
			write(f[0] + ".png", png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3], 16)));
		}
	}

	/**
	 * A sprite file: frame count, x y w h per frame, then the PNG. Frames are laid side by side in
	 * one row of a one-colour image.
	 */
	static byte[] spriteFile(int[][] sizes, int rgb) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(sizes.length);
		int x = 0;
		int height = 1;
		for (int[] size : sizes) {
			data.writeShort(x);
			data.writeShort(0);
			data.writeShort(size[0]);
			data.writeShort(size[1]);
			x += size[0];
			height = Math.max(height, size[1]);
		}
		data.write(png(Math.max(x, 1), height, rgb));
		return bytes.toByteArray();
	}

	/** "WxH" or "WxH*N" (N frames of that size), comma separated. */
	static int[][] frameSizes(String spec) {
		List<int[]> sizes = new ArrayList<>();
		for (String part : spec.split(",")) {
			int times = 1;
			if (part.contains("*")) {
				times = Integer.parseInt(part.substring(part.indexOf('*') + 1));
				part = part.substring(0, part.indexOf('*'));
			}
			String[] wh = part.split("x");
			for (int i = 0; i < times; i++) {
				sizes.add(new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) });
			}
		}
		return sizes.toArray(new int[0][]);
	}

	/**
	 * sprites.txt has three sections.
	 * "file NAME COLOUR FRAMES": a sprite file (FRAMES as in frameSizes).
	 * "tileset CODE COLOUR COUNT": tileset /bT_U of COUNT 24x24 tiles.
	 * "def INDEX MASK ANCHOR ANIMS" or "def INDEX MASK =SHARED": entry INDEX of /a (52 in all), with
	 * its level mask (levels a-b,c, "menu" = bit 25 or "none"), frame anchor (c: centred on the
	 * position, b: standing on it, t: top-left at it) and animations "f:d f:d;f:d ..." (frame:ticks).
	 */
	static void sprites(File file) throws IOException {
		Map<String, int[][]> fileFrames = new LinkedHashMap<>();
		Map<String, Integer> fileSizes = new LinkedHashMap<>();
		String[] paths = resourcePaths(new File(file.getParentFile().getParentFile(), "src/main/java/GameCanvas.java"));
		List<String[]> defs = new ArrayList<>();
		for (String line : lines(file)) {
			String[] f = line.trim().split("\\s+", 5);
			switch (f[0]) {
			case "file": {
				int[][] sizes = frameSizes(f[3]);
				byte[] bytes = spriteFile(sizes, Integer.parseInt(f[2], 16));
				write(f[1], bytes);
				fileFrames.put("/" + f[1], sizes);
				fileSizes.put("/" + f[1], bytes.length);
				break;
			}
			case "tileset": {
				int code = Integer.parseInt(f[1]);
				write("b" + code / 10 + "_" + code % 10, spriteFile(frameSizes("24x24*" + f[3]), Integer.parseInt(f[2], 16)));
				break;
			}
			case "def":
				defs.add(line.trim().split("\\s+", 5));
				break;
			default:
				throw new IllegalStateException(line);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(defs.size());
		for (String[] def : defs) {
			int index = Integer.parseInt(def[1]);
			boolean shared = def[3].startsWith("=");
			data.writeByte(shared ? 0x80 | Integer.parseInt(def[3].substring(1)) : 0);
			data.writeLong(mask(def[2]));
			if (!fileFrames.containsKey(paths[index])) {
				throw new IllegalStateException("no sprite file " + paths[index]);
			}
		}
		for (String[] def : defs) {
			int index = Integer.parseInt(def[1]);
			int size = fileSizes.get(paths[index]);
			if (def[3].startsWith("=")) {
				data.writeInt(size);
				continue;
			}
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			DataOutputStream b = new DataOutputStream(block);
			int[][] frames = fileFrames.get(paths[index]);
			b.writeInt(size);
			b.writeByte(frames.length);
			for (int i = 0; i < frames.length; i++) {
				int w = frames[i][0];
				int h = frames[i][1];
				b.writeByte(i);
				switch (def[3]) {
				case "c":
					b.writeShort(-w / 2);
					b.writeShort(-h / 2);
					break;
				case "b":
					b.writeShort(-w / 2);
					b.writeShort(-h);
					break;
				default:
					b.writeShort(0);
					b.writeShort(0);
					break;
				}
			}
			String[] anims = def.length > 4 ? def[4].split(";") : new String[] { "0:1" };
			b.writeByte(anims.length);
			for (String anim : anims) {
				String[] steps = anim.trim().split("\\s+");
				b.writeByte(steps.length);
				for (String step : steps) {
					String[] fd = step.split(":");
					int frame = Integer.parseInt(fd[0]);
					if (frame >= frames.length) {
						throw new IllegalStateException("sprite " + index + " has no frame " + frame);
					}
					b.writeByte(frame);
					b.writeByte(Integer.parseInt(fd[1]));
				}
			}
			data.writeShort(block.size());
			data.write(block.toByteArray());
		}
		write("a", bytes.toByteArray());
	}

	/** The 52 sprite paths, as GameCanvas.resourcePaths lists them. */
	static String[] resourcePaths(File canvas) throws IOException {
		String source = Files.readString(canvas.toPath());
		int start = source.indexOf('{', source.indexOf("String[] resourcePaths"));
		String list = source.substring(start + 1, source.indexOf('}', start));
		List<String> paths = new ArrayList<>();
		for (String part : list.split(",")) {
			paths.add(part.trim().replace("\"", ""));
		}
		return paths.toArray(new String[0]);
	}

	static long mask(String spec) {
		long mask = 0;
		for (String part : spec.split(",")) {
			if (part.equals("menu")) {
				mask |= 1L << 25;
			} else if (part.equals("none")) {
				continue;
			} else if (part.contains("-")) {
				int from = Integer.parseInt(part.substring(0, part.indexOf('-')));
				int to = Integer.parseInt(part.substring(part.indexOf('-') + 1));
				for (int i = from; i <= to; i++) {
					mask |= 1L << i;
				}
			} else {
				mask |= 1L << Integer.parseInt(part);
			}
		}
		return mask;
	}

	/** Packed file: entry count, one int end offset per entry (counted from the end of the table), the entries. */
	static byte[] packed(List<byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(entries.size());
		int end = 0;
		for (byte[] entry : entries) {
			end += entry.length;
			data.writeInt(end);
		}
		for (byte[] entry : entries) {
			data.write(entry);
		}
		return bytes.toByteArray();
	}

	/**
	 * levels.txt: "level N W H" starts level N's map (N 25 is the menu backdrop: actors only), then
	 * its rows of tiles: '#' ground (tile 0), '=' platform top (tile 1), '.' water (tile 2). The
	 * second layer shows the ground and platforms with tile 2 and nothing elsewhere.
	 * "actor CLASS X Y FLAGS [P0 [EXTRA...]]" adds an actor record (rectangle: 24 pixels round X, Y,
	 * or the whole map with flag 16). "cutscene LENGTH" starts a cutscene; "keys ID T:A:X:Y:F ..." adds
	 * one scripted actor with its keyframes (tick, action, x, y, flags).
	 */
	static void levels(File file) throws IOException {
		List<byte[]> actorEntries = new ArrayList<>();
		Level level = null;
		for (String line : lines(file)) {
			String[] f = line.trim().split("\\s+");
			switch (f[0]) {
			case "level":
				if (level != null) {
					level.finish(actorEntries);
				}
				level = new Level(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
				if (level.number != actorEntries.size()) {
					throw new IllegalStateException("levels out of order at " + line);
				}
				break;
			case "actor": {
				short[] values = new short[f.length - 1];
				for (int i = 1; i < f.length; i++) {
					values[i - 1] = Short.parseShort(f[i]);
				}
				level.actors.add(values);
				break;
			}
			case "cutscene":
				level.cutscenes.add(new ArrayList<>());
				level.cutsceneLengths.add(Integer.parseInt(f[1]));
				break;
			case "keys":
				level.cutscenes.get(level.cutscenes.size() - 1).add(f);
				break;
			default:
				level.rows.add(line.trim());
				break;
			}
		}
		level.finish(actorEntries);
		write("c", packed(actorEntries));
	}

	static class Level {
		int number;
		int width;
		int height;
		List<String> rows = new ArrayList<>();
		List<short[]> actors = new ArrayList<>();
		List<List<String[]>> cutscenes = new ArrayList<>();
		List<Integer> cutsceneLengths = new ArrayList<>();

		Level(int number, int width, int height) {
			this.number = number;
			this.width = width;
			this.height = height;
		}

		void finish(List<byte[]> actorEntries) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeShort(actors.size());
			for (short[] a : actors) {
				int extra = Math.max(0, a.length - 5);
				int x = a[1];
				int y = a[2];
				int flags = a[3];
				data.writeShort(16 + extra * 2);
				data.writeShort(a[0]);
				data.writeShort(0);
				data.writeShort(flags);
				data.writeShort(x);
				data.writeShort(y);
				data.writeShort(a.length > 4 ? a[4] : 0);
				if ((flags & 16) != 0) {
					data.writeShort(0);
					data.writeShort(0);
					data.writeShort(width * 24);
					data.writeShort(height * 24);
				} else {
					data.writeShort(x - 24);
					data.writeShort(y - 24);
					data.writeShort(x + 24);
					data.writeShort(y + 24);
				}
				for (int i = 5; i < a.length; i++) {
					data.writeShort(a[i]);
				}
			}
			data.writeByte(cutscenes.size());
			for (int i = 0; i < cutscenes.size(); i++) {
				data.writeShort(cutsceneLengths.get(i));
				data.writeByte(cutscenes.get(i).size());
				for (String[] keys : cutscenes.get(i)) {
					data.writeShort(Integer.parseInt(keys[1]));
					data.writeByte(keys.length - 2);
					for (int k = 2; k < keys.length; k++) {
						String[] v = keys[k].split(":");
						data.writeByte(Integer.parseInt(v[0]));
						data.writeByte(Integer.parseInt(v[1]));
						data.writeByte(0);
						data.writeShort(Integer.parseInt(v[2]));
						data.writeShort(Integer.parseInt(v[3]));
						data.writeByte(Integer.parseInt(v[4]));
					}
				}
			}
			actorEntries.add(bytes.toByteArray());
			if (number < 25) {
				List<byte[]> entries = new ArrayList<>();
				ByteArrayOutputStream tiles = new ByteArrayOutputStream();
				DataOutputStream t = new DataOutputStream(tiles);
				t.writeByte(0);
				for (int l = 0; l < 2; l++) {
					t.writeShort(width);
					t.writeShort(height);
					t.writeShort(0);
					for (int r = 0; r < height; r++) {
						String row = r < rows.size() ? rows.get(r) : "";
						for (int c = 0; c < width; c++) {
							char ground = c < row.length() ? row.charAt(c) : '.';
							if (l == 0) {
								t.writeByte(tile(ground));
							} else {
								t.writeByte(ground == '#' || ground == '=' ? 2 : 127);
							}
						}
					}
				}
				entries.add(tiles.toByteArray());
				write("l" + number, packed(entries));
			}
		}
	}

	static int tile(char c) {
		switch (c) {
		case '.':
			return 2;
		case '#':
			return 0;
		case '=':
			return 1;
		default:
			throw new IllegalStateException("no tile " + c);
		}
	}

	/** /cfValue: cosine then sine of 0 to 89 degrees, shorts in 8-bit fixed point. */
	static void cosTable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (int d = 0; d < 90; d++) {
			data.writeShort((int) Math.round(Math.cos(Math.toRadians(d)) * 256));
			data.writeShort((int) Math.round(Math.sin(Math.toRadians(d)) * 256));
		}
		write("cfValue", bytes.toByteArray());
	}

	/** A MIDI file of one track that holds no note and ends after 16 beats: a silent tune. */
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(5);
		data.write(new byte[] { (byte) 0x8c, 0, (byte) 0xff, 0x2f, 0 });
		return bytes.toByteArray();
	}
}
