import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources, in the formats the game's readers expect:
 * the tables /s, the tracks /maps, the strings /text and the menu tree /menus, and blank
 * placeholders for the art (PNG files and packed images) and the sounds.
 * Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources
{
	static final String OUT = "src/main/resources/";

	static final String[] TEAMS = { "FER", "BAR", "REN", "BMW", "MCL", "SAU", "RED", "TOY", "JOR", "MIN" };
	static final int[] TEAM_COLORS = { 0xd01010, 0xf0f0f0, 0x2060d0, 0x80a0e0, 0xa0a0a8, 0x2040a0, 0x182860, 0xe07070, 0xf0d000, 0x303030 };
	// In the order TextLayout.drawCountryName knows them; the season runs through them in order.
	static final String[] TRACKS = { "AUSTRALIA", "SANMARINO", "SPAIN", "MONACO", "EUROPE", "CANADA", "USA", "FRANCE",
		"ENGLAND", "GERMANY", "HUNGARY", "TURKEY", "ITALY", "BELGIUM", "BAHRAIN", "BRASIL", "JAPAN", "CHINA", "MALAYSIA" };

	public static void main(String[] args) throws IOException
	{
		new File(OUT).mkdirs();
		writeTables();
		writeMaps();
		writeMenus();
		writeImages();
		writeSounds();
	}

	// ===== Little-endian writer =====

	static final class Out extends ByteArrayOutputStream
	{
		int items;

		Out u8(int v) { write(v & 0xff); return this; }
		Out u16(int v) { u8(v); return u8(v >> 8); }
		Out u32(int v) { u16(v); return u16(v >> 16); }
		Out bytes(byte[] b) { write(b, 0, b.length); return this; }
	}

	static void save(String name, byte[] data) throws IOException
	{
		FileOutputStream f = new FileOutputStream(OUT + name);
		f.write(data);
		f.close();
	}

	/**
	 * A buffer file: int32 length, then a table of u16 entry offsets (in 2-byte units) and the
	 * entries, each starting at an even offset.
	 */
	static byte[] pack(List<byte[]> entries)
	{
		Out body = new Out();
		int pos = entries.size() * 2;
		for (byte[] e : entries) {
			body.u16(pos / 2);
			pos += e.length + (e.length & 1);
		}
		for (byte[] e : entries) {
			body.bytes(e);
			if ((e.length & 1) != 0)
				body.u8(0);
		}
		return new Out().u32(body.size()).bytes(body.toByteArray()).toByteArray();
	}

	// ===== /s: sine and arc-cosine tables =====

	static void writeTables() throws IOException
	{
		Out o = new Out().u32(0);
		o.u16(320);
		for (int k = 0; k < 320; k++)
			o.u16((int) Math.round(1024 * Math.sin(2 * Math.PI * k / 256)));
		// 4 * acos(i / 256) in 256-per-turn units; past 256 the cosine is over 1 and the angle 0.
		o.u16(300);
		for (int i = 0; i < 300; i++)
			o.u8(i > 256 ? 0 : Math.min(255, (int) Math.round(4 * Math.acos(i / 256.0) * 128 / Math.PI)));
		save("s", o.toByteArray());
	}

	// ===== /maps: the season length and one closed track per country =====

	static void writeMaps() throws IOException
	{
		List<byte[]> entries = new ArrayList<byte[]>();
		entries.add(new byte[0]);
		for (int t = 0; t < TRACKS.length; t++)
			entries.add(track(50 + t * 41 % 71, t));
		byte[] data = pack(entries);
		// The u16 at byte 0 is the number of season races, not an entry of its own.
		data[4] = (byte) TRACKS.length;
		data[5] = 0;
		save("maps", data);
	}

	/**
	 * A loop of n segments: a straight through the start line (segment 6), corners both ways, and a
	 * straight over the refuel zone (segments n-13 .. n-3). The turns add up to one full turn, and
	 * the step lengths are solved so the loop closes; layouts needing very short steps are redrawn.
	 */
	static byte[] track(int n, int seed)
	{
		Random rnd = new Random(seed);
		int[] turn = new int[n];
		double[] dx = new double[n], dy = new double[n], len = new double[n];
		double shortest;
		do {
			java.util.Arrays.fill(turn, 0);
			int middle = n - 24;
			int negatives = n > 70 ? 1 + rnd.nextInt(2) : rnd.nextInt(2);
			int corners = 3 + rnd.nextInt(3) + negatives;
			int[] angle = new int[corners];
			int positive = 256;
			for (int c = 0; c < negatives; c++)
				positive -= angle[c] = -(36 + rnd.nextInt(40));
			for (int c = negatives; c < corners; c++)
				angle[c] = c == corners - 1 ? positive : positive / (corners - negatives) + rnd.nextInt(9) - 4;
			for (int c = negatives; c < corners - 1; c++)
				angle[corners - 1] -= angle[c];
			for (int c = 0; c < corners; c++) {
				int s = rnd.nextInt(corners), tmp = angle[c];
				angle[c] = angle[s];
				angle[s] = tmp;
			}
			// Corners turn 18..29 a segment on average and at most 32 at a joint.
			int rate = 18 + rnd.nextInt(12), cornerSegments = 0;
			int[] lens = new int[corners];
			for (int c = 0; c < corners; c++)
				cornerSegments += lens[c] = Math.max((Math.abs(angle[c]) + 31) / 32, (Math.abs(angle[c]) + rate / 2) / rate);
			int seg = 10, straights = middle - cornerSegments;
			for (int c = 0; c < corners && straights >= 0; c++) {
				int gap = c == corners - 1 ? straights : rnd.nextInt(straights / (corners - c) * 2 + 1);
				gap = Math.min(gap, straights);
				straights -= gap;
				seg += gap;
				int l = lens[c];
				for (int k = 0; k < l; k++)
					turn[seg + k] = angle[c] * (k + 1) / l - angle[c] * k / l;
				seg += l;
			}
			// Directions d_k; lengths 1 - d_k.v with M v = sum d_k (M = sum d_k d_k^T) close the loop.
			double heading = 0, ex = 0, ey = 0, mxx = 0, mxy = 0, myy = 0;
			for (int k = 0; k < n; k++) {
				heading += turn[k] * Math.PI / 128;
				ex += dx[k] = Math.cos(heading);
				ey += dy[k] = Math.sin(heading);
				mxx += dx[k] * dx[k];
				mxy += dx[k] * dy[k];
				myy += dy[k] * dy[k];
			}
			double det = mxx * myy - mxy * mxy, vx = (myy * ex - mxy * ey) / det, vy = (mxx * ey - mxy * ex) / det;
			shortest = straights < 0 ? 0 : 1;
			for (int k = 0; k < n; k++)
				shortest = Math.min(shortest, len[k] = 1 - dx[k] * vx - dy[k] * vy);
		} while (shortest < 0.4);
		double[] x = new double[n + 1], y = new double[n + 1];
		double minX = 0, minY = 0, maxX = 0, maxY = 0;
		for (int k = 0; k < n; k++) {
			x[k + 1] = x[k] + len[k] * dx[k];
			y[k + 1] = y[k] + len[k] * dy[k];
			minX = Math.min(minX, x[k + 1]);
			minY = Math.min(minY, y[k + 1]);
			maxX = Math.max(maxX, x[k + 1]);
			maxY = Math.max(maxY, y[k + 1]);
		}
		// The mini-map scales the extent 2048 to 41 pixels (41 * 256 / 2048 = 5) and shows up to 95
		// pixels of width, so the track fits 4800 by 2048.
		double step = Math.min(4800 / (maxX - minX), 2048 / (maxY - minY));
		Out o = new Out().u32(n);
		o.u16((int) ((maxX - minX) * step));
		o.u16(2048);
		o.u16(0);
		for (int k = 0; k < n; k++)
			o.u16((int) ((x[k] - minX) * step)).u16((int) ((y[k] - minY) * step)).u8(turn[k]);
		return o.toByteArray();
	}

	// ===== /text and /menus =====

	static List<String> strings = new ArrayList<String>();
	static Out lists = new Out();
	static int listsBase;

	static int str(String s)
	{
		if (!strings.contains(s))
			strings.add(s);
		return strings.indexOf(s);
	}

	/** A string list: u16 count and u16 string indices; returns its offset in 2-byte units. */
	static int list(String... items)
	{
		int at = (listsBase + lists.size()) / 2;
		lists.u16(items.length);
		for (String s : items)
			lists.u16(str(s));
		return at;
	}

	// Positions are stored in thousandths of the 176x208 screen; these give back the exact pixel.
	static int sx(int px) { int v = px * 1000 / 176; while (176 * v / 1000 < px) v++; return v; }
	static int sy(int px) { int v = px * 1000 / 208; while (208 * v / 1000 < px) v++; return v; }

	/** State 1: a button; flags 1 makes it a soft-key button (align 8 on the right one). */
	static void button(Out o, String label, int rowY, int align, int target, int flags)
	{
		o.items++;
		o.u16(-1).u16(str(label)).u16(sx(88)).u16(sy(rowY)).u16(align).u16(target).u16(flags);
	}

	static void softKeys(Out o, String left, int leftTarget, String right, int rightTarget)
	{
		button(o, left, 184, 0, leftTarget, 1);
		button(o, right, 184, 8, rightTarget, 1);
	}

	/**
	 * State 2: an option whose selection lives in MenuItem.values[slot]. Focused, its arrows and
	 * (flags 1) its outline are drawn at highlightX, baseY: with 23, rowY - 2 the outline frames
	 * the bar as it does unfocused.
	 */
	static void option(Out o, int rowY, int target, int iconX, int baseY, int labels, int initial, int slot,
			int highlightX, int rightX, int flags)
	{
		o.items++;
		o.u16(-2).u16(str("")).u16(sx(88)).u16(sy(rowY)).u16(0).u16(target).u16(sx(iconX)).u16(sy(baseY));
		o.u16(labels).u16(initial).u16(0).u16(slot).u16(sx(highlightX)).u16(sx(rightX)).u16(1).u16(flags);
	}

	/** State 3: a button that may ask first (flags: see RaceGame.needsConfirmation). */
	static void dialog(Out o, String label, int rowY, int target, String message, int confirm, int flags)
	{
		o.items++;
		o.u16(-3).u16(str(label)).u16(sx(88)).u16(sy(rowY)).u16(0).u16(target);
		o.u16(sx(11)).u16(sy(29)).u16(sx(154)).u16(sy(149));
		o.u16(str(message)).u16(list("YES", "NO")).u16(confirm).u16(0).u16(flags);
	}

	static void writeMenus() throws IOException
	{
		byte[] groups = menuGroups();
		// The lists follow the header and the groups; the second pass knows where they start.
		listsBase = groups.length;
		strings.clear();
		lists.reset();
		groups = menuGroups();
		Out menus = new Out().bytes(groups);
		menus.bytes(lists.toByteArray());
		save("menus", new Out().u32(menus.size()).bytes(menus.toByteArray()).toByteArray());

		Out text = new Out().u32(0).u32(strings.size());
		for (String s : strings)
			text.u8(s.length()).bytes(s.getBytes("US-ASCII"));
		save("text", text.toByteArray());
	}

	/** Header (three string lists, group count) and one group of items per screen 0..15. */
	static byte[] menuGroups()
	{
		lists.reset();
		Out h = new Out();
		h.u16(list("CHAMPIONSHIP: RACE EVERY TRACK", "OF THE SEASON FOR POINTS.", "SINGLE RACE: PICK A TEAM,",
				"A TRACK, LAPS AND WEATHER.", "REFUEL IN THE PIT ZONE", "WITH THE REFUEL KEY.", "KEYS CAN BE REDEFINED",
				"IN OPTIONS."));
		String[] labels = new String[27];
		java.util.Arrays.fill(labels, "");
		labels[18] = "SEASON RESULTS";
		labels[19] = "ST";
		labels[20] = "ND";
		labels[21] = "RD";
		labels[22] = "TH";
		labels[23] = "TEAM";
		labels[25] = "FINISH";
		labels[26] = "OUT OF FUEL";
		h.u16(list(labels));
		int tracks = list(TRACKS);
		h.u16(tracks);
		h.u16(16);

		int teams = list(TEAMS), laps = list("2", "3", "5", "7"), weather = list("RANDOM", "RAINY", "SUNNY");
		int onOff = list("ON", "OFF");
		List<Out> g = new ArrayList<Out>();
		for (int i = 0; i < 16; i++)
			g.add(new Out());

		// 0 main menu
		button(g.get(0), "START GAME", 52, 0, 1, 0);
		button(g.get(0), "OPTIONS", 78, 0, 3, 0);
		button(g.get(0), "HELP", 104, 0, 64, 0);
		button(g.get(0), "ABOUT", 130, 0, 65, 0);
		button(g.get(0), "QUIT", 156, 0, 92, 0);
		// 1 race menu
		button(g.get(1), "SINGLE RACE", 52, 0, 15, 0);
		dialog(g.get(1), "NEW CHAMPIONSHIP", 78, 4, "PREVIOUS GAME|WILL BE|OVERWRITTEN!", 9, 2);
		dialog(g.get(1), "LOAD CHAMPIONSHIP", 104, 6, "ARE YOU SURE?", 9, 4);
		button(g.get(1), "BACK", 166, 0, 0, 0);
		// 3 options
		option(g.get(3), 41, -1, 130, 39, list("OFF", "MUSIC"), 1, 0, 23, 151, 1);
		option(g.get(3), 57, -1, 130, 55, onOff, 0, 1, 23, 151, 1);
		option(g.get(3), 73, -1, 130, 71, list("BEHIND", "INSIDE"), 0, 53, 23, 151, 1);
		option(g.get(3), 89, -1, 130, 87, onOff, 0, 3, 23, 151, 1);
		button(g.get(3), "DEFINE KEYS", 125, 0, 52, 0);
		dialog(g.get(3), "DEFAULT CONTROLS", 150, -1, "ARE YOU SURE?", 1, 0);
		softKeys(g.get(3), "OK", 50, "BACK", 54);
		// 4 team for a new season, 14 its driver
		option(g.get(4), 87, 14, 88, 87, teams, 0, 40, 10, 166, 0);
		softKeys(g.get(4), "OK", 14, "BACK", 1);
		option(g.get(14), 100, 6, 88, 100, list("1", "2"), 0, 54, 50, 126, 0);
		softKeys(g.get(14), "OK", 6, "BACK", 4);
		// 6 season menu
		button(g.get(6), "NEXT RACE", 72, 0, 11, 0);
		button(g.get(6), "DRIVER RANKING", 98, 0, 12, 0);
		button(g.get(6), "TEAM RANKING", 124, 0, 7, 0);
		button(g.get(6), "MAIN MENU", 150, 0, 0, 0);
		// 7 team ranking, 12 and 13 the two pages of drivers
		button(g.get(7), "BACK", 184, 0, 6, 1);
		softKeys(g.get(12), "PAGE 2", 13, "BACK", 6);
		softKeys(g.get(13), "PAGE 1", 12, "BACK", 6);
		// 8 track, laps and weather of a single race
		option(g.get(8), 102, 9, 140, 100, tracks, 0, 6, 23, 151, 1);
		option(g.get(8), 119, 9, 140, 117, laps, 0, 4, 23, 151, 1);
		option(g.get(8), 136, 9, 140, 134, weather, 0, 7, 23, 151, 1);
		softKeys(g.get(8), "START", 9, "BACK", 15);
		// 9 race type
		button(g.get(9), "PRE-RACE", 62, 0, 71, 0);
		button(g.get(9), "RACE", 88, 0, 72, 0);
		button(g.get(9), "BACK", 167, 0, 8, 0);
		// 10 pause
		button(g.get(10), "CONTINUE", 52, 0, 76, 0);
		button(g.get(10), "OPTIONS", 78, 0, 3, 0);
		dialog(g.get(10), "LEAVE", 104, -1, "ARE YOU SURE?", 13, 0);
		dialog(g.get(10), "MAIN MENU", 130, -1, "EXIT TO|MAIN MENU|ARE YOU SURE?", 6, 0);
		dialog(g.get(10), "EXIT", 156, -1, "EXIT?|ARE YOU SURE?", 8, 0);
		// 11 next season race
		option(g.get(11), 70, -1, 140, 68, weather, 0, 7, 23, 151, 1);
		option(g.get(11), 85, -1, 140, 83, laps, 0, 4, 23, 151, 1);
		button(g.get(11), "TRAINING", 104, 0, 74, 0);
		button(g.get(11), "PRE-RACE", 130, 0, 71, 0);
		button(g.get(11), "FORMAL RACE", 156, 0, 73, 0);
		button(g.get(11), "BACK", 182, 0, 6, 0);
		// 15 team for a single race
		option(g.get(15), 87, 8, 88, 87, teams, 0, 5, 10, 166, 0);
		softKeys(g.get(15), "OK", 8, "BACK", 1);

		for (Out o : g)
			h.u16(o.items).bytes(o.toByteArray());
		return h.toByteArray();
	}

	// ===== Art: blank placeholders in one or two flat colours =====

	/** A packed image: u16 width, height, colours, flags (bit 1: opaque), palette, pixels. */
	static final class Img
	{
		int w, h;
		int[] pal;
		byte[] px;
		boolean opaque;

		Img(int w, int h, boolean opaque, int... pal)
		{
			this.w = w;
			this.h = h;
			this.opaque = opaque;
			this.pal = pal;
			px = new byte[w * h];
		}

		Img fill(int x, int y, int fw, int fh, int c)
		{
			for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++)
				for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++)
					px[j * w + i] = (byte) c;
			return this;
		}

		/** An arrow pointing left (dir -1) or right (dir 1), filling the image's height. */
		Img arrow(int dir, int c)
		{
			for (int j = 0; j < h; j++) {
				int len = (h / 2 - Math.abs(j - h / 2)) * w * 2 / h;
				fill(dir < 0 ? w - len : 0, j, len, 1, c);
			}
			return this;
		}

		byte[] entry()
		{
			Out o = new Out().u16(w).u16(h).u16(pal.length).u16(opaque ? 2 : 0);
			for (int c : pal)
				o.u8(c >> 16).u8(c >> 8).u8(c);
			return o.bytes(px).toByteArray();
		}
	}

	/** Frames side by side (cols) or stacked (rows) into one sheet. */
	static Img sheet(boolean stacked, Img... f)
	{
		Img s = new Img(stacked ? f[0].w : f[0].w * f.length, stacked ? f[0].h * f.length : f[0].h, f[0].opaque, f[0].pal);
		for (int k = 0; k < f.length; k++)
			for (int j = 0; j < f[k].h; j++)
				System.arraycopy(f[k].px, j * f[k].w, s.px, (stacked ? k * f[k].h + j : j) * s.w + (stacked ? 0 : k * f[k].w), f[k].w);
		return s;
	}

	static Img flat(int w, int h, int color) { return new Img(w, h, true, color).fill(0, 0, w, h, 0); }

	/** Two frames of the same size: one in each colour (a gauge full and empty, a light on and off). */
	static Img twoStates(int w, int h, boolean stacked, int first, int second)
	{
		return sheet(stacked, new Img(w, h, true, first, second), new Img(w, h, true, first, second).fill(0, 0, w, h, 1));
	}

	/** Raw R,G,B bytes, read through ImageFrames.selectBuffer in place of an image's own palette. */
	static byte[] palette(int... colors)
	{
		Out o = new Out();
		for (int c : colors)
			o.u8(c >> 16).u8(c >> 8).u8(c);
		return o.toByteArray();
	}

	static void writeImages() throws IOException
	{
		png("first.png", 176, 208, 0xffffff, 0x2050a0);
		png("second.png", 176, 208, 0xffffff, 0x208040);
		png("logo.png", 176, 208, 0x000000, 0xc02020);
		png("title.png", 176, 204, 0x101830, 0xd02020);
		png("back1.png", 176, 208, 0x183050, 0x183050);
		png("back2.png", 176, 208, 0x202830, 0x202830);
		png("pilots.png", 200, 160, 0x404850, 0xc0a080);
		png("menu1.png", 16, 12, 0, 0);
		png("menu2.png", 16, 12, 0, 0);
		png("hud1.png", 16, 12, 0, 0);
		png("hud2.png", 16, 14, 0, 0);
		png("lap-back.png", 52, 28, 0x000000, 0x000000);
		png("pos-back.png", 52, 28, 0x000000, 0x000000);

		List<byte[]> menu = new ArrayList<byte[]>();
		menu.add(flat(8, 6, 0x304870).entry());
		menu.add(twoStates(12, 12, false, 0x808080, 0xffb000).entry());
		menu.add(sheet(false, new Img(6, 12, false, 0, 0xffffff).arrow(-1, 1), new Img(6, 12, false, 0, 0xffffff).arrow(1, 1)).entry());
		menu.add(sheet(false, new Img(10, 10, false, 0, 0x505050, 0xffd000).fill(1, 1, 8, 8, 1),
				new Img(10, 10, false, 0, 0x505050, 0xffd000).fill(1, 1, 8, 8, 2)).entry());
		menu.add(twoStates(150, 8, true, 0x20c040, 0x404040).entry());
		menu.add(new Img(5, 5, true, 0xffffff, 0).fill(0, 0, 5, 1, 1).fill(0, 4, 5, 1, 1).entry());
		save("menu", pack(menu));

		List<byte[]> hud = new ArrayList<byte[]>();
		hud.add(flat(2, 2, 0).entry());
		hud.add(flat(2, 2, 0).entry());
		hud.add(twoStates(40, 8, false, 0xff6000, 0x404040).entry());
		Img[] lights = new Img[5];
		for (int k = 0; k < 5; k++)
			lights[k] = new Img(8, 6, true, 0x20c020, 0xc0c000, 0xe06000, 0xe00000).fill(0, 0, 8, 6, k * 3 / 4);
		hud.add(sheet(false, lights).entry());
		hud.add(flat(2, 2, 0).entry());
		Img side = new Img(48, 56, false, 0, 0x808080, 0x202020);
		for (int j = 0; j < 56; j++)
			side.fill(0, j, 48 * (j + 1) / 56, 1, j < 50 ? 1 : 2);
		hud.add(side.entry());
		hud.add(new Img(80, 36, false, 0, 0x808080, 0x202020).fill(0, 0, 80, 36, 1).fill(20, 6, 40, 6, 2).entry());
		hud.add(twoStates(15, 15, false, 0x303030, 0xff0000).entry());
		hud.add(flat(2, 1, 0).entry());
		Img[] hints = new Img[5];
		for (int k = 0; k < 4; k++)
			hints[k] = new Img(32, 24, false, 0, 0xffd000, 0xff6000, 0, 0xffffff).arrow(k < 2 ? -1 : 1, 1 + (k & 1));
		hints[4] = new Img(32, 24, false, 0, 0xffd000, 0xff6000, 0, 0xffffff);
		for (int k = 0; k < 32; k++)
			hints[4].fill(k % 8 * 4, k / 8 * 6, 4, 6, 3 + (k + k / 8) % 2);
		hud.add(sheet(false, hints).entry());
		hud.add(flat(2, 2, 0).entry());
		hud.add(twoStates(40, 8, true, 0x20c040, 0x404040).entry());
		hud.add(flat(8, 8, 0xffd000).entry());
		for (int t = 0; t < 10; t++)
			hud.add(palette(0, TEAM_COLORS[t], 0x202020));
		save("hud", pack(hud));

		List<byte[]> fx = new ArrayList<byte[]>();
		fx.add(twoStates(4, 4, false, 0xffff60, 0xff8000).entry());
		save("fx", pack(fx));

		List<byte[]> ref = new ArrayList<byte[]>();
		int[] shadow = { 60, 48, 38, 30, 24, 18, 14, 10, 8 };
		for (int w : shadow)
			ref.add(flat(w, Math.max(1, w / 7), 0x202020).entry());
		save("ref", pack(ref));

		List<byte[]> sky = new ArrayList<byte[]>();
		sky.add(palette(0x606870, 0x9098a0));
		sky.add(new Img(16, 112, true, 0x5080e0, 0xa0c0f0).fill(0, 80, 16, 32, 1).entry());
		for (int style = 0; style < 3; style++) {
			Img line = new Img(176, 16, false, 0, new int[] { 0x306030, 0x707880, 0x204020 }[style]);
			for (int i = 0; i < 176; i++) {
				int top = style == 0 ? 8 + (int) (6 * Math.sin(i / 14.0)) : style == 1 ? (i / 12 * 7) % 12 : 4 + (i / 4 % 3) * 3;
				line.fill(i, top, 1, 16 - top, 1);
			}
			sky.add(line.entry());
		}
		save("sky", pack(sky));

		// Groups 1..7 of roadside scenery, three frames each from near to far.
		int[][] scenery = { { 28, 56, 0x207020 }, { 32, 24, 0x306020 }, { 40, 40, 0x8080a0 }, { 24, 24, 0xffd000 },
			{ 24, 48, 0xc02020 }, { 24, 24, 0xffd000 }, { 8, 20, 0xf0f0f0 } };
		List<byte[]> env = new ArrayList<byte[]>();
		Out groups = new Out().u16(7);
		for (int k = 0; k < 7; k++)
			groups.u16(3);
		env.add(groups.toByteArray());
		for (int k = 0; k < 7; k++)
			for (int d = 1; d <= 4; d *= 2) {
				Img s = new Img(scenery[k][0] / d, scenery[k][1] / d, false, 0, scenery[k][2], 0);
				s.fill(0, 0, s.w, s.h, 1);
				if (k == 3 || k == 5)
					s.arrow(k == 3 ? -1 : 1, 2);
				env.add(s.entry());
			}
		save("env", pack(env));

		List<byte[]> car = new ArrayList<byte[]>();
		for (int pose = 0; pose < 3; pose++)
			car.add(sheet(false, car(56, 28, pose, 2), car(56, 28, pose, 3)).entry());
		for (int t = 0; t < 10; t++)
			car.add(palette(0, TEAM_COLORS[t], 0x101010, 0x606060));
		save("car", pack(car));

		List<byte[]> carO = new ArrayList<byte[]>();
		for (int t = 0; t < 10; t++)
			carO.add(palette(0, TEAM_COLORS[t], 0x101010, 0x606060));
		int[] far = { 48, 38, 30, 24, 18, 14, 10, 8, 6, 4 };
		for (int w : far)
			carO.add(car(w, Math.max(2, w / 2), 0, 2).entry());
		save("carO", pack(carO));
	}

	/** A car seen from behind: body in colour 1, wheels in colour tyre; a pose leans it over. */
	static Img car(int w, int h, int pose, int tyre)
	{
		Img c = new Img(w, h, false, 0, 0xd01010, 0x101010, 0x606060);
		int lean = pose * w / 16;
		c.fill(w / 4 + lean, 0, w / 2, h * 3 / 4, 1);
		c.fill(0, h / 2, w / 4, h / 2, tyre).fill(w - w / 4, h / 2, w / 4, h / 2, tyre);
		return c.fill(w / 4, h * 3 / 4, w / 2, h / 4, 1);
	}

	/** A PNG in a background colour with a centred block in a second one. */
	static void png(String name, int w, int h, int back, int block) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				boolean inner = name.equals("pilots.png") ? i % 40 > 3 && j % 40 > 3 : Math.abs(i - w / 2) < w / 4 && Math.abs(j - h / 2) < h / 8;
				img.setRGB(i, j, inner ? block : back);
			}
		ImageIO.write(img, "png", new File(OUT + name));
	}

	// ===== Sounds: MIDI files with one empty track, AMR files with the header alone =====

	static void writeSounds() throws IOException
	{
		byte[] midi = new Out().bytes("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96)
				.bytes("MTrk".getBytes()).u8(0).u8(0).u8(0).u8(4).u8(0).u8(0xff).u8(0x2f).u8(0).toByteArray();
		save("ff.mid", midi);
		save("0", midi);
		for (int i = 1; i <= 5; i++)
			save(String.valueOf(i), "#!AMR\n".getBytes());
	}
}
