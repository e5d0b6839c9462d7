/*
 * Starts the game without the menus so its resources load, then checks the data the race reads:
 * the sine and arc-cosine tables, the angle and square-root helpers, the geometry of each of the
 * 19 tracks with its mini-map, the palette image builder in MainCanvas, and tile drawing from a
 * sheet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data the race rests on: the tables in /s, the tracks in /maps, angles, the PNG builder and
 * tiles.
 */
public class TrackTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
	}

	@Test
	public void tablesHoldSinesAndArcCosines()
	{
		// The table holds sines with 256 steps a turn, scaled by 1024: index 64 is a quarter turn
		// and 192 three quarters.
		assertTrue(RaceGame.cosTable.length >= 320);
		assertEquals(0, RaceGame.cosTable[0]);
		assertEquals(1024, RaceGame.cosTable[64]);
		assertEquals(-1024, RaceGame.cosTable[192]);
		// Car reads the cosine at 64 + a for a up to 255
		assertEquals(1024, RaceGame.cosTable[64 + 255]);
		// round(1024 * sin 45°) = round(724.08) = 724.
		assertEquals(724, RaceGame.cosTable[64 + 32]);
		assertTrue(RaceGame.angleTable.length > 260);
		// At cosine 0 the angle would be 256, which a byte cannot hold, so it stops at 255;
		// 181/256 is about cos 45°, giving 128.
		assertEquals(255, RaceGame.angleTable[0]);
		assertEquals(128, RaceGame.angleTable[181]);
		assertEquals(0, RaceGame.angleTable[256]);
		assertEquals(0, RaceGame.angleTable[260]);
	}

	@Test
	public void anglesRoundTheCircle()
	{
		// Angles run 256 to the turn, from the x axis: 45° is 32, and -45° wraps to 224.
		assertEquals(0, RaceGame.angleOf(1600, 0));
		assertEquals(32, RaceGame.angleOf(1600, 1600));
		assertEquals(96, RaceGame.angleOf(-1600, 1600));
		assertEquals(128, RaceGame.angleOf(-1600, 0));
		assertEquals(224, RaceGame.angleOf(1600, -1600));
		assertEquals(0, RaceGame.angleOf(0, 0));
		// angleDelta gives the signed shortest turn from the first angle to the second, across 0:
		// 10 - 250 = -240, plus 256 is 16; half a turn comes out as -128.
		assertEquals(16, RaceGame.angleDelta(250, 10));
		assertEquals(-16, RaceGame.angleDelta(10, 250));
		assertEquals(-128, RaceGame.angleDelta(128, 0));
		// The root carries four fraction bits: sqrt(10000) = 100, times 16 is 1600; sqrt(39) * 16
		// = 99.9, cut to 99.
		assertEquals(99, RaceGame.integerSqrt(39));
		assertEquals(1600, RaceGame.integerSqrt(10000));
		assertEquals(0, RaceGame.integerSqrt(0));
	}

	@Test
	public void everyTrackClosesWithStraightsAtTheLineAndThePits()
	{
		int left = 0, right = 0;
		for (int t = 0; t < 19; t++) {
			RaceView.loadTrack(t);
			int n = RaceView.segmentCount;
			assertTrue(n > 20 && n <= 256);
			int turn = 0;
			for (int k = 0; k < n; k++) {
				// Segment k + 1 at k = n - 1 is the loop's first segment again, so the turns add
				// up to one full turn either way, ±256.
				int d = RaceGame.angleDelta(RaceView.segmentAngle(k), RaceView.segmentAngle(k + 1));
				turn += d;
				// Segments 4..7 round the line and n-14..n-3 along the pits turn by at most 2.
				if (k >= 4 && k <= 7 || k >= n - 14 && k < n - 2)
					assertTrue("track " + t + " segment " + k, Math.abs(d) <= 2);
				int bend = RaceView.curvatureAhead(k);
				// Bends sharper than 60 either way are counted over all tracks; the season needs
				// both directions.
				left += bend < -60 ? 1 : 0;
				right += bend > 60 ? 1 : 0;
			}
			assertEquals("track " + t, 256, Math.abs(turn));
			RaceView.buildMiniMap();
			assertTrue(RaceView.miniMapWidth <= 99);
		}
		assertEquals(19, RaceView.seasonLength);
		assertTrue(left > 0 && right > 0);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so only the colour is compared.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void pngBuilderDrawsFlipsAndTurns()
	{
		MainCanvas.beginImage(4, 3, 2, false);
		MainCanvas.setPaletteEntry(0, 0x0000ff);
		MainCanvas.setPaletteEntry(1, 0x00ff00);
		MainCanvas.fillAll(0);
		MainCanvas.setPixel(0, 0, (byte) 1);
		// a rectangle leaves the pixel left of it alone
		MainCanvas.fillRect(1, 0, 1, 1, 1);
		MainCanvas.drawLine(0, 2, 3, 2, 1);
		Image image = MainCanvas.toImage();
		assertEquals(4, image.getWidth());
		// Palette entry 0x0000ff reads back as 0xff0000, so setPaletteEntry takes its colour with
		// red and blue in the other order from getRGB.
		assertEquals(0xff0000, pixel(image, 1, 1));
		assertEquals(0x00ff00, pixel(image, 0, 0));
		assertEquals(0x00ff00, pixel(image, 2, 2));
		// The line from x 0 to 3 colours (2, 2) but leaves its end point (3, 2) in colour 0.
		assertEquals(0xff0000, pixel(image, 3, 2));
		MainCanvas.flipHorizontal();
		// The pixel set at (0, 0) moves to (3, 0), then the vertical flip takes it to (3, 2).
		assertEquals(0x00ff00, pixel(MainCanvas.toImage(), 3, 0));
		MainCanvas.flipVertical();
		assertEquals(0x00ff00, pixel(MainCanvas.toImage(), 3, 2));
		// compactRows turns 4x3 into 3x4
		MainCanvas.compactRows();
		image = MainCanvas.toImage();
		assertEquals(3, image.getWidth());
		assertEquals(4, image.getHeight());
		// palette index 0 is transparent when asked for
		MainCanvas.beginImage(2, 2, 2, true);
		MainCanvas.fillAll(0);
		int[] argb = new int[1];
		MainCanvas.toImage().getRGB(argb, 0, 1, 0, 0, 1, 1);
		assertEquals(0, argb[0] >>> 24);
	}

	@Test
	public void aTileIsDrawnInItsCell()
	{
		// pilots.png: 40x40 faces with a 4-pixel border on their top and left
		Image image = Image.createImage(40, 40);
		ImageFrames.createFromFile("/pilots.png").drawTile(image.getGraphics(), 6, 5, 4, 0, 0);
		// Row 2 lies in the sheet's border and row 38 inside a face, so the tile is drawn from its
		// cell's top-left corner.
		assertEquals(0x404850, pixel(image, 20, 2));
		assertEquals(0xc0a080, pixel(image, 20, 38));
	}
}
