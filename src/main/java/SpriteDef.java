import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One entry of /a: the frames of a sprite, each a sheet frame drawn at an offset from the actor's
 * position, and its animations, each a list of (frame, duration in ticks) steps. A definition block
 * is an int data size, a frame count byte, per frame its sheet frame byte and x and y offset
 * shorts, an animation count byte, and per animation a step count byte and two bytes per step.
 */
public final class SpriteDef {

	/**
	 * Bit n of an entry's mask: the sprite is loaded on level n.
	 */
	public static long[] levelMasks;
	public static int[] dataSizes;
	public int size;
	public SpriteSheet sheet;
	public byte[] frameSheetIndex;
	public short[] frameOffsets;
	public byte[][] animations;

	public void load(DataInputStream stream) throws Exception {
		size = GameCanvas.readInt(stream);
		int frameCount = GameCanvas.readUnsignedByte(stream) & 0xff;
		frameSheetIndex = new byte[frameCount];
		frameOffsets = new short[frameCount * 2];
		for (int i = 0; i < frameCount; i++) {
			frameSheetIndex[i] = GameCanvas.readSignedByte(stream);
			frameOffsets[i * 2] = GameCanvas.readShort(stream);
			frameOffsets[i * 2 + 1] = GameCanvas.readShort(stream);
		}
		animations = new byte[GameCanvas.readUnsignedByte(stream) & 0xff][];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = new byte[(GameCanvas.readUnsignedByte(stream) & 0xff) * 2];
			if (GameCanvas.readBytesInto(stream, animations[i], 0, animations[i].length) < 0) {
				throw new EOFException();
			}
		}
	}

	/**
	 * Draws frame with its offset from (x, y) on the screen. A flipped frame is mirrored around x
	 * (flipX) or y (flipY), offset included.
	 */
	public void draw(int unused, int frame, int x, int y, boolean flipX, boolean flipY) {
		int index = frameSheetIndex[frame];
		int width = sheet.frameWidths[index * 2];
		int height = sheet.frameWidths[index * 2 + 1];
		int left = x + frameOffsets[frame * 2];
		int top = y + frameOffsets[frame * 2 + 1];
		int transform = 0;
		if (flipX) {
			left = x - frameOffsets[frame * 2] - width;
			transform = 2;
		}
		if (flipY) {
			top = y - frameOffsets[frame * 2 + 1] - height;
			transform ^= 1;
		}
		sheet.drawFrame(GameCanvas.screenGraphics, index, left, top, transform);
	}

	public int getFrameWidth(int frame) {
		return sheet.frameWidths[frameSheetIndex[frame] * 2];
	}
}
