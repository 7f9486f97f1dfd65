import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image resource cut into frames. A sprite file holds an unsigned short frame count, four
 * unsigned shorts per frame (x, y, width and height of the frame in the image) and then the image
 * as PNG bytes up to the end of the file.
 */
public final class SpriteSheet {

	public Image[] frames;
	/**
	 * Width and height of each frame: frame n at 2n and 2n + 1.
	 */
	public short[] frameWidths;
	public int palette;
	private short[] frameRects;
	private byte[] imageData;
	private int imageLength;

	/**
	 * Reads the frame table and the image bytes; buildFrames then makes the frames. A missing or
	 * short file fails with a RuntimeException that names it.
	 */
	public void load(String path) {
		try {
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			frameRects = new short[GameCanvas.readUShort(stream) * 4];
			for (int i = 0; i < frameRects.length; i++) {
				frameRects[i] = GameCanvas.readShort(stream);
			}
			imageData = new byte[4096];
			imageLength = 0;
			int read;
			while ((read = stream.read(imageData, imageLength, imageData.length - imageLength)) > 0) {
				imageLength += read;
				if (imageLength == imageData.length) {
					byte[] larger = new byte[imageData.length * 2];
					System.arraycopy(imageData, 0, larger, 0, imageLength);
					imageData = larger;
				}
			}
			stream.close();
		} catch (Exception e) {
			throw new RuntimeException(new StringBuffer(path).append(": ").append(e.toString()).toString());
		}
	}

	/**
	 * Cuts count frames, starting at frame first, out of the loaded image; a count of 0 means every
	 * frame from first on.
	 */
	public void buildFrames(int first, int count) {
		if (count == 0) {
			count = frameRects.length / 4 - first;
		}
		frames = new Image[count];
		frameWidths = new short[count * 2];
		Image image = Image.createImage(imageData, 0, imageLength);
		for (int i = 0; i < count; i++) {
			int rect = (first + i) * 4;
			frameWidths[i * 2] = frameRects[rect + 2];
			frameWidths[i * 2 + 1] = frameRects[rect + 3];
			frames[i] = Image.createImage(image, frameRects[rect], frameRects[rect + 1], frameRects[rect + 2], frameRects[rect + 3], 0);
		}
	}

	/**
	 * Drops the image bytes and the frame table once the frames exist.
	 */
	public void release() {
		imageData = null;
		frameRects = null;
	}

	/**
	 * Draws one frame with its top-left corner at (x, y); transform is a Sprite transform.
	 */
	public void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
		Image image = frames[frame];
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
	}

	/**
	 * Chooses the colour set of a font sheet.
	 */
	public void setPalette(int palette) {
		this.palette = palette;
	}
}
