/*
 * Provides the game's full-screen canvas and the thread that drives it: each frame it runs pending
 * game actions, updates controls, repaints, then sleeps so frames are paced evenly, and it stops
 * and reloads audio as the canvas is hidden and shown. It also holds static helpers used across
 * the program. One is a little-endian reader that reads from a whole file held in dataBuffer when
 * that is set, or otherwise from the open resource stream. The other is a PNG builder in one fixed
 * buffer: call beginImage first, then fill the palette and pixels by drawing or by reading from
 * the data source, optionally flip or transpose them, and call toImage to patch the checksums and
 * decode the bytes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
	// ===== Pause state =====
	public static int pausedState;
	// ===== Threading =====
	static Thread gameThread;
	/**
	 * While true, the loop only yields. Volatile makes a change from another thread visible to the
	 * loop.
	 */
	static volatile boolean paused;
	static volatile boolean running;
	// ===== Timing =====
	static long frameStartTime;
	static int frameDelay;
	static int frameElapsed;
	/**
	 * Flips once per completed frame, so it alternates between frames.
	 */
	static boolean frameToggle;
	static int frameCount;
	// ===== Rendering =====
	static Graphics graphics;

	// ===== Input / data buffer for parser =====
	static InputStream inputStream;
	// Custom buffered data reading
	static byte[] dataBuffer;
	/**
	 * Read cursor into dataBuffer. It is used only while dataBuffer is non-null; otherwise reads
	 * go to inputStream.
	 */
	static int dataPos;
	// ===== PNG image construction buffer =====
	static int savedDataPos;
	/**
	 * Holds the whole PNG, so pngLength must fit in 9216 bytes. Fixed offsets used below: the IHDR
	 * type is at 12, the width at 16, the PLTE length at 33, its type at 37 and the palette data
	 * at 41.
	 */
	private static byte[] pngBuffer = new byte[9216];
	private static int pngPos;
	private static int pixelStart;
	/**
	 * Palette size in bytes, three per entry.
	 */
	private static int paletteSize;
	private static int imageWidth;
	private static int imageHeight;
	private static int pngLength;
	/**
	 * Pixel area size including one filter byte per row, e.g. a 4x3 image gives (4+1)*3 = 15.
	 */
	private static int scanlineBytes;
	/**
	 * When set, toImage recomputes the PLTE CRC.
	 */
	private static boolean imageDirty;
	/**
	 * When set, toImage leaves the IDAT alone, because writeIdat has already copied a complete
	 * chunk.
	 */
	private static boolean idatWritten;
	private static boolean hasTransparency = true;
	// ===== CRC / Adler used in zlib/PNG =====
	static int[] crcTable;
	// ===== Static PNG template sections (prebuilt headers of fixed sizes) =====
	private static final byte pngSignature[] = {//
		(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
	private static final byte ihdrData[] = {//
		8, 3, 0, 0, 0};
	/**
	 * Seven bytes. With the 4-byte length before them and the two 2-byte block fields after them,
	 * the pixels start 15 bytes after the IDAT length field.
	 */
	private static final byte idatHeader[] = {//
		73, 68, 65, 84, //
		(byte) 0x78, (byte) 0xda, 1};
	/**
	 * Copied whole, with no CRC computed for it. Its 13 bytes are subtracted from pngLength when
	 * transparency is off.
	 */
	private static final byte trnsChunk[] = {//
		0, 0, 0, 1, 116, 82, 78, 83, 0, 64, (byte) 0xe6, (byte) 0xd8, 102};
	private static final byte iendChunk[] = {//
		0, 0, 0, 0, 73, 69, 78, 68, (byte) 0xae, 66, 96, (byte) 0x82};

	// ===== Lifecycle / threading =====

	protected final void hideNotify() {
		// While a race is loading, hiding the canvas leaves audio untouched.
		if (RaceView.raceLoading)
			return;
		try {
			// pausedState records which player was stopped, so showNotify knows which one to
			// reload. Exceptions are swallowed, so a missing or failing player is skipped
			// silently.
			if (RaceGame.screenId == 70) {
				MusicPlayer.players[0].stop();
				MusicPlayer.players[0].close();
				pausedState = 1;
			} else {
				SoundManager.players[0].stop();
				SoundManager.players[0].close();
				pausedState = 2;
			}
		} catch (Exception e) {
		}
		// Screen 70 is left for screen 10 whenever the canvas is hidden.
		if (RaceGame.screenId == 70)
			RaceGame.gotoScreen(10);
	}

	protected final void showNotify() {
		if (pausedState == 1) {
			MusicPlayer.loadMidi();
			return;
		}
		if (pausedState == 2)
			SoundManager.loadPlayers(1, 5);
	}

	// ===== Main loop with fixed frame pacing =====
	public final void run() {
		running = true;
		RaceGame.initGameData();
		// The loop runs until running is cleared and then falls through to the shutdown code
		// below.
		do {
			if (!running)
				break;
			if (paused) {
				Thread.yield();
				continue;
			}
			RaceGame.processPendingAction();
			// Pending actions still run when ImageFrames.dirty is set, but the update, the repaint
			// and the frame counters are skipped for that pass.
			if (ImageFrames.dirty)
				continue;
			frameStartTime = System.currentTimeMillis();
			RaceGame.updateRaceControls();
			MainMidlet.canvas.repaint();
			MainMidlet.canvas.serviceRepaints();
			// Timing covers the update plus the painting forced by serviceRepaints. For example,
			// 30 ms of work leads to a sleep of 71 - 30 = 41 ms.
			frameElapsed = (int) (System.currentTimeMillis() - frameStartTime);
			// Target 71ms per frame (~14fps)
			if (frameElapsed < 71) {
				frameDelay = frameElapsed;
				try {
					Thread.sleep(71 - frameDelay);
				} catch (Exception e) {
				}
				frameDelay = 71;
			} else {
				frameDelay = 71;
				Thread.yield();
			}
			frameToggle = !frameToggle;
			frameCount++;
		} while (true);
		// Sound and music are stopped before the midlet is destroyed. Any failure just ends the
		// thread.
		try {
			SoundManager.stopAll();
			MusicPlayer.stopPlayer(0);
			MainMidlet.instance.notifyDestroyed();
			MainMidlet.instance.destroyApp(true);
		} catch (Exception e) {
			return;
		}
	}

	// ===== Rendering =====

	public final void paint(Graphics g) {
		// The Graphics is kept in a static field for other code, which is only valid during this
		// paint.
		graphics = g;
		RaceGame.drawScreen(g);
		System.out.println(RaceGame.screenId);
	}

	// ===== Input handling =====

	public final int mapKeyToFlag(int keyCode) {
		// Soft keys return their own flag alone. Any other key combines its game-action bit with
		// its number-key bit, so a key 2 that the device also maps to UP gives 4 | 0x800 = 0x804.
		int flags = 0;
		switch (keyCode) {
		case -7: // soft right
			return 0x400000;
		case -6: // soft left
			return 0x200000;
		default:
			switch (getGameAction(keyCode)) {
			case UP:
				flags |= 4;
				break;
			case LEFT:
				flags |= 1;
				break;
			case RIGHT:
				flags |= 2;
				break;
			case DOWN:
				flags |= 8;
				break;
			case FIRE:
				flags |= 0x10;
				break;
			}
			switch (keyCode) {
			case 0:
				return 0;
			case KEY_NUM0:
				flags |= 0x200;
				break;
			case KEY_NUM1:
				flags |= 0x400;
				break;
			case KEY_NUM2:
				flags |= 0x800;
				break;
			case KEY_NUM3:
				flags |= 0x1000;
				break;
			case KEY_NUM4:
				flags |= 0x2000;
				break;
			case KEY_NUM5:
				flags |= 0x4000;
				break;
			case KEY_NUM6:
				flags |= 0x8000;
				break;
			case KEY_NUM7:
				flags |= 0x10000;
				break;
			case KEY_NUM8:
				flags |= 0x20000;
				break;
			case KEY_NUM9:
				flags |= 0x40000;
				break;
			case KEY_STAR:
				flags |= 0x80000;
				break;
			case KEY_POUND:
				flags |= 0x100000;
				break;
			}
			return flags;
		}
	}

	public final void keyPressed(int keyCode) {
		// Keys are combined into one held-key mask. keyReleased clears exactly the bits set here,
		// so two keys sharing a bit clear it together on the first release.
		RaceGame.keyBits |= mapKeyToFlag(keyCode);
		System.out.println("key" + RaceGame.keyBits);
	}

	public final void keyReleased(int keyCode) {
		RaceGame.keyBits &= ~mapKeyToFlag(keyCode);
	}

	// ===== Resource stream helpers/misc =====

	// Looks up a 16-bit little-endian entry in the buffer and seeks to twice its value
	public static final void seekEntry(int index) {
		// For example, the bytes 0x10, 0x00 at index*2 move dataPos to 32.
		dataPos = (dataBuffer[index * 2] & 0xff | (dataBuffer[index * 2 + 1] & 0xff) << 8) * 2;
	}

	public static final boolean openResource(String resourcePath) {
		inputStream = MainMidlet.instance.getClass().getResourceAsStream(resourcePath);
		if (inputStream == null)
			return false;
		// Dropping the buffer switches every reader to stream mode.
		dataBuffer = null;
		System.gc();
		return true;
	}

	public static final void closeResource() {
		try {
			inputStream.close();
			inputStream = null;
			dataBuffer = null;
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The assignment must come after loadBytes, because the closeResource call inside it sets
	 * dataBuffer to null.
	 */
	public static final void loadResource(String resourcePath) {
		System.gc();
		dataPos = 0;
		dataBuffer = loadBytes(resourcePath);
	}

	public static final void releaseData() {
		dataBuffer = null;
		System.gc();
	}

	// ===== Buffered reads (custom parser) =====

	public static final void skipBytes(int count) {
		// In stream mode a failed skip is ignored and the stream may move fewer bytes than asked.
		if (dataBuffer != null) {
			dataPos += count;
			return;
		}
		try {
			inputStream.skip(count);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void markPosition(int position) {
		// Only one position is saved, so a second markPosition before resetPosition loses the
		// first saved value.
		savedDataPos = dataPos;
		dataPos = position;
	}

	public static final void resetPosition() {
		dataPos = savedDataPos;
		savedDataPos = 0;
	}

	public static final int readUnsignedByte() {
		if (dataBuffer != null)
			return dataBuffer[dataPos++] & 0xff;
		try {
			// At the end of the stream read() returns -1, and masking turns that into 255 rather
			// than -1.
			return inputStream.read() & 0xff;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static final short readShort() {
		// Sign-extends the 16-bit value, so 0xFFFF becomes -1.
		return (short) readUnsignedShort();
	}

	public static final int readUnsignedShort() {
		if (dataBuffer != null) {
			int value = dataBuffer[dataPos] & 0xff | (dataBuffer[dataPos + 1] & 0xff) << 8;
			dataPos += 2;
			return value;
		}
		try {
			int byte1 = inputStream.read() & 0xff;
			int byte2 = inputStream.read() & 0xff;
			return byte1 | byte2 << 8;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static final int readInt() {
		if (dataBuffer != null) {
			int byte1 = dataBuffer[dataPos] & 0xff;
			int byte2 = dataBuffer[dataPos + 1] & 0xff;
			int byte3 = dataBuffer[dataPos + 2] & 0xff;
			int byte4 = dataBuffer[dataPos + 3] & 0xff;
			dataPos += 4;
			return byte1 | byte2 << 8 | byte3 << 16 | byte4 << 24;
		}
		try {
			int byte1 = inputStream.read() & 0xff;
			int byte2 = inputStream.read() & 0xff;
			int byte3 = inputStream.read() & 0xff;
			int byte4 = inputStream.read() & 0xff;
			return byte1 | byte2 << 8 | byte3 << 16 | byte4 << 24;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static final String readString() {
		// Strings are stored as a one-byte length (0 to 255) followed by the raw bytes, decoded
		// with the platform's default charset.
		int length = readUnsignedByte();
		if (length == 0)
			return "";
		byte[] buffer = new byte[length];
		readBytes(buffer);
		return new String(buffer);
	}

	public static final void readBytes(byte[] target) {
		readBytesInto(target, 0, target.length);
	}

	public static final void readBytesInto(byte[] target, int offset, int count) {
		if (dataBuffer != null) {
			System.arraycopy(dataBuffer, dataPos, target, offset, count);
			dataPos += count;
			return;
		}
		try {
			// Stream reads may return fewer bytes than asked, so the loop repeats. At the end of
			// the stream it stops early and leaves the rest of target unchanged.
			while (count > 0) {
				int read = inputStream.read(target, offset, count);
				if (read <= 0)
					return;
				offset += read;
				count -= read;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final byte[] loadBytes(String resourcePath) {
		openResource(resourcePath);
		// Resource files start with a 4-byte little-endian length followed by that many bytes.
		int length = readInt();
		byte[] data = new byte[length];
		readBytesInto(data, 0, length);
		closeResource();
		return data;
	}

	// ===== Checksums (Adler-32, CRC-32) =====
	public static final int adler32(byte[] data, int start, int length) {
		// Standard Adler-32, as zlib uses, with each sum reduced modulo 65521 at every byte.
		int s1 = 1;
		int s2 = 0;
		int end = length + start;
		for (int i = start; i < end; i++) {
			s1 = (s1 + (data[i] & 0xff)) % 65521;
			s2 = (s2 + s1) % 65521;
		}

		return s2 << 16 | s1;
	}

	// ===== PNG writer helpers =====
	private static final void writeBytes(byte[] data) {
		for (int i = 0; i < data.length; i++)
			pngBuffer[pngPos++] = data[i];

	}

	private static final void writeInt(int value) {
		// Written big-endian, as PNG lengths and CRCs require.
		pngBuffer[pngPos + 3] = (byte) (value >>> 0);
		pngBuffer[pngPos + 2] = (byte) (value >>> 8);
		pngBuffer[pngPos + 1] = (byte) (value >>> 16);
		pngBuffer[pngPos + 0] = (byte) (value >>> 24);
		pngPos += 4;
	}

	private static final void writeShort(int value) {
		// Written little-endian, as the zlib stored-block length fields require.
		pngBuffer[pngPos + 0] = (byte) (value >>> 0);
		pngBuffer[pngPos + 1] = (byte) (value >>> 8);
		pngPos += 2;
	}

	private static final void writeAscii(String s) {
		for (int i = 0, length = s.length(); i < length; i++)
			pngBuffer[pngPos++] = (byte) s.charAt(i);

	}

	// ===== Public PNG builder =====

	public static final void beginImage(int width, int height, int paletteEntries, boolean hasAlpha) {
		imageWidth = width;
		imageHeight = height;
		paletteSize = paletteEntries * 3;
		// The pixel area is left in place and filled later; only the headers are written now.
		scanlineBytes = (width + 1) * height;
		imageDirty = true;
		idatWritten = false;
		hasTransparency = hasAlpha;
		// 93 is the fixed overhead: signature 8 + IHDR 25 + PLTE 12 without its data + tRNS 13 +
		// IDAT length, header and block fields 15 + Adler 4 + CRC 4 + IEND 12.
		pngLength = 93 + paletteSize + scanlineBytes - (hasTransparency ? 0 : trnsChunk.length);
		pngPos = 0;
		// 1) Signature
		writeBytes(pngSignature);
		// 2) IHDR
		writeInt(13);
		writeAscii("IHDR");
		writeInt(width);
		writeInt(height);
		writeBytes(ihdrData);
		// The CRC covers the 4-byte type plus the 13 data bytes starting at offset 12.
		writeInt(crc32(pngBuffer, 12, 17));
		// 3) PLTE (store size/type, reserve palette data and 4 bytes for CRC)
		writeInt(paletteSize);
		writeAscii("PLTE");
		// Leaves room for the palette and its CRC, which finishPalette or toImage fill in later.
		pngPos += paletteSize + 4;
		// 4) tRNS (optional)
		if (hasTransparency)
			writeBytes(trnsChunk);
		// 5) IDAT header (zlib header, stored/no compression)
		writeInt(scanlineBytes + 11);
		writeBytes(idatHeader);
		// Store block header (len, ~len)
		writeShort(scanlineBytes);
		writeShort(~scanlineBytes);
		// Marks the filter byte of row 0. Row r starts at pixelStart + r*(width+1).
		pixelStart = pngPos;
	}

	public static final void finishPalette() {
		// Reads the palette from the current data source straight into place, then stores its CRC,
		// which covers the type at 37 plus the palette data.
		readBytesInto(pngBuffer, 41, paletteSize);
		pngPos = 41 + paletteSize;
		writeInt(crc32(pngBuffer, 37, paletteSize + 4));
	}

	public static final void setPalette(byte[] palette, int offset) {
		// Copies at most paletteSize bytes, and fewer if the source array ends first.
		int copyLen = Math.min(paletteSize, palette.length - offset);
		System.arraycopy(palette, offset, pngBuffer, 41, copyLen);
		imageDirty = true;
	}

	public static final void setPaletteEntry(int color, int rgb) {
		int pos = color * 3 + 41;
		// The low byte is red, so 0x0000FF gives pure red and 0xFF0000 pure blue.
		pngBuffer[pos + 0] = (byte) (rgb >> 0 & 0xff);// r
		pngBuffer[pos + 1] = (byte) (rgb >> 8 & 0xff);// g
		pngBuffer[pos + 2] = (byte) (rgb >> 16 & 0xff);// b
		imageDirty = true;
	}

	public static final void setRow(byte[] rowData, int offset, int row) {
		int pos = pixelStart + row * imageWidth + row;
		pngBuffer[pos] = 0;
		System.arraycopy(rowData, offset, pngBuffer, pos + 1, imageWidth);
	}

	public static final void clearRow(int row) {
		int pos = pixelStart + row * imageWidth + row;
		pngBuffer[pos] = 0;
		// Sets the filter byte, then fills the row's pixels from the current data source.
		readBytesInto(pngBuffer, pos + 1, imageWidth);
	}

	public static final void writeIdat(int idatBlockLen) {
		idatWritten = true;
		// Starts right after the PLTE CRC and any tRNS chunk, overwriting the stored IDAT with a
		// ready-made one.
		pngPos = 41 + paletteSize + 4 + (hasTransparency ? trnsChunk.length : 0);
		writeInt(idatBlockLen);
		writeAscii("IDAT");
		// The chunk data and its 4-byte CRC are copied as read, and no checksum is computed here.
		readBytesInto(pngBuffer, pngPos, idatBlockLen + 4);
		pngPos += idatBlockLen + 4;
		writeBytes(iendChunk);
		pngLength = pngPos;

	}

	public static final void flipHorizontal() {
		int p = pixelStart;
		for (int y = 0; y < imageHeight; y++) {
			int end = imageWidth;
			// Pixels sit at p+1 to p+width. For example, width 4 swaps (1,4) then (2,3); with an
			// odd width the middle pixel stays.
			for (int x = 1; x < end; x++) {
				byte tmp = pngBuffer[p + x];
				pngBuffer[p + x] = pngBuffer[p + end];
				pngBuffer[p + end] = tmp;
				end--;
			}

			p += imageWidth + 1;
		}

	}

	public static final void flipVertical() {
		int row = imageWidth + 1;
		int p = pixelStart;
		// q starts at the last row. Rows swap pairwise toward the middle, skipping the filter
		// bytes, so an odd middle row stays in place.
		int q = pixelStart + row * imageHeight - row;
		while (p < q) {
			for (int x = 1; x < row; x++) {
				byte tmp = pngBuffer[p + x];
				pngBuffer[p + x] = pngBuffer[q + x];
				pngBuffer[q + x] = tmp;
			}

			p += row;
			q -= row;
		}
	}

	public static final void compactRows() {
		int oldW = imageWidth;
		int oldH = imageHeight;
		// Transposes the pixels: source row r becomes output column r, and source column c becomes
		// output row c.
		int newW = oldH;
		int newH = oldW;
		scanlineBytes = newW * newH + newH;
		byte[] tmp = new byte[scanlineBytes];
		int src = pixelStart;
		int y = imageHeight;
		while (y-- > 0) {
			src++; // skip source row filter byte
			// y counts down from oldH-1, so source row 0 gets pos 1, the first pixel of output row
			// 0. The filter bytes in tmp stay 0 from array creation.
			int pos = newW - y; // column in tmp for this source row
			int end = newH;
			while (end-- > 0) {
				tmp[pos] = pngBuffer[src];
				pos += newW + 1; // same column in the next output row
				src++; // next source byte in current row
			}
		}

		System.arraycopy(tmp, 0, pngBuffer, pixelStart, scanlineBytes);
		// Rewrite IDAT zlib block header and size
		pngPos = pixelStart - 4 - idatHeader.length - 4;
		writeInt(scanlineBytes + 11);
		writeBytes(idatHeader);
		// zlib store block header for new length
		writeShort(scanlineBytes);
		writeShort(~scanlineBytes);
		// Rewrite IHDR dimensions and CRC anew
		pngPos = 16;
		writeInt(newW);
		writeInt(newH);
		writeBytes(ihdrData);
		writeInt(crc32(pngBuffer, 12, 17));
		// New geometry takes effect
		imageWidth = newW;
		imageHeight = newH;
		pngLength = 93 + paletteSize + scanlineBytes - (hasTransparency ? 0 : trnsChunk.length);
		System.gc();

	}


	static final void setPixel(int x, int y, byte color) {
		// Out-of-range points are ignored, so lines may run partly outside the image.
		boolean inBounds = x >= 0 && x < imageWidth && y >= 0 && y < imageHeight;
		if (!inBounds)
			return;
		pngBuffer[pixelStart + imageWidth * y + y + x + 1] = color;
	}

	static final void fillAll(int color) {
		fillRect(0, 0, imageWidth, imageHeight, color);
	}

	static final void fillRect(int x, int y, int width, int height, int color) {
		byte c = (byte) color;
		for (int row = height; row-- > 0; y++) {
			// Writes each row's filter byte as it fills, without clipping the rectangle.
			int p = pixelStart + imageWidth * y + y;
			pngBuffer[p] = 0; // the row filter byte
			p += x + 1;
			int w = width;
			while (w-- > 0)
				pngBuffer[p++] = c;
		}

	}

	static final void drawLine(int x1, int y1, int x2, int y2, int color) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		byte c = (byte) color;
		// Axis-aligned or single-pixel lines
		if (dx == 0) {
			if (dy == 0) {
				setPixel(x1, y1, c);
				return;
			}
			// vertical
			if (y1 > y2) {
				// swap
				int tmp = y1;
				y1 = y2;
				y2 = tmp;
			}

			// Vertical and horizontal runs stop before the far end point, while the stepped
			// branches below include both ends.
			for (; y1 < y2; y1++)
				setPixel(x1, y1, c);

			return;
		}
		if (dy == 0) {
			// horizontal
			if (x1 > x2) {
				int tmp = x1;
				x1 = x2;
				x2 = tmp;
			}

			for (; x1 < x2; x1++)
				setPixel(x1, y1, c);

			return;
		}
		// Diagonal-ish: step along the major axis using fixed-point (8-bit frac)
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) {
				int tx = x1;
				x1 = x2;
				x2 = tx;
				int ty = y1;
				y1 = y2;
				y2 = ty;
				dx = -dx;
			}

			// dx now > 0
			int slope = (y2 - y1 << 8) / dx;
			int yFixed = y1 << 8;
			for (int x = x1; x <= x2; x++) {
				setPixel(x, yFixed >> 8, c);
				yFixed += slope;
			}

		} else {
			if (dy < 0) {
				int tx = x1;
				x1 = x2;
				x2 = tx;
				int ty = y1;
				y1 = y2;
				y2 = ty;
				dy = -dy;
			}

			// dy now > 0
			int slope = (x2 - x1 << 8) / dy;
			int xFixed = x1 << 8;
			for (int y = y1; y <= y2; y++) {
				setPixel(xFixed >> 8, y, c);
				xFixed += slope;
			}

		}
	}

	// ===== Conversion, checksums =====
	public static final Image toImage() {
		if (imageDirty) {
			// Recomputes the PLTE CRC after any palette change.
			pngPos = 41 + paletteSize;
			writeInt(crc32(pngBuffer, 37, paletteSize + 4));
		}
		if (!idatWritten) {
			pngPos = pixelStart + scanlineBytes;
			writeInt(adler32(pngBuffer, pixelStart, scanlineBytes));
			// The CRC runs from the IDAT type (pixelStart-11) through the pixels and the Adler
			// checksum: 11 + scanlineBytes + 4 bytes.
			writeInt(crc32(pngBuffer, pixelStart - 11, 15 + scanlineBytes));
			writeBytes(iendChunk);
		}
		Image image;
		try {
			image = Image.createImage(pngBuffer, 0, pngLength);
		} catch (IllegalArgumentException e) {
			// If decoding fails, a blank image of the same size is returned instead of an
			// exception.
			image = Image.createImage(imageWidth, imageHeight);
		}
		return image;
	}

	private static final int crcBitwise(int byteVal) {
		byteVal &= 0xff;
		int count = 8;
		int crc = byteVal;
		// One byte run through eight reflected shifts with the standard CRC-32 polynomial.
		while (--count >= 0)
			if ((crc & 1) != 0)
				crc = crc >>> 1 ^ 0xedb88320;
			else
				crc >>>= 1;
		return crc;
	}

	public static final int crc32(byte[] data, int start, int length) {
		int crc = -1;
		// lazy table build
		if (crcTable == null) {
			crcTable = new int[256];
			int i = 256;
			while (--i >= 0)
				crcTable[i] = crcBitwise(i);

		}
		int end = length + start;
		for (int i = start; i < end; i++)
			crc = crc >>> 8 ^ crcTable[data[i] & 0xff ^ crc & 0xff];

		// The final inversion completes the standard CRC-32 that PNG chunks use.
		return ~crc;
	}
}
