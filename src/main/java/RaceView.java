/*
 * Runs one race screen with static state shared by every method. startRace must come first: it
 * loads the graphics, reads the track from /maps, fills the scenery codes and the minimap, and
 * places the cars listed by clearCars/addCar/addPlayerCar. After that, updateFrame advances the
 * cars, re-sorts and ranks them, drives the status and pit prompts, and leaves for screen 77 once
 * raceTimer goes negative. renderFrame draws the sky, the road, the scenery, the cars, the minimap
 * and the HUD. drawRoad must run before drawScenery, because drawRoad fills roadSlices and
 * cameraOffset, which findRoadSlice reads. Both per-frame entry points do nothing while
 * RaceGame.pendingScreenAction is nonzero.
 */
import javax.microedition.lcdui.Graphics;

final class RaceView {

	/**
	 * Subtracted from the road's left-edge offset in drawRoad, which shifts the whole road
	 * sideways.
	 */
	protected static int horizonOffset;
	/**
	 * Milliseconds for this frame, copied from MainCanvas.frameDelay in updateFrame; every
	 * countdown and timer here is reduced by it.
	 */
	protected static int frameDelta;
	/**
	 * One quantized curve per segment, a multiple of 15 in -60..60. Its length of 256 also sizes
	 * trackPoints and segmentFlags.
	 */
	protected static byte roadCurve[] = new byte[256];
	protected static int segmentCount;
	protected static int lapCount;
	protected static int carCount;
	protected static int gameMode          = 0;
	protected static int stage;
	protected static int rankBase;
	protected static int outOfFuelCount;
	protected static boolean introMode = false;
	protected static Car playerCar;
	protected static Car opponentCar;
	protected static Car cars[]            = new Car[20];
	protected static ImageFrames effectSprites;
	protected static ImageFrames refSprite;
	protected static ImageFrames fuelBar;
	protected static ImageFrames speedIcon;
	protected static ImageFrames tempBar;
	protected static ImageFrames throttleBar;
	protected static ImageFrames hudSprite;
	protected static ImageFrames countdownBar;
	protected static ImageFrames statusSprite;
	protected static ImageFrames carSprites[] = new ImageFrames[10];

	/**
	 * Stays -1 until addPlayerCar runs; startRace indexes cars and carOrder with it, so a player
	 * car must be added before each race.
	 */
	static int playerIndex = -1;
	/**
	 * startRace passes true to setDriver for this index as well as for the player.
	 */
	static int markedIndex = -1;

	/**
	 * Each sheet is decoded only while its field is still null, so repeated races reuse them;
	 * releaseData closes each resource that was opened.
	 */
	private static final void loadEffects() {
		if (refSprite == null) {
			MainCanvas.loadResource("/ref");
			refSprite = ImageFrames.createFrames(9);
			for (int i = 0; i < 9; i++)
				ImageFrames.setFrame(refSprite, i, i, 0);
			MainCanvas.releaseData();
		}
		if (effectSprites != null)
			return;
		else {
			MainCanvas.loadResource("/fx");
			effectSprites = ImageFrames.createSheet(0, 2, 1, 0);
			MainCanvas.releaseData();
			return;
		}
	}
	
	/**
	 * hudSprite is rebuilt every race because its buffer depends on the player's car code (13 +
	 * code / 2). The remaining HUD sheets are built once, guarded by speedIcon being non-null.
	 * Both paths end with releaseData.
	 */
	private static final void loadHud() {
		MainCanvas.loadResource("/hud");
		if (hudSprite != null)
			hudSprite.release();
		hudSprite = ImageFrames.createFrames(3);
		ImageFrames.selectBuffer(13 + carOrder[playerIndex] / 2);
		ImageFrames.setFrame(hudSprite, 0, 5, 0);
		ImageFrames.setFrame(hudSprite, 2, 5, 8192);
		ImageFrames.setFrame(hudSprite, 1, 6, 0);
		ImageFrames.clearBuffer();
		if (speedIcon != null) {
			MainCanvas.releaseData();
			return;
		}

		ImageFrames.createFromData(0, 0);
		ImageFrames.createFromData(1, 0);
		ImageFrames.createFromData(10, 0);
		throttleBar   = ImageFrames.createSheet(3, 5, 1, 0);
		tempBar       = ImageFrames.createSheet(2, 2, 1, 0);
		countdownBar  = ImageFrames.createSheet(7, 2, 1, 0);
		ImageFrames.createSheet(8, 2, 1, 0);
		statusSprite  = ImageFrames.createSheet(9, 5, 1, 0);
		fuelBar       = ImageFrames.createSheet(11, 1, 2, 0);
		speedIcon     = ImageFrames.createFromData(12, 0);
		MainCanvas.releaseData();
	}
	
	/**
	 * Formats milliseconds as minutes:seconds:millis into textlayout. For example, 83456 gives
	 * millis 456, then 83 s, so seconds 23 and minutes 1, producing "01:23:456". Minutes wrap at
	 * 60. A null s appends to the layout's current text instead of replacing it.
	 */
	static final StringBuffer formatTime(TextLayout textlayout, String s, int time) {
		int millis = time % 1000;
		time /= 1000;
		int seconds = time % 60;
		time /= 60;
		int minutes = time % 60;
		if (s != null) {
			textlayout.setText(s);
		}

		textlayout.appendZeroPadded(minutes, 2).append(':');
		textlayout.appendZeroPadded(seconds, 2).append(':');
		return textlayout.appendZeroPadded(millis, 3);
	}
	
	/**
	 * Sums the angle changes over three consecutive segment pairs, starting three segments ahead,
	 * with wraparound. With segmentCount 100 and segment 98 it starts at 1 and adds the deltas of
	 * 1→2, 2→3 and 3→4. Callers treat a sum beyond ±60 as a turn.
	 */
	protected static final int curvatureAhead(int segment) {
		int k = (segment + 3) % segmentCount;
		int l = 0;
		for (int i1 = 0; i1 < 3; i1++) {
			int j1 = (k + 1) % segmentCount;
			l += RaceGame.angleDelta(segmentAngle(k), segmentAngle(j1));
			k = j1;
		}
		return l;
	}
	
	/**
	 * Returns -1, 0 or 1 from the curvature ahead of playerCar.segment, with a dead zone of ±60.
	 */
	protected static final int turnDirection(int segment) {
		int curve = curvatureAhead(playerCar.segment);
		if (curve < -60)
			return -1;
		return curve > 60 ? 1 : 0;
	}
	
	/**
	 * statusCode 1 and 2 are turn hints, 3 means finished or out of fuel, and 4 is the pit prompt.
	 * statusTimer counts down and clears the code. Nothing but the hint setting changes while the
	 * start countdown is running.
	 */
	private static final void updateRaceState() {
		showHints = MenuItem.values[3] == 0;
		if (startCountdown > 0) {
			startCountdown = Math.max(0, startCountdown - frameDelta);
			return;
		}
		// Once the player is done, finishing waits for the opponent when RaceGame.waitForOpponent
		// is set. It then gives raceTimer 3000 ms before updateFrame leaves the screen.
		if (playerCar.finishPlace >= 0 || playerCar.outOfFuel) {
			statusCode = 3;
			statusTimer = 2500;
			statusText = playerCar.outOfFuel ? MenuItem.middleStrings[26] : MenuItem.middleStrings[25];
			if (!finishing) {
				if (!RaceGame.waitForOpponent || opponentCar.finishPlace >= 0) {
					finishing = true;
					raceTimer = 3000;
				}
			} else {
				raceTimer -= frameDelta;
			}
		} else if (playerCar.segment >= segmentCount - 13 && playerCar.segment <= segmentCount - 3 && playerCar.finishPlace < 0 && playerCar.pitState == 0 && !playerCar.pittedThisLap && gameMode != 2 && !introMode) {
			statusCode = 4;
			statusTimer = 2500;
			// Action bit 0x10 from a player-controlled car starts the pit stop; clearing keyBits
			// stops the same press from being handled again.
			if (playerCar.controlMode == 1 && (RaceGame.actionMask & 0x10) != 0) {
				RaceGame.keyBits = 0;
				playerCar.pitState = 1;
			}
		}
		// Hints replace only codes 0 to 2, so finish and pit messages keep priority over them.
		if (showHints && statusCode <= 2) {
			int turn = turnDirection(playerCar.segment);
			if (turn != 0) {
				int newCode = turn >= 0 ? 2 : 1;
				if (newCode != statusCode) {
					// The hint lasts until the car's racePosition advances 10000*256 beyond the
					// point where the hint started, not for a fixed time; the statusTimer refresh
					// below keeps it from expiring sooner.
					timeoutMark = playerCar.racePosition + 10000 * 256;
					statusCode = newCode;
				}
			}
		}
		if (statusCode == 1 || statusCode == 2)
			if (playerCar.racePosition > timeoutMark) {
				statusCode = 0;
				statusTimer = 0;
			} else {
				statusTimer = 2500;
			}
		if (statusCode != 0) {
			statusTimer -= frameDelta;
			if (statusTimer < 0) {
				statusCode = 0;
				statusTimer = 0;
			}
		}
	}
	
	/**
	 * Draws the HUD over the finished scene and clears raceLoading. Every clip change is restored
	 * to the full 176x208 screen before the next element is drawn.
	 */
	private static final void drawHud(Graphics graphics) {
		raceLoading = false;

		final String refuelling = "加油中";

		final String tankFull = "油已满";

		int sound = MenuItem.values[0];
		SoundManager.setEnabled(sound != 0);
		RaceGame.resetText();
		formatTime(RaceGame.timerFont, "", playerCar.lapTime);
		RaceGame.timerFont.drawBuffer(graphics, 32, 10, 0);
		formatTime(RaceGame.timerFont, "", playerCar.bestLapTime);
		RaceGame.timerFont.drawBuffer(graphics, 32, 35, 0);
		// On screen 70, when a stats image exists and sound is set to 1, sound effects stop and
		// music player 0 starts. On any other screen the music stops and the sound setting is
		// reapplied.
		if (RaceGame.screenId == 70 && RaceGame.statsImage != null && sound == 1) {
			SoundManager.stopAll();
			MusicPlayer.startPlayer(0, -1);
		} else if (RaceGame.screenId != 70) {
			MusicPlayer.stopPlayer(0);
			RaceGame.applySoundSetting();
		}
		if (gameMode != 2 && !introMode) {
			RaceGame.drawLapBack();
			// The lap shown is lapsDone + 1, capped at lapCount so that it does not read past the
			// last lap after finishing.
			RaceGame.numberFont.setText("").append(Math.min(lapCount, playerCar.lapsDone + 1));
			RaceGame.numberFont.drawBuffer(graphics, 6, 96, 0);
			RaceGame.menuFont.setText("/").append(lapCount);
			// The "/total" text starts after the measured width of the lap number, so it follows
			// numbers of any width.
			RaceGame.menuFont.drawBuffer(graphics,(3 + RaceGame.numberFont.measureText() + 5) + 10 + 2, 96, 0);
			RaceGame.drawPosBack();
			// A Car's rank is its 0-based place from sortCarsByPosition.
			RaceGame.numberFont.setText("").append(playerCar.rank + 1);
			RaceGame.numberFont.drawBuffer(graphics, 8, 63, 0);
			RaceGame.menuFont.setText("/").append(carCount);
			RaceGame.menuFont.drawBuffer(graphics, 32, 63, 0);
		}
		if (splitScreen) {
			int cx = playerCar.steerOffset;
			int cy = 208- hudSprite.getFrameHeight(0);
			hudSprite.drawFrame(graphics, 0, cx, cy);
			cx += hudSprite.getFrameWidth(0);
			hudSprite.drawFrame(graphics, 1, cx, cy);
			hudSprite.drawFrame(graphics, 2, cx + hudSprite.getFrameWidth(1), cy);
			graphics.setColor(1905170);
			cy += hudSprite.getFrameHeight(1);
			graphics.fillRect(cx, cy, hudSprite.getFrameWidth(1), 208- cy);
			int l1 = throttleBar.getFrameHeight(0);
			// The bar offset is in 8.8 fixed point: frame height × steerInput × 256 / -1500. For
			// example, height 10 and steerInput -1500 give 2560, which is 10 px. The bars start
			// half of that below cy and each of the five steps up by a fifth, which is 2 px here.
			int l2 = (l1 * playerCar.steerInput << 8) / -1500;
			int i3 = (cy << 8) + l2 / 2;
			int j3 = l2 / 5;
			for (int k3 = 0; k3 < 5; k3++) {
				throttleBar.drawFrame(graphics, k3, cx, i3 >> 8);
				i3 -= j3;
				cx += throttleBar.getFrameWidth(k3);
			}

		}
		int width  = fuelBar.getFrameWidth(0);
		int height = fuelBar.getFrameHeight(0);
		int x;
		int y;
		if (splitScreen) {
			x = (176- width)- 2- speedIcon.getWidth()- 2;
			y = 208- 160- 2;
		} else {
			x = 3;
			y = 208- height- 3;
		}
		speedIcon.drawImage(graphics, x, y - 1);
		x += speedIcon.getWidth() + 2;
		// The fill width scales fuel against 1600; fuel 800 on a 40 px bar gives 20. Frame 0 is
		// drawn clipped to the filled part and frame 1 to the remainder.
		int j2 = playerCar.fuel * width / 1600;
		graphics.setClip(x, y, j2, height);
		fuelBar.drawFrame(graphics, 0, x, y);
		graphics.setClip(x + j2, y, width - j2, height);
		fuelBar.drawFrame(graphics, 1, x, y);
		graphics.setClip(0, 0, 176, 208);
		// Below 160 fuel, a white outline blinks with MainCanvas.frameToggle.
		if (playerCar.fuel < 160 && MainCanvas.frameToggle) {
			graphics.setColor(255, 255, 255);
			graphics.drawRect(x, y, width, height);
		}
		final String speedLabel = "时速";
		// The speed box is sized for five characters of titleFont over two lines, and is
		// right-aligned with an extra 4 px margin outside split screen.
		int w1 = RaceGame.titleFont.charWidths[0] * 5;
		int h1 = 2 * RaceGame.titleFont.lineHeight + 2;
		int px = splitScreen ? (176) - w1 : (176) - w1 - 4;
		int py = 208- h1;
		graphics.setColor(0);
		graphics.fillRect(px - 10, py - 18, w1 + 12, h1 + 5 + 20);
		RaceGame.titleFont.setText("").append(playerCar.speed / 10);
		RaceGame.titleFont.drawBuffer(graphics, px + 10, py + 3, 0); 
		graphics.setColor(50, 205, 50);
		graphics.setFont(RaceGame.smallFont);
		graphics.drawString(speedLabel, px - 3, (py + 2) - 15, 0);
		int tw = tempBar.getFrameWidth(0);
		int th = tempBar.getFrameHeight(0);
		RaceGame.timerFont.setText("").append(playerCar.gear);
		if (splitScreen) {
			int tx = th + 4;
			int ty = 208- th - 2;
			graphics.setColor(0);
			graphics.fillRect(tx + 1, ty, th, th);
			RaceGame.timerFont.drawBuffer(graphics, tx + 4, ty + 3, 0);
		} else {
			int tx = 12 + speedIcon.getWidth() + fuelBar.getFrameWidth(0);
			int ty = 208- th - 2;
			// speedRatio is out of 256, so 128 fills half of tempBar with frame 0 and the rest
			// with frame 1.
			int tl = (playerCar.speedRatio * tw) >> 8;
			graphics.setClip(tx, ty, tl, th);
			tempBar.drawFrame(graphics, 0, tx, ty);
			graphics.setClip(tx + tl, ty, tw - tl, th);
			tempBar.drawFrame(graphics, 1, tx, ty);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(tx + tw + 1, ty, th - 2, th);
			RaceGame.timerFont.drawBuffer(graphics, tx + tw + 6 + 1, ty - 2, 0);
		}
		if (startCountdown > 0) {
			// The step is (4199 - startCountdown) / 600. At startCountdown 3000 the step is 1, so
			// one light is lit; at step 5 all five are lit. From step 6 (countdown at or below
			// 599) all five lights show frame 0 again.
			int iTime = ((4200 - startCountdown) - 1);
			int step = iTime / 600;
			int cx1 = 58;
			int cy1 = 104;
			for (int k = 0; k < 5; k++) {
				int type = step == 6 ? 0 : (k < step ? 1 : 0);
				countdownBar.drawFrameCentered(graphics, type, cx1, cy1);
				cx1 += countdownBar.getFrameWidth(0);
			}

		} else if (playerCar.pitState != 0) {
			// Pit states 2 and 3 each draw a filled disc with a caption. Other nonzero states draw
			// nothing here, but they still hide the status messages.
			switch (playerCar.pitState) {
			case 2:
				graphics.setColor(0);
				graphics.drawArc(70, 90, 50, 50, 180, 360);
				graphics.setColor(255, 69, 0);
				graphics.fillArc(70, 90, 50, 50, 180, 360);
				graphics.setColor(0);

				graphics.setFont(RaceGame.smallFont);
				graphics.drawString(refuelling, 74, 90 + 18, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				graphics.setColor(0);
				graphics.drawArc(70, 90, 50, 50, 180, 360);
				graphics.setColor(255, 215, 0);
				graphics.fillArc(70, 90, 50, 50, 180, 360);
				graphics.setColor(0);

				graphics.setFont(RaceGame.smallFont);
				graphics.drawString(tankFull, 72, 90 + 18, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
		else if (statusCode != 0) {
			switch (statusCode) {
			case 1:
				statusSprite.drawFrameCentered(graphics, MainCanvas.frameToggle ? 0 : 1, 88, 104);
				break;

			case 2:
				statusSprite.drawFrameCentered(graphics, MainCanvas.frameToggle ? 2 : 3, 88, 104);
				break;

			case 3:
				// This overwrites statusText, which updateRaceState set, with its own caption. The
				// out-of-fuel case draws two fixed captions instead.
				if (!playerCar.outOfFuel) {
					if (MainCanvas.frameToggle) {
						statusSprite.drawFrameCentered(graphics, 4, 88, 104);
					}
					statusText = "结束";
					RaceGame.menuFont.drawCaption(graphics, statusText, 88, 104 + statusSprite.getFrameHeight(0) / 2 + 2 + 8, Graphics.TOP | Graphics.HCENTER);
				}
				else {
					String outOfFuel = "汽油已用完！";
					String disqualified = "失去继续比赛资格！";
					RaceGame.menuFont.drawCaption(graphics, outOfFuel, 88, 125, Graphics.TOP | Graphics.HCENTER);
					RaceGame.menuFont.drawCaption(graphics, disqualified, 88, 145, Graphics.TOP | Graphics.HCENTER);
				}
				break;

			case 4:
				// The pit prompt blinks: it is skipped on frames where frameToggle is true, and
				// drawn only while hints are enabled.
				if (MainCanvas.frameToggle) {
					break;
				}
				if (showHints) {
					RaceGame.menuFont.drawCaption(graphics, "按加油键加油！", 88, 140, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}

		}
	}
	
	/**
	 * Reads the season length (the number of season races), then entry index+1 of /maps.
	 * segmentCount must not exceed 256, the size of trackPoints and roadCurve.
	 */
	protected static final void loadTrack(int index) {
		MainCanvas.loadResource("/maps");
		seasonLength = MainCanvas.readUnsignedShort();
		MainCanvas.seekEntry(index + 1);
		segmentCount 	 = MainCanvas.readInt();
		mapWidth 	 	 = MainCanvas.readUnsignedShort();
		mapExtent 		 = MainCanvas.readUnsignedShort();
		// One more unsigned short of the entry header is read and discarded so that the point
		// records line up.
		MainCanvas.readUnsignedShort();
		for (int i = 0; i < segmentCount; i++) {
			trackPoints[i][0] = (short) MainCanvas.readUnsignedShort();
			trackPoints[i][1] = (short) MainCanvas.readUnsignedShort();
			// The unsigned byte is cast back to a signed byte, so raw values above 127 become
			// negative curves.
			byte curve = (byte) MainCanvas.readUnsignedByte();
			// Division truncates toward zero before the clamp to ±4 steps. A curve of 37 becomes
			// 30, and -100 becomes -6, clamped to -4, so -60.
			byte steps = (byte) (curve / 15);
			if (steps > 4)
				steps = 4;
			else if (steps < -4)
				steps = -4;
			roadCurve[i] = (byte) (steps * 15);
		}

	    MainCanvas.releaseData();
	}

	/**
	 * Default until loadTrack reads the real value from the head of /maps.
	 */
	static int seasonLength = 4;

	/**
	 * Fills segmentFlags with three bytes per segment, each packing a left code in the low nibble
	 * and a right code in the high nibble. drawScenery turns those codes into sprites or shapes.
	 * Randomness comes from RaceGame.nextRandom, so the layout differs per race.
	 */
	private static final boolean buildTrackMap() {
		int j = 0;
		int l = 0;
		// first six segments get fixed scenery codes
		while (j < 18) {
			segmentFlags[j++] = 80;
			segmentFlags[j++] = 5;
		}
		// Byte 18, the first of segment 6, gets code 9 on its left side only.
		segmentFlags[j] = 9;
		j++;
		// The random middle section ends 13 segments before the finish, where the pit window of
		// updateRaceState begins.
		int j2 = (segmentCount - 13) * 3;
		flagCount = segmentCount * 3;

		// each byte packs two scenery codes: low nibble for the left side, high nibble for the right
		while (j < j2) {
			int k = curvatureAhead(j / 3);
			// Before a turn of more than ±60 ahead, two random pairs are written, then up to 11
			// bytes of a fixed code. 70 puts code 6 on the left and 4 on the right; 68 puts 4 on
			// both sides. The middle-section end caps the run.
			if (k > 60 || k < -60) {
				int k1 = k > 60 ? 70 : 68;
				segmentFlags[j++] = (byte) (pairCodes[RaceGame.nextRandom() % pairCodes.length] | pairCodes[RaceGame.nextRandom() % pairCodes.length] << 4);
				segmentFlags[j++] = (byte) (pairCodes[RaceGame.nextRandom() % pairCodes.length] | pairCodes[RaceGame.nextRandom() % pairCodes.length] << 4);
				int i1 = Math.min((j + 2) + 9, j2);
				while (j < i1) {
					segmentFlags[j++] = (byte) k1;
				}
			}
			// Six random bits fall in 33..36 four times in 64, and then a code-10 byte is placed
			// instead of a random pair.
			int j1 = RaceGame.nextRandom() & 0x3f;
			if (j1 > 32 && j1 < 37) {
				segmentFlags[j++] = 10;
				continue;
			}
			segmentFlags[j++] = (byte) (pairCodes[RaceGame.nextRandom() % pairCodes.length] | pairCodes[RaceGame.nextRandom() % pairCodes.length] << 4);
		}

		// The run of the last segments is filled with alternating byte pairs; -125 as a byte is
		// 0x83, which is left code 3 and right code 8.
		j2 = ((segmentCount - 3) + 1) * 3;
		while (j < j2) {
			segmentFlags[j++] = -125;
			segmentFlags[j++] = 3;
		}
		for (; j < flagCount; j++) {
			l = pairCodes[RaceGame.nextRandom() % pairCodes.length];
			int i2 = pairCodes[RaceGame.nextRandom() % pairCodes.length];
			segmentFlags[j] = (byte) (i2 << 4 | l);
		}
		return true;
	}

	/**
	 * Rasterizes the track outline into a palette image. Call it after loadTrack, since it needs
	 * mapExtent, mapWidth and trackPoints, and mapExtent must be nonzero. mapScale is 8.8 fixed
	 * point that fits the extent into 41 px: with an extent of 1000, mapScale is 10, and a
	 * mapWidth of 2000 gives 78 + 4 = 82 px. The width is capped at 99.
	 */
	protected static final void buildMiniMap() {
  		mapScale = (41 * 256) / mapExtent;
		miniMapWidth = Math.min(95, (mapWidth * mapScale) >> 8) + 4;
		miniMapHeight = 45;
	    if (miniMap != null)
			miniMap.release();
		MainCanvas.beginImage(miniMapWidth, miniMapHeight, 3, true);
		MainCanvas.setPaletteEntry(0, 0xff00ff);
		MainCanvas.setPaletteEntry(1, 0);
		MainCanvas.setPaletteEntry(2, 0xffffff);
		MainCanvas.fillAll(0);
		int x = trackPoints[0][0] * mapScale >> 8;
		int y = trackPoints[0][1] * mapScale >> 8;
		// The loop runs to segmentCount inclusive so that the last point joins back to point 0 and
		// closes the loop. A one-pixel offset line in entry 1 is drawn beneath each entry-2 line.
		for (int point = 1; point <= segmentCount; point++) {
			int nextX = trackPoints[point % segmentCount][0] * mapScale >> 8;
			int nextY = trackPoints[point % segmentCount][1] * mapScale >> 8;
			MainCanvas.drawLine(x + 1, y + 1, nextX + 1, nextY + 1, 1);
			MainCanvas.drawLine(x, y, nextX, nextY, 2);
			x = nextX;
			y = nextY;
		}

		miniMap = ImageFrames.createFromBuffer();
	}
	
	/**
	 * Draws a 4x4 square at the scaled track point, shifted to the minimap's position at the right
	 * edge of the screen.
	 */
	private static final void drawMiniMapMarker(Graphics graphics, int segment) {
		graphics.fillRect((176 - miniMapWidth - 1) + (trackPoints[segment][0] * mapScale >> 8) - 2, ((trackPoints[segment][1] * mapScale >> 8) - 1) - 1, 4, 4);
	}

	protected static final void drawTrackSign(Graphics graphics, int x, int y) {
		// frameSprite is anchored at the scaled position of track point 6.
		RaceGame.frameSprite.drawImage(graphics, x + (trackPoints[6][0] * mapScale >> 8), y + (trackPoints[6][1] * mapScale >> 8));
	}
	
	private static final void drawOverlay(Graphics graphics) {
		int mapX = 176 - miniMapWidth - 1;
		graphics.setClip(mapX, 1, miniMapWidth, miniMapHeight);
		miniMap.drawImage(graphics, mapX, 1);
		graphics.setClip(0, 0, 176, 208);
		drawTrackSign(graphics, (176 - miniMapWidth) - 3, -2);
		// Other cars are red and are skipped in intro mode and mode 2. The opponent is blue, and
		// the player is white and drawn last so it stays on top.
		if (!introMode && gameMode != 2) {
			graphics.setColor(0xff0000);
			for (int k = 0; k < carCount; k++) {
				Car car = cars[k];
				if (car == playerCar || car == opponentCar)
					continue;
				drawMiniMapMarker(graphics, car.segment);
			}

		}
		if (opponentCar != null) {
			graphics.setColor(0xff);
			drawMiniMapMarker(graphics, opponentCar.segment);
		}
		graphics.setColor(0xffffff);
		drawMiniMapMarker(graphics, playerCar.segment);
	}

	private static final void buildSky() {
		// A new snow-streak count is drawn for each race; renderFrame draws this many streaks per
		// frame.
		sparkCount = RaceGame.randomFromSystem(10, 15);
		if (skyStrip == null) {
			skyStrip = ImageFrames.createFrames(2);
			horizonLine = ImageFrames.createFrames(3);
			MainCanvas.loadResource("/sky");
			ImageFrames.setFrame(skyStrip, 0, 1, 0);
			ImageFrames.selectBuffer(0);
			ImageFrames.setFrame(skyStrip, 1, 1, 0);
			ImageFrames.clearBuffer();
			ImageFrames.setFrame(horizonLine, 0, 2, 0);
			ImageFrames.setFrame(horizonLine, 1, 3, 0);
			ImageFrames.setFrame(horizonLine, 2, 4, 0);
			MainCanvas.releaseData();
		}

		// The sky image is one screen wide, filled with strip frame 1 when snowing and frame 0
		// otherwise, and has the horizon frame given by skyStyle at its bottom. skyStyle is read
		// from its current value when this runs.
		if (skyImage == null) {
			skyImage = ImageFrames.createBlank(176, skyStrip.getFrameHeight(0));
		}

		Graphics graphics = skyImage.getGraphics();
		int i = snowing ? 1 : 0;
		for (int j = 0; j < 176; j += skyStrip.getFrameWidth(i))
			skyStrip.drawFrame(graphics, i, j, 0);

		horizonLine.drawFrame(graphics, skyStyle, 0, skyStrip.getFrameHeight(i) - horizonLine.getFrameHeight(skyStyle));
	}
	
	private static final void drawSky(Graphics graphics) {
		// While snowing, every 16th frame has a random chance of a white flash over the sky band
		// instead of the scrolled sky.
		if (snowing && (MainCanvas.frameCount & 0xf) == 0 && RaceGame.randomFromSystem(0, 8) == 0) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(-1);
			graphics.fillRect(0, 0, 176, skyHeight);
		} else {
			// The sky scrolls 2 px per frame in the direction of the player's trackAngle while the
			// car is moving and has not finished, wrapping within 0..175.
			skyOffset += playerCar.speed != 0 && playerCar.finishPlace < 0 ? RaceGame.signum(playerCar.trackAngle) * 2 : 0;
			if (skyOffset < 0)
				skyOffset = 175;
			else if (skyOffset >= 176)
				skyOffset = 0;
			int y = skyHeight - skyImage.getHeight();
			for (; skyOffset < 0; skyOffset += 176);
			// The image is drawn twice to tile it. At offset 40, the left 136 px show the image
			// from x 40, and the right 40 px show its start.
			int rw = 176 - skyOffset; 
			graphics.setClip(0, 0, rw, skyHeight);
			skyImage.drawImage(graphics, -skyOffset, y);
			if (skyOffset == 0)
				return;
			graphics.setClip(rw, 0, skyOffset, skyHeight);
			skyImage.drawImage(graphics, rw, y);
			graphics.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * The /env header lists a frame count for each scenery kind. sceneryRanges stores (first
	 * frame, count) pairs, and all frames go into one strip whose resource frames are numbered
	 * from 1. It runs only once.
	 */
	private static final void loadScenery() {
		if (sceneryRanges != null)
			return;
		MainCanvas.loadResource("/env");
		MainCanvas.seekEntry(0);
		int j = MainCanvas.readUnsignedShort();
		int i = 0;
		sceneryRanges = new int[j * 2];
		for (int k = 0; k < j; k++) {
			int l = MainCanvas.readUnsignedShort();
			sceneryRanges[k * 2 + 0] = i;
			sceneryRanges[k * 2 + 1] = l;
			i += l;
		}

		sceneryStrip = ImageFrames.createFrames(i);
		for (int i1 = 0; i1 < i; i1++)
			ImageFrames.setFrame(sceneryStrip, i1, i1 + 1, 0);

		MainCanvas.releaseData();
	}

	/**
	 * Coordinates are in 1/256 of the slice's road width, measured from the left edge and the
	 * screen row. A negative height grows upward. For a slice {20, 120, 150}, i = 256 maps to x
	 * 120, and l = -256 gives a rect from y 50 with height 100.
	 */
	private static final void fillSliceRect(Graphics graphics, int i, int j, int k, int l, short slice[]) {
		int i1 = slice[1] - slice[0];
		int j1 = slice[0] + (i1 * i >> 8);
		int k1 = i1 * k >> 8;
		int l1 = slice[2] + (i1 * j >> 8);
		int i2;
		if ((i2 = i1 * l >> 8) < 0)
			graphics.fillRect(j1, l1 + i2, k1, -i2);
		else
			graphics.fillRect(j1, l1, k1, i2);
	}

	/**
	 * Uses the same mapping as fillSliceRect but leaves the rectangle in polyX..polyHeight.
	 */
	private static final void setPolygon(int i, int j, int k, int l, short slice[]) {
		int i1 = slice[1] - slice[0];
		polyX = slice[0] + (i1 * i >> 8);
		polyWidth = i1 * k >> 8;
		polyY = slice[2] + (i1 * j >> 8);
		int j1;
		if ((j1 = i1 * l >> 8) < 0) {
			polyY += j1;
			polyHeight = -j1;
		} else {
			polyHeight = j1;
		}
	}

	/**
	 * Takes a 1-based kind and picks a frame within that kind's range by distance. A near object
	 * (fogLevel close to 256) gets the first frame, and farther objects get later ones. With 4
	 * frames and fogLevel 64 it picks (192 × 4) >> 8 = 3, clamped to count-1.
	 */
	private static final int sceneryStart(int i) {
		i--;
		int j = sceneryRanges[i * 2 + 1];
		int k;
		if ((k = (256 - fogLevel) * j >> 8) < 0)
			k = 0;
		else if (k >= j)
			k = j - 1;
		return sceneryRanges[i * 2 + 0] + k;
	}

	private static final void drawScenery(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		int i = playerCar.getTrackPosition();
		// Track position is 8.8 fixed point; dividing by 666 gives the segmentFlags index, about
		// three per 2000-unit segment.
		i >>= 8;
		i /= 666;
		int j1 = 6 + 3;
		int j = i + j1;
		int l = j % flagCount;
		// walks from the farthest visible segment towards the camera
		for (int i1 = j1; i1 > 0; i1--) {
			// findRoadSlice also sets fogLevel for this distance, and the code-8 to code-11 shapes
			// and sceneryStart below depend on that.
			short slice[] = findRoadSlice(666 * l << 8, 0);
			if (slice == null)
				continue;
			for (int k1 = 0; k1 < 2; k1++) {
				int l1 = segmentFlags[l];
				// Pass 0 reads the low nibble for the left side, and pass 1 the high nibble for
				// the right. Code 0 draws nothing.
				int i2 = k1 != 0 ? l1 >> 4 : l1;
				if ((i2 &= 0xf) < 1)
					continue;
				// Code 5 is shown as code 3 once the start countdown has ended.
				if (i2 == 5 && startCountdown == 0)
					i2 = 3;
				// Codes 8 to 11 are drawn as shaded rectangles only when fogLevel is below 230,
				// that is, when not very close. The shade is fogLevel - 1, clamped to 0..255 and
				// doubled for codes 10 and 11.
				if (i2 >= 8 && fogLevel < 230) {
					graphics.setClip(0, 0, 176, 208);
					int j3 = RaceGame.clamp(fogLevel - 1, 0, 255);
					if (i2 == 8) {
						graphics.setColor(0);
						fillSliceRect(graphics, 240, -240, 90, 235, slice);
						fillSliceRect(graphics, 150, -260, 120, 70, slice);
						setShadeColor(graphics, 0x808080, j3);
						fillSliceRect(graphics, 266, 0, 190, -256, slice);
						fillSliceRect(graphics, 138, -310, 318, 70, slice);
					} else if (i2 == 9) {
						setShadeColor(graphics, 0x808080, j3);
						fillSliceRect(graphics, -200, 0, 25, -300, slice);
						fillSliceRect(graphics, 430, 0, 25, -300, slice);
						graphics.setColor(0);
						fillSliceRect(graphics, -200, -300, 640, 100, slice);
					} else if (i2 == 10) {
						j3 *= 2;
						setShadeColor(graphics, 0x909090, j3);
						fillSliceRect(graphics, -25, 0, 15, -140, slice);
						fillSliceRect(graphics, 266, 0, 15, -140, slice);
						setShadeColor(graphics, 0xffffff, j3);
						fillSliceRect(graphics, -50, 0, 30, -200, slice);
						fillSliceRect(graphics, 276, 0, 30, -200, slice);
						setPolygon(-50, -200, 356, 80, slice);
						graphics.fillRect(polyX, polyY, polyWidth, polyHeight);
					} else if (i2 == 11) {
						setShadeColor(graphics, 0xffffff, j3 *= 2);
						fillSliceRect(graphics, 300, 0, 10, -130, slice);
						fillSliceRect(graphics, 520, 0, 10, -130, slice);
						setPolygon(266, -200, 290, 80, slice);
						graphics.fillRect(polyX, polyY, polyWidth, polyHeight);
					}
				}
				// Code 8 continues as sprite kind 7. Codes 9 to 11 have no sprite and stop after
				// their shapes.
				if (i2 == 8)
					i2 = 7;
				if (i2 <= 0 || i2 >= 8)
					continue;
				int i4 = sceneryStart(i2);
				int j2;
				// Kind 7 stands on the road edge itself; other kinds are pushed one frame width
				// outward from the edge.
				if (i2 == 7)
					j2 = k1 == 0 ? slice[0] : slice[1];
				else if (k1 == 0)
					j2 = slice[0] - sceneryStrip.getFrameWidth(i4);
				else
					j2 = slice[1] + sceneryStrip.getFrameWidth(i4);
				int j4 = slice[2];
				sceneryStrip.drawFrameBottomCentered(graphics, i4, j2, j4);
			}

			// Steps one flag entry nearer, wrapping below zero to flagCount-1.
			l = (l - 1 + flagCount) % flagCount;
		}

	}
	
	static final void clearCars() {
		carCount = 0;
	}

	/**
	 * Codes go into carOrder in grid order; code / 2 selects one of the 10 car sprite sets. At
	 * most 20 cars fit.
	 */
	static final void addCar(int code) {
		carOrder[carCount++] = code;
	}
	
	static final void addPlayerCar(int code) {
		playerIndex = carCount;
		carOrder[carCount++] = code;
	}
	
	/**
	 * Builds everything for the next race in order: HUD, scenery, effects and sky sheets, then the
	 * track, scenery codes and minimap. It then takes the 20 shared Car objects, loads car sprites
	 * when stage is below 2, places the cars and resets the race timers. The setOffset calls
	 * bracket which loads go to which ImageFrames area.
	 */
	static final void startRace() {
		raceLoading = true;
		ImageFrames.startProgress(160);
		ImageFrames.advanceProgress();
		ImageFrames.compact(stage != 0 ? 2 : 0);
		ImageFrames.setOffset(0);
		loadHud();
		loadScenery();
		loadEffects();
		buildSky();
		ImageFrames.setOffset(1);
		loadTrack(trackIndex);
		buildTrackMap();
		introMode = gameMode == 1;
		ImageFrames.setOffset(0);
		buildMiniMap();
		ImageFrames.setOffset(1);
		int j = 0;
		int k = 0;
		System.arraycopy(Car.cars, 0, cars, 0, 20);
		if (stage < 2) {
			if (stage == 1)
				ImageFrames.setOffset(2);
			MainCanvas.loadResource("/carO");
			for (int j2 = 0; j2 < 10; j2++)
				if (carSprites[j2] == null) {
					ImageFrames.selectBuffer(j2);
					carSprites[j2] = ImageFrames.createFrames(10);
					for (int i1 = 0; i1 < 10; i1++)
						ImageFrames.setFrame(carSprites[j2], i1, 10 + i1, 0);

					ImageFrames.clearBuffer();
				}

			MainCanvas.releaseData();
		}
		j = 0;
		int k2 = carCount - 1;
		while (j < carCount) {
			int driver = carOrder[j];
			Car car = cars[j];
			if (introMode) {
				car.reset(0, 0);
			} else {
				// Outside intro mode, car j starts (carCount - j) × 64 along the track, with even
				// indices in lane -128 and odd ones in lane 128. With 4 cars the distances are
				// 256, 192, 128 and 64, so the first car added leads. In intro mode every car
				// starts at (0, 0).
				int lane = -128;
				k = (k2 + 1) * 64;
				if ((j & 1) != 0)
					lane = 128;
				car.reset(k, lane);
			}
			car.setRenderer(carSprites[driver / 2]);
			car.setDriver(driver, j == playerIndex || j == markedIndex);
			j++;
			k2--;
		}
		playerCar = cars[playerIndex];
		playerCar.loadModel(carOrder[playerIndex] / 2);
		playerCar.controlMode = 1;
		opponentCar = null;
		finishing = false;
		startCountdown = 4200;
		raceTimer = 0;
		statusTimer = 0;
		statusCode = 0;
		outOfFuelCount = 0;
		rankBase = 0;
		// Per-track row: sky style, roadColor and a palette index into roadColors and
		// shoulderColors.
		skyStyle = trackSettings[trackIndex][0];
		roadColor = trackSettings[trackIndex][1];
		palette = trackSettings[trackIndex][2];
		roadEdgeColor = roadColors[palette];
		grassColor = shoulderColors[palette];
		refreshSplitLayout();
		// After stage 1 has loaded the car sprites, stage 2 skips reloading them in later races.
		if (stage == 1)
			stage = 2;
		ImageFrames.resetOffset();
		if (RaceGame.screenId == 70)
			ImageFrames.endProgress();
	}

	/**
	 * An exchange sort puts the highest racePosition first. Unfinished cars then get consecutive
	 * ranks from rankBase in that order, and finished cars keep finishPlace.
	 */
	private static final void sortCarsByPosition() {
		for (int i = 0; i < carCount - 1; i++) {
			for (int k = i + 1; k < carCount; k++) {
				Car car1 = cars[i];
				Car car2 = cars[k];
				if (car1.racePosition >= car2.racePosition)
					continue;
				cars[i] = car2;
				cars[k] = car1;
			}
		}

		int j = rankBase;
		for (int k = 0; k < carCount; k++) {
			Car car = cars[k];
			if (car.finishPlace < 0)
				car.rank = j++;
			else
				car.rank = car.finishPlace;
		}

	}
	
  	/**
  	 * Control mode 1 reads the live action mask, mode 2 reads RaceGame.pendingAction, and any
  	 * other mode gets no input. The sort at the end refreshes rank once per frame, after every car
  	 * has moved.
  	 */
  	private static final void updateCars() {
		for (int i = 0; i < carCount; i++) {
			Car car = cars[i];
			if (car.controlMode == 1) {
				car.inputFlags = RaceGame.actionMask;
			} else if (car.controlMode == 2) {
				car.inputFlags = RaceGame.pendingAction;
			} else {
				car.inputFlags = 0;
			}
			car.update(frameDelta);
		}
		sortCarsByPosition();
	}

	
	/**
	 * Walking from the last sorted car forward, up to 10 on-screen non-player cars are marked
	 * visible. The rest, and every off-screen car, are hidden. Drawing then goes through the
	 * sorted order, and the player car draws its camera view. In intro mode only the player is
	 * drawn.
	 */
	private static final void drawCars(Graphics graphics) {
		int j = 10;
		if (!introMode) {
			int i2 = carCount;
			Car car2;
			while (i2-- > 0) {
				if ((car2 = cars[i2]) == playerCar) {
				} else if (car2.isOnScreen()) {
					car2.visible = j > 0;
					j--;
				} else {
					car2.visible = false;
				}
			}
		}
		for (int index = 0; index < carCount; index++) {
			Car car1;
			if ((car1 = cars[index]) == playerCar) {
				car1.drawCamera(graphics);
			} else if (!introMode) {
				car1.paint(graphics);
			}
		}
	}

	/**
	 * While pitState is 0, this keeps the layout in line with menu value 53. Otherwise key bit
	 * 0x100000 toggles it.
	 */
	static final void updateFrame() {
		if (RaceGame.pendingScreenAction != 0) {
			return;
		}

		frameDelta = MainCanvas.frameDelay;
		updateCars();
		updateRaceState();
		// The comparison groups as (values[53] == 1) != splitScreen.
		if (playerCar.pitState == 0 && MenuItem.values[53] == 1 != splitScreen)
			refreshSplitLayout();
		else if ((RaceGame.keyBits & 0x100000) != 0) {
			MenuItem.values[53] ^= 1;
			refreshSplitLayout();
			RaceGame.keyBits = 0;
		}
		// raceTimer goes negative only after finishing has set it to 3000 and it has counted down;
		// the screen change also waits for any animation to end.
		if (raceTimer < 0 && !RaceGame.isAnimating()) {
			RaceGame.gotoScreen(77);
		}
	}

	static final void renderFrame(Graphics graphics) {
		if (RaceGame.pendingScreenAction != 0) {
			return;
		}
		drawSky(graphics);
		drawRoad(graphics);
		drawScenery(graphics);
		drawCars(graphics);
		// Snow is drawn as sparkCount random short diagonal white lines each frame.
		if (snowing) {
			graphics.setColor(-1);
			for (int i = 0; i < sparkCount; i++) {
				int j = RaceGame.randomFromSystem(0, 176);
				int k = RaceGame.randomFromSystem(0, 208);
				graphics.drawLine(j, k, j - 3, k + 6);
			}
		}
		drawOverlay(graphics);
		drawHud(graphics);
	}

	/**
	 * Split screen raises groundY by half the HUD frame height and uses larger camera scales.
	 * Resetting skyHeight makes drawRoad measure the horizon again on the next frame.
	 */
	public static final void setSplitScreen(boolean flag) {
		splitScreen = flag;
		if (splitScreen) {
			groundY = 208 - (hudSprite != null ? hudSprite.getFrameHeight(0) / 2 : 0);
			cameraScale = 0x1e140L;
			cameraScaleY = 0x8200L;
		} else {
			groundY = 208;
			cameraScale = 0x16000L;
			cameraScaleY = 0x6800L; 
		}
		skyHeight = 0;
	}

	public static final void refreshSplitLayout() {
		setSplitScreen(MenuItem.values[53] == 1);
	}

	/**
	 * This is a perspective divide by depth + 65537, followed by adding 0x5800 (88 << 8, the
	 * screen centre) and shifting out 8 bits. Offset 0 maps to column 88 at any depth.
	 */
	protected static final int projectScreenX(int worldXOffset, int depth) {
		return (int) ((cameraScale * worldXOffset) / ((1 + depth) + 65536) + 0x5800L >> 8);
	}

	/**
	 * Depth 0 maps to row 208 (0xd000 >> 8). At great depth the row nears 208 minus cameraScaleY
	 * >> 8: with 0x6800 that is 104, and with the split-screen 0x8200 it is 78.
	 */
	protected static final int projectScreenY(int depth) {
		return (int) ((-cameraScaleY * depth) / ((1 + depth) + 65536)) + 0xd000 >> 8;
	}

	/**
	 * This is a quadratic Bézier with t in 0..256. The weights are (256-t)²/256, 2(256-t)t/256 and
	 * t²/256; at t = 128 they are 64, 128 and 64, which sum to 256 before the final >> 8.
	 */
	private static final int interpolateHeight(int start, int control1, int control2, int t) {
		long inv8 = 256 - t;
		return (int) (start * ((inv8 * inv8) >> 8) + control1 * (inv8 * t >> 7) + (long)control2 * (t * t >> 8) >> 8);
	}

	/**
	 * Scales each channel by i/256 and clamps it to 255, so i above 256 brightens. For example,
	 * 0x808080 with i = 128 gives (64, 64, 64).
	 */
	private static final void setShadeColor(Graphics graphics, int color, int i) {
		int k = color & 0xff;
		int j = color >> 8 & 0xff;
		int r = color >> 16 & 0xff;
		r = r * i >> 8;
		j = j * i >> 8;
		k = k * i >> 8;
		if (r > 255)
			r = 255;
		if (j > 255)
			j = 255;
		if (k > 255)
			k = 255;
		graphics.setColor(r, j, k);
	}
	

	/**
	 * Projects three segments of 32 slices each and stores every slice's left edge, right edge and
	 * screen row in roadSlices. j, k and l are the lateral shifts of the previous, current and
	 * next segment relative to the car's heading.
	 */
	private static final void drawRoad(Graphics graphics) {
		int k4 = 0;
		int i = playerCar.getSegment();
		// Each shift is the angle between the car's heading and a segment, turned into a lateral
		// world offset (× 500 × 256 / 40).
		int j = (RaceGame.angleDelta(playerCar.heading >> 4, segmentAngle(i - 1)) * 500 << 8) / 40;
		int k = (RaceGame.angleDelta(playerCar.heading >> 4, segmentAngle(i + 0)) * 500 << 8) / 40;
		int l = (RaceGame.angleDelta(playerCar.heading >> 4, segmentAngle(i + 1)) * 500 << 8) / 40;
		int i1 = -64000 - (playerCar.getSegmentFraction() * k >> 8) - horizonOffset;
		int k1 = i1 - j;
		int l1 = i1 + k;
		// The depth starts behind the camera by the car's fraction into its segment; cameraOffset
		// keeps this start for findRoadSlice.
		int i2 = -(playerCar.getSegmentFraction() * (500 * 4));
		cameraOffset = i2;
		graphics.setClip(0, 0, 176, 208);
		// 3 track segments, 32 road slices each, drawn from near to far
		int k2 = i2;
		for (int j2 = 0; j2 < 3; j2++) {
			int l2 = projectScreenY(k2);
			for (int i3 = 0; i3 < 32; i3++) {
				int j3;
				// Slices 0 to 15 finish the curve from the previous to the current segment, with t
				// from 128 to 248. Slices 16 to 31 start the curve towards the next segment, with
				// t from 0 to 120.
				if (i3 < 16)
					j3 = interpolateHeight(k1 + j / 2, i1, i1 + k / 2, 128 + (i3 << 3));
				else
					j3 = interpolateHeight(i1 + k / 2, l1, l1 + l / 2, i3 - 16 << 3);
				int k3 = j3 + 128000;
				int l3 = projectScreenX(j3, k2);
				int i4 = projectScreenX(k3, k2);
				k4 = projectScreenY(k2 + (500 * 32));
				short slice[];
				// Slices whose edges do not fit in a short are stored as -32768..32767, and
				// findRoadSlice skips them.
				if (l3 <= i4 && l3 >= -32768 && i4 <= 32767) {
					slice = roadSlices[(j2 << 5) + i3];
					slice[0] = (short) l3;
					slice[1] = (short) i4;
					slice[2] = (short) k4;
				} else {
					slice = roadSlices[(j2 << 5) + i3];
					slice[0] = -32768;
					slice[1] = 32767;
				}
				// A slice is filled only when it is not inverted and its far row lies at or above
				// its near row. Its rows are clamped to 0..groundY.
				if (l3 <= i4 && k4 <= l2) {
					int j4;
					// Brightness grows with depth: (depth / 16000 × 3 + 80) × 2, so depth 32000
					// gives 172, clamped at 0.
					if ((j4 = k2 / 16000 * 3 + 80 << 1) < 0)
						j4 = 0;
					// lane = i3 × 4 / 32 is 0 to 3, so slices 0–7 and 16–23 get roadEdgeColor
					// stripes and the others white. roadColor fills the screen beside the road,
					// grassColor its surface, and each edge stripe is a sixteenth of the road
					// width.
					int lane = i3 * 4 >> 5;
					int l4 = lane == 0 || lane == 2 ? roadEdgeColor : 0xffffff;
					int i5 = Math.max(0, k4);
					int j5 = Math.min(groundY, l2);
					int k5 = i4 - l3;
					int l5 = j5 - i5;
					if (l5 > 0) {
						int i6 = k5 >> 4;
						setShadeColor(graphics, roadColor, j4);
						if (l3 > 0)
							graphics.fillRect(0, i5, l3, l5);
						if (i4 < 176)
							graphics.fillRect(i4, i5, 176 - i4, l5);
						setShadeColor(graphics, grassColor, j4);
						graphics.fillRect(l3 + i6, i5, k5 - (i6 << 1), l5);
						setShadeColor(graphics, l4, j4);
						graphics.fillRect(l3, i5, i6, l5);
						graphics.fillRect((l3 + k5) - i6, i5, i6, l5);
					}
				}
				l2 = k4;
				k2 += (500 * 32);
			}

			// Slides the three-segment window one segment further and computes the shift for the
			// new next segment.
			i++;
			i %= segmentCount;
			k1 = i1;
			i1 = l1;
			l1 += l;
			j = k;
			k = l;
			l = (RaceGame.angleDelta(playerCar.heading >> 4, segmentAngle(i + 1)) * 500 << 8) / 40;
		}

		// skyHeight keeps the highest far row reached; drawSky fills down to it on the next frame.
		skyHeight = Math.max(skyHeight, k4);
	}

	protected static final short[] findRoadSlice(int trackDistance, int laneOffset) {
		// Distances are 8.8 fixed point with 2000 units per segment. j is therefore in 1/256
		// segment, and only about -0.2 to 3.2 segments from the player return a slice.
		int i1 = wrapDistance(playerCar.getTrackPosition(), trackDistance);
		int slot = (i1 - cameraOffset) / 2000;
		int j = i1 / 2000;
		if (j > 819 || j < -51) {
			return null;
		}
		// fogLevel runs from 256 at j = -51 down to 0 at j = 819.
		fogLevel = 256 - (j + 51 << 8) / 870;
		// first projected road slice at or beyond the requested distance
		for (slot = RaceGame.clamp(slot << 5 >> 8, 0, 95); slot < 96 && roadSlices[slot][0] == -32768; slot++) {
		}
		if (slot >= 96) {
			return null;
		}
		short slice[];
		// laneOffset -256..256 maps from the left edge to the right edge; 0 gives the centre.
		lanePosition = (slice = roadSlices[slot])[0] + ((slice[1] - slice[0]) * (laneOffset + 256) >> 9);
		return slice;
	}

	/**
	 * Returns the signed shortest distance from from to to on a loop of segmentCount × 2000 × 256
	 * units. On a loop of 1000 with from 900 and to 100, the raw gap of 800 exceeds half the loop,
	 * so the result is +200, forward across the line.
	 */
	protected static final int wrapDistance(int from, int to) {
		int diff = from > to ? from - to : to - from;
		int trackLength = segmentCount * 2000 << 8;
		if (diff <= trackLength >> 1)
			return to > from ? diff : -diff;
		diff = trackLength - diff;
		return to > from ? -diff : diff;
	}

	protected static final int segmentAngle(int segmentIndex) {
		// Only one lap of wraparound is applied, so the index must lie between -segmentCount and
		// 2·segmentCount-1. The angle is that of the vector to the next track point, scaled by 16.
		if (segmentIndex < 0)
			segmentIndex += segmentCount;
		else if (segmentIndex >= segmentCount)
			segmentIndex -= segmentCount;
		int j = (segmentIndex + 1) % segmentCount;
		return RaceGame.angleOf(trackPoints[j][0] - trackPoints[segmentIndex][0] << 4, trackPoints[j][1] - trackPoints[segmentIndex][1] << 4);
	}


	static int trackIndex = 0;                                
	/**
	 * Car codes in grid order, filled by addCar and addPlayerCar; code / 2 selects the sprite set
	 * and the player's model.
	 */
	protected static int[] carOrder = new int[20];                      
	static boolean raceLoading = false;                        

	private static int mapExtent, mapScale;

	private static int mapWidth;
	protected static ImageFrames miniMap;
	/**
	 * Track point x,y per segment, as read by loadTrack and scaled by mapScale for the minimap.
	 */
	private static short trackPoints[][] = new short[roadCurve.length][2];
	protected static int miniMapHeight;
	protected static int miniMapWidth;

	protected static int lanePosition;

	private static int skyOffset;
	private static int skyHeight;
	private static int cameraOffset;



	static final String carBrands[] = {
		"法拉利", "英美B.A.R.", "雷诺", "宝马", "麦克拉伦", "SAU车", "RBL车", "TOY车", "乔丹", "MIN车"
	};

	static final String carNames[][] = {
		{
			"大施瓦茨", "里 奥 斯"
		}, {
			"沃    伦", "山本耀司"
		}, {
			"加 西 亚", "如    索"
		}, {
			"威廉姆斯", "吉尔哈德"
		}, {
			"安 德 森", "维尔多格"
		}, {
			"大    卫", "查 维 斯"
		}, {
			"约 翰 逊", "卡拉梅尔"
		}, {
			"瑞    奇", "小施瓦茨"
		}, {
			"摩 那 尼 ", "帕 切 科"
		}, {
			"维 舍 尔 ", "斯 密 特"
		}
	};
	
	static final byte carStats[][] = {
	        {0, 5, 4, 4, 4, 5, 5},
	        {1, 3, 4, 3, 4, 3, 4},
	        {2, 4, 4, 3, 5, 3, 4},
	        {3, 4, 4, 3, 3, 3, 4},
	        {4, 3, 3, 4, 4, 3, 5},
	        {5, 3, 3, 4, 3, 3, 4},
	        {6, 3, 4, 3, 3, 3, 3},
	        {7, 4, 3, 3, 3, 3, 3},
	        {8, 4, 4, 4, 2, 2, 2},
	        {9, 3, 3, 3, 3, 3, 1}
	};

	private static final int roadColors[] = {
		0xff0000, 0x40b440, 0xff
	};

	private static final int shoulderColors[] = {
		0x505050, 0x909090, 0x707070
	};

	private static final int trackSettings[][] = {
		{0, 0x208020, 2, 0}, 
		{2, 0x20d020, 0, 0}, 
		{0, 0x208020, 1, 0}, 
		{2, 0x20d020, 0, 0}, 
		{0, 0x40a040, 0, 0}, 
		{1, 0x40a040, 0, 0}, 
		{2, 0x40a040, 0, 0}, 
		{1, 0x40a040, 2, 0}, 
		{2, 0x40a040, 0, 0}, 
		{1, 0x20d020, 2, 0}, 
		{0, 0x208020, 2, 0}, 
		{2, 0x20d020, 0, 0}, 
		{0, 0x208020, 0, 0}, 
		{0, 0x40a040, 0, 0}, 
		{2, 0x40a040, 1, 0}, 
		{0, 0x208020, 0, 0}, 
		{1, 0x40a040, 2, 0}, 
		{0, 0x208020, 0, 0}, 
		{1, 0x40a040, 0, 0}, 
		{1, 0x20d020, 1, 0} 
	};
	private static int groundY;
	protected static boolean splitScreen = false;

	/**
	 * 96 = 3 segments × 32 slices of {left x, right x, row}; -32768 in slot 0 marks a slice that
	 * could not be stored.
	 */
	private static short[][] roadSlices = new short[96][3];
	
	static boolean showHints;
	static boolean showEffects = true;

	/**
	 * Ordinary scenery codes picked at random for either side; 0 leaves that side empty.
	 */
	private static final byte pairCodes[] = {
		1, 2, 0
	};

	static boolean snowing;
	static int skyStyle;
	static int roadColor;
	static int roadEdgeColor;
	static int grassColor;
	static int palette;

	private static ImageFrames skyImage;
	private static ImageFrames skyStrip;
	private static ImageFrames horizonLine;

	private static int sparkCount = 7;
	/**
	 * Three packed scenery bytes per segment; flagCount marks how many are in use for the current
	 * track.
	 */
	private static byte segmentFlags[] = new byte[roadCurve.length * 3];

	private static int[] sceneryRanges;

	private static int flagCount;
	private static ImageFrames sceneryStrip;
	/**
	 * Output of setPolygon, read right after the call to draw the rectangle.
	 */
	private static int polyX;
	private static int polyY;
	private static int polyWidth;
	private static int polyHeight;

	private static long cameraScale;
	private static long cameraScaleY;
	/**
	 * Distance shading from 256 (near) to 0 (far), set by each findRoadSlice call.
	 */
	protected static int fogLevel;

	/**
	 * Start countdown in milliseconds, set to 4200 by startRace; the five lights in drawHud are
	 * derived from it.
	 */
	protected static int startCountdown;                                
	protected static int raceTimer;                                     
	protected static boolean finishing;                                   
	protected static String statusText;                                   
	private static int statusCode, statusTimer, timeoutMark;            

}
