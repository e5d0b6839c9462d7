import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class RaceGame extends MainCanvas
{
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
	
	// Key status variables

	static int keyBits, actionMask, pendingAction;

	// Image frame for the title and background

	static ImageFrames titleSprite, introSprite, backSprite, borderSprite, backdropSprite;

	// Image frames for the menu component

	static ImageFrames optionSprite, selectSprite, arrowSprite;

	// Image frames for pilots

	static ImageFrames pilotsSprite;
	static int pilotFrameW, pilotFrameH;

	// Image frame for others

	static ImageFrames loadingSprite, frameSprite, previewSprite;

	// Digit widths used for displaying numbers and times

	private static final byte[] digitWidths     = {15,  5, 15, 15, 16, 15, 16, 15, 15, 15};
	private static final byte[] timeDigitWidths = { 9,  4,  9,  9,  9,  9,  9,  9,  9,  9, 7};

	// Menu letters

	private static final byte[] wideCharWidths   = { 8,  8,  8,  8,  8,  8,  8,  8,  8,  8,  8,  8,  8,  8, 9,
			 8,  8,  8,  8,  8,  8,  8,  8,  8, 8,  8,  8,  9,
			 8,  8,  8,  8,  4,  8,  8,  8,  8, 8,  8,  8,  8,  8,  6};

	// Letters used for status display

	private static final byte[] letterWidths    = { 6,  6,  6,  6,  6,  6,  6,  6,  6,  6,  2,  2,  6,  6,  6,
			 8,  6,  6,  6,  6,  6,  6,  6,  6,  6,  6,  6,  6,  8,  6,  6,
			 6,  6,  3,  6,  6,  6,  6,  6,  6,  6,  6,  2,  2,  2,  2,  2,
			 6,  3,  3,  4,  4,  3,  6,  6,  5,  3,  6,  2,  4};   

	static TextLayout titleFont, menuFont, timerFont, numberFont;

	// Variables used by the menu system

	static int screenId = -1, prevScreenId = -1, transitionArg = -1;
	static MenuItem confirmingItem = null;
	static int selectedItem, focusIndex = 0, listCount;
	static int selectedTeam, gameMode;
	static boolean waitForOpponent;
	static MenuItem[] currentItems;
	static MenuItem[][] screenItems;

	private static int[] itemSlide = new int[0x11], // item offsets
			barLengths = new int[8];       // screen transition effect
	private static int animState, animIndex, animCount, animElapsed, animRemaining; 

	// Transition states
	//
	// 0 = none (ready state)
	// 1 = items slide in from the left
	// 2 = items slide out to the right, then the pending screen is entered
	// 3 = bars grow, then the pending screen is entered
	// 4 = bars shrink

	private static boolean useDefaultKeys = false; // set when no saved settings were found

	// Menu Screen State Variables

	static int scrollY;                         // race list scroller

	static final byte[] placePoints = { 10,8,6,5,4,3,2,1,0 }; // season play place points
	static int playerRank, selectedRank;        // used during season play
	private static int rowHeight, rowSpacing;
	private static int visibleRows;

	static int splashTimer;

	static Image statsImage;
	static Image lapImage;
	static Image posImage;

	static final int[] lapChoices = {2, 3, 5, 7};

	/**
	 * Team ids in season order; rankOrder[0] is the player's team.
	 */
	private static int[] rankOrder = new int[RaceView.carStats.length];
	/**
	 * Driver ids (team*2 + 0 or 1); their arrangement depends on the switchScreen case that filled
	 * it.
	 */
	private static int[] driverSlots = new int[RaceView.carStats.length * 2];
	private static int[] sortedTeams = new int[RaceView.carStats.length];
	private static int[] sortedDrivers = new int[RaceView.carStats.length * 2];

	static int loadBarOffset = 0;
	static int pendingScreenAction = 0;

	public static void drawStatsBack()

	{
		if( statsImage == null )
			try {
				statsImage = Image.createImage("/stats-back.png");
			} catch (Exception ex) { ex.printStackTrace(); }
		graphics.drawImage(statsImage, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
	
	public static void drawLapBack()
	
	{
		if( lapImage == null )
			try {
				lapImage = Image.createImage("/lap-back.png");
			} catch (Exception ex) { ex.printStackTrace(); }
		graphics.drawImage(lapImage, 0, 84, Graphics.TOP|Graphics.LEFT);
	}

	public static void drawPosBack()
	
	{
		if( posImage == null )
			try {
				posImage = Image.createImage("/pos-back.png");
			} catch (Exception ex) { ex.printStackTrace(); }
		graphics.drawImage(posImage, 0, 51, Graphics.TOP|Graphics.LEFT);
	}

	static void loadFirstSplash()

	{
		introSprite = ImageFrames.createFromFile("/first.png");
		splashTimer = 1500;
		pendingScreenAction = 0;
	}

	static void drawIntroSplash(Graphics g)


	{ 
		clearWhite(g);

		if( introSprite == null )
			return;
		introSprite.drawCentered(g);

		splashTimer -= frameDelay;
		if( splashTimer < 0 ) {
			// The splash image is released before the next screen loads its own.
			introSprite.release();
			introSprite = null;
			gotoScreen(90);
		}
	}

	static void showTitle()

	{
		long startTime = System.currentTimeMillis();

		// Load title sprite
		titleSprite = ImageFrames.createFromFile("/title.png");
		// The title shows for 2000 minus its load time: a 600 load leaves 1400. The minimum of 1
		// matters because drawTitle only counts down, and so only requests the menu resources,
		// while splashTimer > 0.
		splashTimer = Math.max(1, 2000 - (int)System.currentTimeMillis() + (int)startTime);
		
		currentItems = null;
		startSlideIn();
	}

	/**
	 * The countdown requests loadMenuResources through pendingScreenAction 1. Once that has loaded
	 * pilotsSprite and the strips have settled, the main menu opens.
	 */
	static void drawTitle(Graphics g)

	{
		// Once the menu resources are loaded and the strips have settled,
		// go to the main menu.

		if( pilotsSprite != null && animState == 0 ) {
			gotoScreen(0);
			return;

		}

		if( titleSprite == null )
			return;

		// Draw title

		int frameH = titleSprite.getHeight();
		// Example: a 180 pixel high frame gives six strips 30 high.
		int strips = 6, stripH = frameH / strips, y = 0;

		if( animState != 0 ) {
			// Render strips
			for(int i=0, drawY=(208-frameH)/2; i<strips; i++, drawY+=stripH) {
				int x = getSlideOffset(i);
				titleSprite.drawClipped(g, x, drawY, 0, i*stripH, 176, stripH);
			}
		} else {
			// Render as a whole
			g.setClip(0,0,176,208);
			titleSprite.drawCentered(g);
		}

		// Set timer

		if( splashTimer > 0 ) {
			splashTimer -= frameDelay;
			if( splashTimer <= 0 ) {
				splashTimer = 0;

				// Request loading of the menu resources
				pendingScreenAction = 1;
			}
		}

		drawTitleFallback(g);
	}

	static void resetText()
	{
		// Empty the text buffers of the four fonts
		titleFont.setText("");
		menuFont.setText("");
		timerFont.setText("");
		numberFont.setText("");
	}

	static void applySoundSetting()
	{
		SoundManager.setEnabled(MenuItem.values[0] != 0);
	}

	/**
	 * Must follow showTitle, because titleSprite is released here without a null check.
	 */
	static void loadMenuResources()

	{
		ImageFrames.setOffset(0);
		ImageFrames.startProgress(35);

		ImageFrames.advanceProgress();

		// Release the title sprite
		titleSprite.release();
		titleSprite = null;

		// Load sounds
		SoundManager.loadPlayers(1, 5);
		MusicPlayer.loadMidi();
		
		// Load font resources

		menuFont = new TextLayout(wideCharWidths, "ABC?EFGHI?KLMNO?QRS?U?WXYZ0123456789/.", -1);
		titleFont = new TextLayout(letterWidths, "ABC?EFG?I?KLMNO?QRS?U?WXYZ0123456789.,:;!?()<>/*-&\\_'\"", 0);

		titleFont.setSource(ImageFrames.createFromFile("/menu1.png"));
		ImageFrames timerDigits = ImageFrames.createFromFile("/hud1.png");

		timerFont = new TextLayout(timeDigitWidths, "0123456789:", -2);
		menuFont.setSource(ImageFrames.createFromFile("/menu2.png"));

		timerFont.setSource(timerDigits);
		numberFont = new TextLayout(digitWidths, "0123456789", -1);

		numberFont.setSource(ImageFrames.createFromFile("/hud2.png"));

		MenuItem.loadStrings("/text");
		// useDefaultKeys comes from loadSettings, so loadSettings must run first.
		screenItems = MenuItem.loadElements("/menus", useDefaultKeys);

		loadCommonSprites();

		if( screenId == 70 )
			ImageFrames.endProgress();
	}

	static void setDefaultSettings()

	{
		// Key entries are masks tested against keyBits; translateKeys fires a control when any of
		// its bits is pressed.
		MenuItem.values[11] = 20; // accelerate key
		MenuItem.values[15] = 8; // brake key
		MenuItem.values[12] = 1; // steer left key
		MenuItem.values[13] = 2; // steer right key
		MenuItem.values[14] = 0x40000; // refuel key
	}

	static void loadSettings()

	{		
		// On failure only the key entries get defaults; the other entries of values are left as
		// they are.
		if( !loadIntRecord("fastest1_120", MenuItem.values) ) {
			// Could not load settings, set to default
			useDefaultKeys = true;
			setDefaultSettings();
		} 	
	}

	static void saveSettings()

	{
		saveIntRecord("fastest1_120", MenuItem.values);
	}

	static void initGameData()

	{
		// Load the lookup tables
		loadLookupTables();

		loadSettings();
		// Tables load before settings. Screen 80 starts the splash chain 80, 90, 91, 81.
		gotoScreen(80); // First!
	}

	static void clearWhite(Graphics g)

	{
		g.setColor(0xffffff);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
	}

	static void clearBlack(Graphics g)

	{
		g.setColor(0x000000);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
	}

	static void initRankings()

	{
		loadCommonSprites();
		currentItems = null;
		selectedRank = computeSelectedRank();
		playerRank = computePlayerRank();

		// Mark the season as finished
		MenuItem.values[9] = 100;
	}

	static void drawResultScreen(Graphics g)

	{
		// Final season results: the player's driver place and team place

		clearWhite(g);

		if( backSprite != null )
			backSprite.drawCentered(g);

		int tx = getSlideOffset(0);

		// Heading

		menuFont.drawCaption(g, MenuItem.middleStrings[18], tx + 88, 20, Graphics.TOP|Graphics.HCENTER);

		// Draw player's pilot

		drawPilot(g, RaceView.playerCar.driverIndex, tx + 70, 41, false);

		// Ordinal suffix of the driver's place

		switch( (selectedRank + 1) % 10 ) {
		// The suffix follows the last digit of the place: 1 uses label 19, 2 label 20, 3 label 21,
		// others 22. Place 11 also ends in 1 and takes label 19.
		case 1: menuFont.setText(MenuItem.middleStrings[19]); break;
		case 2: menuFont.setText(MenuItem.middleStrings[20]); break;
		case 3: menuFont.setText(MenuItem.middleStrings[21]); break;
		default: menuFont.setText(MenuItem.middleStrings[22]); break;
		}

		int x = tx + 52;

		numberFont.setText("").append(selectedRank + 1);
		numberFont.drawBuffer(g, x, 114, Graphics.BOTTOM);

		menuFont.drawBuffer(g, x + (numberFont.measureText() + 3), 114, Graphics.BOTTOM);

		// Display team name

		menuFont.setText(MenuItem.middleStrings[23]).append(" ").append(RaceView.carBrands[RaceView.playerCar.driverIndex / 2]);
		menuFont.drawBuffer(g, 88, 149, Graphics.HCENTER|Graphics.VCENTER);

		// Display team place

		menuFont.setText("").append(playerRank + 1);

		switch( (playerRank + 1) % 10 ) {
		case 1: menuFont.appendText(MenuItem.middleStrings[19]); break;
		case 2: menuFont.appendText(MenuItem.middleStrings[20]); break;
		case 3: menuFont.appendText(MenuItem.middleStrings[21]); break;
		default: menuFont.appendText(MenuItem.middleStrings[22]); break;
		}

		menuFont.drawBuffer(g, 88, 166, Graphics.HCENTER|Graphics.VCENTER);

		// Draw menu corner decorations

		drawBorderTiles(g);

		// Return to the main menu on key press

		if( keyBits != 0 ) {
			// Cleared so the same press is not handled again on the next screen.
			gotoScreen(0);
			keyBits = 0;
		}
	}

	/**
	 * Must run before drawRaceList, which divides by the rowSpacing set here. scrollY 208 starts
	 * the list just below the screen.
	 */
	static void prepareResults()

	{
		loadCommonSprites();
		currentItems = null;
		scrollY = 208;

		// Give every car without a place one, in order

		int startRank = RaceView.rankBase;
		// Cars without a place are numbered from RaceView.rankBase in array order, so each place
		// from rankBase up is used once.
		for(int i=0; i<RaceView.carCount; i++) {
			Car car = RaceView.cars[i];
			if( car.finishPlace < 0 )
				car.finishPlace = startRank++;
		}

		// In season mode, add to points and stats

		if( gameMode == 1 && RaceView.gameMode == 0 ) {
			for(int i=0; i<RaceView.carCount; i++) {
				Car car = RaceView.cars[i];
				// Places past the table get its last entry, 0, so ninth place and later score
				// nothing.
				MenuItem.values[20+car.driverIndex] += placePoints[Math.min(car.finishPlace, placePoints.length-1)];
			}

			MenuItem.values[9]++;
			MenuItem.values[55] += RaceView.playerCar.bestLapTime;
		}

		// Set cached list line heights, since these don't use standard text sizes
		rowHeight = pilotsSprite.getHeight() / 4;
		rowSpacing = pilotsSprite.getHeight() / 3;
		visibleRows = 208/rowSpacing + 2;

		// Generate default times from the player's, read before player times are cleared
		int playerTime = RaceView.playerCar.bestLapTime;
		for(int i=0; i<RaceView.carCount; i++) {
			Car car = RaceView.cars[i];
			// Player cars get 0. An opponent without a time gets one derived from the player's:
			// with 60000 and i = 3 it lies in 61500..61999.
			if( car.gameActive )
				car.bestLapTime = 0; // player times
			else if( car.bestLapTime == 0 )
				car.bestLapTime = playerTime + 500*i + randomBelow(500); // opponent times randomly generated
		}

	}

	static void loadCommonSprites()

	{

		ImageFrames.compact(RaceView.stage == 0 ? 0 : 2);

		// Sprites of the menu, loaded once from the packed menu data

		if( loadingSprite == null ) {
			ImageFrames.setOffset(0);
			loadResource("/menu");
			borderSprite = ImageFrames.createFromData(0, 0);
			optionSprite = ImageFrames.createSheet(1, 2, 1, 0);
			selectSprite = ImageFrames.createSheet(2, 2, 1, 0);
			arrowSprite = ImageFrames.createSheet(3, 2, 1, 0);
			loadingSprite = ImageFrames.createSheet(4, 1, 2, 0);
			frameSprite = ImageFrames.createFromData(5, 0);
			releaseData();
		}

		// Common sprites

		if( pilotsSprite != null )
			return;

		ImageFrames.setOffset(0);

		// Back sprites and pilot sprites
		backSprite = ImageFrames.createFromFile("/back1.png");
		backdropSprite = ImageFrames.createFromFile("/back2.png");
		pilotsSprite = ImageFrames.createFromFile("/pilots.png");

		// Get pilot dimensions
		pilotFrameW = pilotsSprite.getWidth()/10;
		pilotFrameH = pilotsSprite.getHeight()/4;

		ImageFrames.resetOffset();
	}

	/**
	 * Offsets start one screen width to the left and updateTransition halves them toward 0.
	 * Without an item list six offsets move, the six strips drawTitle uses.
	 */
	static void startSlideIn()

	{
		// Items slide in from the left
		animState = 1;
		animRemaining = 500;
		animIndex = 0;
		animElapsed = 0;

		// currentItems must have at most 17 entries, the length of itemSlide.
		animCount = currentItems == null ? 6 : currentItems.length;

		// Initialize slide offsets
		for(int i=0; i<itemSlide.length; i++)
			itemSlide[i] = -176;
	}

	/**
	 * Offsets start at 0 and grow toward 176. Without an item list ten offsets move.
	 */
	static void startSlideOut()

	{
		// Items slide out to the right
		animState = 2;
		animRemaining = 200;
		animCount = currentItems == null ? 10 : currentItems.length;
		animIndex = animCount-1;
		animElapsed = 0;
		for(int i=0; i<itemSlide.length; i++)
			itemSlide[i] = 0;
	}

	static void drawPilot(Graphics g, int index, int x, int y, boolean right)

	{
		// Draw the pilot's image

		pilotsSprite.drawTile(g, index, 5, 4, x - (right ? pilotFrameW : 0), y);
	}

	static void drawRaceList(Graphics g)

	{
		// Race results list: place, pilot, name, time and points

		// Calculate the range to draw

		int y = scrollY;
		// Rows scrolled above the top are skipped: scrollY -170 with rowSpacing 80 gives iStart 2,
		// drawn from y -10.
		int iStart = Math.max(0, -scrollY/rowSpacing);

		y += iStart*rowSpacing;

		int iEnd = Math.min(RaceView.carCount - iStart, visibleRows);

		// Draw cleared background

		clearWhite(g);

		if( backSprite != null )
			backSprite.drawCentered(g);

		// Enumerate all drivers in visible area

		for(int i=iStart, drawY=y; i<iStart+iEnd; i++, drawY+=rowSpacing) {
			// Find the car of this place by linear search

			Car car = null;
			// Cars are matched by finishPlace, so row i shows place i + 1.
			for(int j=0; j<RaceView.carCount; j++) {
				if( RaceView.cars[j].finishPlace == i ) {
					car = RaceView.cars[j];
					break;
				}
			}

			if( car == null )
				continue;

			// Highlight player's slot

			if( car == RaceView.playerCar ) {
				g.setColor(64, 64, 255);
				g.fillRect(0, drawY + 12, 176, rowHeight - 2);
			}

			// Draw the pilot's face and place

			drawPilot(g, car.driverIndex, 23, drawY + 8 + 1, false);

			numberFont.setText("").append(i + 1);
			numberFont.drawBuffer(g, 9, drawY+12+10, 0);

			// Generate times and points

			String currentPoint = null;
			String driverName = RaceView.carNames[car.driverIndex / 2][car.driverIndex & 1];

			menuFont.setText("");
			RaceView.formatTime(menuFont, null, car.bestLapTime);
			g.setFont(TextLayout.font);
			g.drawString(driverName, 93, drawY+12+8+2, Graphics.TOP|Graphics.LEFT);
			g.setFont(TextLayout.font);
			g.drawString("时间:", 5, drawY+12+38, Graphics.TOP|Graphics.LEFT);
			if (gameMode == 1) {
				currentPoint = String.valueOf(placePoints[Math.min(i, placePoints.length-1)]);
				g.drawString("得分:", 111, drawY+12+38, Graphics.TOP|Graphics.LEFT);
			    g.drawString(currentPoint, 149, drawY+12+38, Graphics.TOP|Graphics.LEFT);
			}

			menuFont.drawBuffer(g, 75, drawY+12+39, 0);

		}

		// Draw menu corner decorations

		drawBorderTiles(g);

		// Update scroller

		if( (keyBits & 4) != 0 )
			scrollY = Math.min(208, scrollY + (frameDelay >> 1));
		else
			scrollY -= (keyBits & 0x10) != 0 ? frameDelay >> 1 : frameDelay >> 5;

		// Continue when the list is scrolled out or on soft key press
		if( !isAnimating() && (iEnd <= 0 || (keyBits & 0x600000) != 0) ) {
			keyBits = 0;
			gotoScreen(59);
		}
	}

	static void updateRaceControls()

	{
		// Update only when the game's running

		if( screenId != 70 )
			return;

		// Update the racing state

		RaceView.updateFrame();
	}

	static void drawScreen(Graphics g)

	{
		handleInput(); // Handle key inputs

		// Draw the loading bar while loading
		if( ImageFrames.progressEnabled ) {
			// While loading, only the bar is drawn and transitions do not advance.
			drawLoadingBar(g);
			return;
		}

		updateTransition(frameDelay);

		// Draw the components and screen of the current screen number

		switch( screenId ) {
		case  0: drawMenuBackground(g); break;
		case  1: drawMenuBackground(g); break;
		case  2: drawMenuBackground(g); break;
		case  3:

			// The sound setting is applied instantly while here

			SoundManager.setEnabled( MenuItem.values[0] != 0 );
			drawBackdrop(g);  // draw options menu
			applySoundSetting();
			break;
		case  4:

			// Team selection for a new season; the other teams are
			// shuffled into the season order.

			drawBackdrop(g);
			drawCarStats(g, 40);
			listCount = RaceView.carBrands.length *2;
			// shuffleSlots puts values[40], the chosen team, first, so writing rankOrder back
			// leaves values[40] as it was and stores the season's team order from values[40] on.
			shuffleSlots(MenuItem.values[40]);
			for( int i=0; i<listCount/2; i++ )
				MenuItem.values[40+i] = rankOrder[i];
			break;
		case  5: drawBackdrop(g); break;
		case  6:
			// Season screen with the player's pilot
			drawMenuBackground(g);
			int tx = animState == 0 ? 0 : getSlideOffset(0);
			int playerSlot = MenuItem.values[51];
			previewSprite = RaceView.carSprites[playerSlot/2];
			if( previewSprite != null ) {
				drawPilot(g, playerSlot, tx + 44, 41-21, true);
				previewSprite.drawFrameCentered(g, 0, tx + 132, 41);
			} else {
				drawPilot(g, playerSlot, tx + 88, 41-21, true);
			}
			break;
		case  7: drawBackdrop(g); drawRankingTable(g); break; // team rankings
		case  8: listCount = RaceView.carStats.length *2; selectedTeam = MenuItem.values[5]; drawBackdrop(g); drawMiniMap(g, 31); break;
		case  9: drawBackdrop(g);  break; 
		case 10: drawMenuBackground(g);  break;
		case 11:
			// Next season race track
			listCount = RaceView.carBrands.length *2;
			selectedTeam = MenuItem.values[40]; 
			drawBackdrop(g);
			drawCountryName(g); 
			break;
		case 12: case 13: drawBackdrop(g); drawRankingPage(g, screenId - 12); break; // driver rankings
		case 14: drawBackdrop(g); drawCarSelect(g); break;
		case 15: drawBackdrop(g); drawCarStats(g, 5); break;
		case 22: drawMenuBackground(g);  break;
		case 28: drawBackdrop(g); drawRankingPage(g, screenId - 26); break;
		case 51: saveSettings(); running = false; break; // Quit the game
		case 52:
			{
				drawBackdrop(g); 
				if (selectedItem == 5) { // last key set
					saveSettings(); // Go back to control settings
					screenId = prevScreenId;
					switchScreen(3);
				} else { 
					drawKeyPrompt(g);
				}
			}
			break; 
		case 64:drawBackdrop(g);drawHelpScreen(g); break;
		case 65:drawBackdrop(g);drawAboutScreen(g); break;
		case 70:

			// Draw the game screen
			SoundManager.stopAll();
			RaceView.renderFrame(g);
			break;

		case 77: drawRaceList(g); break;
		case 78: drawResultScreen(g); break;

		case 80: // Display the first screen
			drawIntroSplash(g);
			break; 

		case 81: // Display the title!
			drawTitle(g);

			break;
		case 90:
			drawSecondSplash(g);
			break;
		case 91:
			drawLogoSplash(g);
			break;
		case 92:
			drawMoreGamesScreen();
			break;
		}

		// Draw menu items

		switch( screenId ) {
		case 51:
		case 52:
		case 70:
		case 77: break; // Skip drawing items on specific screens
		default: drawItems(g); break;
		}

		// Draw transition

		drawBars(g);
	}

	static final void drawMoreGamesScreen()
	{
		drawMoreGamesText();
		// Right soft key: quit
		if( (keyBits & 0x400000) != 0 )
			running = false;

		// Left soft key: open the web page and quit
		if( (keyBits & 0x200000) != 0 ) {
			openWebsite();
			running = false;
		}
	}
	public RaceGame(MIDlet midlet) {
		RaceGame.midlet = midlet;
	}
	public static final void openWebsite()
	{
		try {
			midlet.platformRequest("http://games.example");
		} catch ( ConnectionNotFoundException ex ) { ex.printStackTrace(); }
	}
	static void drawKeyPrompt(Graphics g)

	{
		// Ask for the key of the control being redefined
		String controlName = "";
		String pressKey = "请按一个键"; 
		String accelerate = "加速"; 
		String steerLeft = "左转"; 
		String steerRight = "右转"; 
		String refuel = "加油"; 
		String brake = "刹车"; 

		if (selectedItem == 0)  
			controlName = accelerate; 
		else if (selectedItem == 1) 
			controlName = steerLeft;
		else if (selectedItem == 2) 
			controlName = steerRight;
		else if( selectedItem == 3) 
			controlName = refuel;	
		else if( selectedItem == 4) 
			controlName = brake;	
		menuFont.drawCaption(g, pressKey, 88, 73+10, Graphics.TOP|Graphics.HCENTER);
		menuFont.drawCaption(g, controlName, 88, 114+10, Graphics.TOP|Graphics.HCENTER);

	}

	public static final void drawHelpText(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);

		int count;
		// The upper clamp runs first, so a list shorter than eight lines still starts at 0. Eight
		// lines are drawn at an 18 pixel pitch from y 53.
		if (helpScrollPos + 8 > helpLines.length) {
			helpScrollPos = helpLines.length - 8;
		}
		if (helpScrollPos < 0) {
			helpScrollPos = 0;
		}
		for (count = 0; count < 8 ; count++) {
			if (helpScrollPos+count > helpLines.length - 1) {
				break;
			}
			g.drawString(helpLines[helpScrollPos + count], 88, 23 + count * 18 + 30, Graphics.TOP | Graphics.HCENTER);

		}
	}
	protected static final void updateHelpScroll(Graphics g) {
		if (savedScroll == 0) {
			savedScroll = pendingScroll;
		}
		pendingScroll = 0;
		pendingHold = 0;
		drawHelpText(g);

		// The scroll changes after drawing, so it shows on the next frame, where drawHelpText
		// clamps it.
		if ((keyBits & 4) != 0) { //up
			helpScrollPos--;
		} else if ((keyBits &8) != 0) { //down
			helpScrollPos++;
		}
	}
	static final void drawHelpScreen(Graphics g)

	{

		// Draw help title and scrolling help text
		int x = 0;
		menuLabels[17] = "帮助";
		g.setColor(0, 191, 255);
		g.drawString(menuLabels[17], 88, 31 - 9, Graphics.TOP | Graphics.HCENTER);

		// Display scrolling text
		updateHelpScroll(g);

		// Draw arrows as more text indicators

		if (isAnimating()) {
			return;
		}
		x = 176 - arrowSprite.getFrameWidth(0) - 2;

		arrowSprite.drawFrame(g, helpScrollPos > 0 ? 1 : 0, x, 50-9);

		arrowSprite.drawFrame(g, helpScrollPos < helpLines.length - 8 ? 1 : 0, x, 174-9);

		if ((keyBits & 0x10) !=  0 || (keyBits & 0x400000) != 0) {
			// Back to main menu
			gotoScreen(0);
		}
		if ((keyBits & 0x100000) != 0) {
			keyBits = 0;
			helpPressCount++;
		}
	}

	public static final void drawAboutText(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);

		int count;
		if (aboutScrollPos + 8 > aboutLines.length) {
			aboutScrollPos = aboutLines.length - 8;
		}
		if (aboutScrollPos < 0) {
			aboutScrollPos = 0;
		}
		for (count = 0; count < 8 ; count++) {
			if (aboutScrollPos+count > aboutLines.length - 1) {
				break;
			}
			g.drawString(aboutLines[aboutScrollPos + count], 88, 23 + count * 18 + 30, Graphics.TOP | Graphics.HCENTER);

		}
	}
	protected static final void updateAboutScroll(Graphics g)
	{
		if (savedScroll == 0) {
			savedScroll = pendingScroll;
		}
		pendingScroll = 0;
		pendingHold = 0;
		drawAboutText(g);


		if ((keyBits & 4) != 0) { //up
			aboutScrollPos--;
		} else if ((keyBits &8) != 0) { //down
			aboutScrollPos++;
		}
	}
	static final void drawAboutScreen(Graphics g)

	{

		// Draw about title and scrolling about text
		int x = 0;
		String title = "关于";

		g.setColor(0, 191, 255);
		g.drawString(title, 88, 31 - 9, Graphics.TOP | Graphics.HCENTER);

		// Display scrolling text
		updateAboutScroll(g);

		// Draw arrows as more text indicators

		if (isAnimating()) {
			return;
		}
		x = 176 - arrowSprite.getFrameWidth(0) - 2;

		arrowSprite.drawFrame(g, aboutScrollPos > 0 ? 1 : 0, x, 50-9);

		arrowSprite.drawFrame(g, aboutScrollPos < aboutLines.length - 8 ? 1 : 0, x, 174-9);

		if ((keyBits & 0x10) !=  0 || (keyBits & 0x400000) != 0) {
			// Back to main menu
			gotoScreen(0);
		}
		if ((keyBits & 0x100000) != 0) {
			keyBits = 0;
			helpPressCount++;
		}
	}

	/**
	 * Returns false on the frame it asks for the mini-map, so callers skip what depends on it.
	 */
	static boolean drawMiniMap(Graphics g, int ty)

	{
		// Draw the current track map, requesting it to be built first if needed
		if( pendingScreenAction == 0 && MenuItem.values[6] != RaceView.trackIndex ) {
			pendingScreenAction = 5;
			return false;
		}

		int x = 88 - RaceView.miniMapWidth/2;

		x += getSlideOffset(0);
		g.setClip(x, ty, RaceView.miniMapWidth, RaceView.miniMapHeight);
		RaceView.miniMap.drawImage(g, x, ty);
		g.setClip(0,0,176,208);
		return true;
	}

	static void drawCountryName(Graphics g)

	{
		// Display the name of the current track
		if( !drawMiniMap(g, 10) ) return;

		menuFont.setText(MenuItem.trailingStrings[MenuItem.values[9]-1]);

		int x = getSlideOffset(0)+ 88;
		// drawCountryName translates the name and draws it 30 left of x and 2 above y.
		menuFont.drawCountryName(g, menuFont.toString(), x + 30, 31+21 + 2, 0);
	}

	static void drawStarBar(Graphics g, int count, int x, int y)

	{
		// Draw a characteristic bar
		int w = arrowSprite.getFrameWidth(0);

		// Draw out of 5 star background
		for(int i=0; i<5; i++)
			arrowSprite.drawFrame(g, 0, x + i*w,y);

		// Draw value
		for(int i=0; i<count; i++)
			arrowSprite.drawFrame(g, 1, x + i*w, y);
	}

	/**
	 * listCount must be set, and listCount/2 must not exceed RaceView.carStats.length (at most 32
	 * for the int mask), or the do-loop finds no unused team.
	 */
	static void shuffleSlots(final int team)

	{
		// Put the player's team first and the other teams in random order
		rankOrder[0] = team;
		driverSlots[0] = MenuItem.values[51];
		driverSlots[1] = MenuItem.values[52];
		int bits = 1 << team;

		for( int i=1; i<listCount/2; i++ ) {
			int c = 0;
			do {
				c = randomBelow(RaceView.carStats.length);
			} while( (bits & (1 << c)) != 0 );

			rankOrder[i] = c;
			driverSlots[2*i + 0] = c*2+0;
			driverSlots[2*i + 1] = c*2+1;

			bits |= 1 << c;
		}
	}

	static void drawCarStats(Graphics g, int valueIndex)

	{
		int value = MenuItem.values[valueIndex];
		int offX = getSlideOffset(0);
		int rowY = 41, colX = 13, rowHeightB = 16;

		String accelerationLabel = "加速性能";
		String topSpeedLabel = "最高速度";
		String brakingLabel = "刹车性能";
		String handlingLabel = "操作性能";

		titleFont.drawCaption(g, teamNameLabel, 88+offX, rowY-16, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xffffff);

		colX += offX;
		rowY = 107;
		titleFont.drawCaption(g, accelerationLabel, colX+30, rowY, 0);
		titleFont.drawCaption(g, topSpeedLabel, colX+30, rowY+=rowHeightB, 0);
		titleFont.drawCaption(g, brakingLabel, colX+30, rowY+=rowHeightB, 0);
		titleFont.drawCaption(g, handlingLabel, colX+30, rowY+rowHeightB+1, 0);

		// Draw both pilots of the team side by side

		final byte[] stats = RaceView.carStats[value];

		drawPilot(g, value*2+0, offX+ 35, 41, false);
		drawPilot(g, value*2+1, offX+ 105, 41, false);

		colX = 105 + offX;
		rowY = 102;

		// Draw out of 5 star gauges for attributes

		drawStarBar(g, stats[1], colX-5, rowY);
		drawStarBar(g, stats[2], colX-5, rowY+=rowHeightB);
		drawStarBar(g, stats[3], colX-5, rowY+=rowHeightB);
		drawStarBar(g, stats[4], colX-5, rowY+rowHeightB+1);
	}

	static void drawCarSelect(Graphics g)

	{
		int dx = getSlideOffset(0);
		int team = MenuItem.values[40];
		int side = MenuItem.values[54];
		int slot = (MenuItem.values[40] * 2) + 0;

		// The slot is team*2 + side: team 3 with side 1 gives driver 7, and values[52] then holds
		// the teammate, 6.
		if(side == 1){
			slot = (MenuItem.values[40] * 2) + 1;
		}
		// values[51] and values[52] keep the player's driver and the teammate for season setup.
		MenuItem.values[51] = slot;
		MenuItem.values[52] = slot + (side == 1 ? -1 : 1);

		titleFont.drawCaption(g, driverNameLabel, 88+dx, 30, Graphics.TOP | Graphics.HCENTER);
		titleFont.drawCaption(g, RaceView.carNames[team][side], 88+dx, 83+pilotFrameH + 2 + 6, Graphics.TOP | Graphics.HCENTER);

		pilotsSprite.drawTile(g, slot, 5, 4, 70+dx, 83);
	}

	static void drawRankingTable(Graphics g)

	{
		// Team ranking table
		int spaceY = 16;
		int colX = 10, colX1 = 39, colX2 = 158;

		int offX = getSlideOffset(0);
		int x = colX + offX;

		titleFont.drawCaption(g, rankLabel, x+10, 10, 0);
		titleFont.drawCaption(g, teamNameLabel, colX1 + offX+20+15, 10, 0);
		titleFont.drawCaption(g, scoreLabel, colX2+offX, 10, Graphics.RIGHT);

		// Display ranked team list

		for(int i=0, rowY=29 + 2; i<listCount/2; i++, rowY += spaceY) {
			int team = sortedTeams[i];

			// Highlight the player's team

			if( team == MenuItem.values[40] ) {
				g.setColor(64, 64, 255);
				g.fillRect(0 + offX, rowY - 2, 176, 13);
			}

			// Display place
			titleFont.setText("").append(i+1);
			titleFont.drawBuffer(g, colX+6 +offX, rowY - 5, 0);

			// Display team name and points
			int points = getTeamScore( team );
			titleFont.drawCaption(g, RaceView.carBrands[team], colX1+offX+25, rowY +3, 0 );

			titleFont.setText("").append(points);
			titleFont.drawBuffer(g, colX2+offX, rowY - 5, Graphics.RIGHT);
		}
	}

	static void drawRankingPage(Graphics g, int page)

	{
		// Driver ranking table, ten drivers per page
		int offX = getSlideOffset(0);
		titleFont.drawCaption(g, rankLabel, offX+10+10, 8, 0);
		titleFont.drawCaption(g, driverNameLabel, offX+39+35, 8, 0);
		titleFont.drawCaption(g, scoreLabel, offX+158, 8, Graphics.RIGHT);

		// Ten drivers per page: page 1 shows places 11 to 20, cut at listCount.
		int end = Math.min(10 * (page + 1), listCount);

		for(int i=10*page, rowY=31; i<end; i++, rowY += 16) {
			int driver = sortedDrivers[i];

			// Highlight the player's driver

			if( driver == MenuItem.values[51] ) {
				g.setColor(64, 64, 255);
				g.fillRect(offX, rowY - 9, 176, 13);
			}

			titleFont.setText("").append(i+1);
			titleFont.drawBuffer(g, offX+10+6, rowY - 13, 0);

			int points = MenuItem.values[20 + driver];
			titleFont.drawCaption(g, RaceView.carNames[driver >> 1][driver & 1], offX+39+25, rowY - 5, 0);

			titleFont.setText("").append(points);
			titleFont.drawBuffer(g, offX+158, rowY - 13, Graphics.RIGHT);
		}
	}

	static int getTeamScore(int team)

	{
		// Season points of both drivers of a team
		int driver = team * 2;
		// Example: team 2 adds values[24] and values[25].
		return MenuItem.values[20 + driver] + MenuItem.values[20 + driver + 1];
	}

	/**
	 * Drivers are listed team by team in rankOrder and sorted by points, highest first. Relies on
	 * listCount set by the caller. Returns -1 when the player's driver, values[51], is not listed.
	 */
	static int computeSelectedRank()

	{
		// List the drivers of all season teams
		for(int i=0; i<listCount; i++) {
			int base = rankOrder[i / 2] * 2;
			sortedDrivers[i] = base + (i & 1);
		}

		// Sort drivers by points, highest first
		for(int i=0; i<listCount-1; i++) {
			for(int j=i+1; j<listCount; j++) {
				int first = sortedDrivers[i];
				int second = sortedDrivers[j];
				if( MenuItem.values[20 + first] < MenuItem.values[20 + second] ) {
					sortedDrivers[i] = second;
					sortedDrivers[j] = first;
				}
			}
		}

		// Find the player's driver
		for(int i=listCount-1; i>=0; i--) {
			if( sortedDrivers[i] == MenuItem.values[51] )
				return i;
		}
		return -1;
	}

	static int computePlayerRank()

	{
		// rankOrder[0] is the player's team, so its position after sorting is the team place.
		for(int i=0; i<rankOrder.length; i++)
			sortedTeams[i] = rankOrder[i];

		// Sort teams by points, highest first
		for(int i=0; i<listCount/2-1; i++) {
			for(int j=i+1; j<listCount/2; j++) {
				int first = sortedTeams[i];
				int second = sortedTeams[j];
				if( getTeamScore(first) < getTeamScore(second) ) {
					sortedTeams[i] = second;
					sortedTeams[j] = first;
				}
			}
		}

		// Find the player's team
		for(int i=listCount/2-1; i>=0; i--) {
			if( sortedTeams[i] == rankOrder[0] )
				return i;
		}
		return -1;
	}

	/**
	 * Always reads record id 1. Any failure, including a store that does not exist yet, gives
	 * null.
	 */
	public static final byte[] loadRecord(String s)

	{
		RecordStore rs = null;
		try {
			// With false the store is not created, so a first run ends in the catch.
			rs = RecordStore.openRecordStore(s, false); 
			byte r[] = rs.getRecord(1);
			rs.closeRecordStore();
			return r;
		} catch(Exception ex) {
			try { rs.closeRecordStore(); } catch(Exception e) {}
		}
		return null;
	}

	/**
	 * Overwrites record 1 when the store opens; if opening or setRecord throws, the store is
	 * created and the data added as its first record. Returns false only when that path fails as
	 * well.
	 */
	public static final boolean saveRecord(String s, byte r[])

	{
		try {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(s, false);
				rs.setRecord(1, r, 0, r.length);
			} catch(Exception ex) {
				if( rs != null )
					rs.closeRecordStore();
				rs = RecordStore.openRecordStore(s, true);
				rs.addRecord(r, 0, r.length);
			}

			rs.closeRecordStore();
			return true;
		} catch(Exception ex) {}
		return false;
	}

	/**
	 * Reads back what saveIntRecord wrote: three bytes per int, least significant first. Entries
	 * past the end of a shorter record become 0 and the method still returns true. Only a missing
	 * or unreadable store returns false.
	 */
	static final boolean loadIntRecord(String s, int values[])

	{
		byte buffer[] = loadRecord(s);

		if( buffer != null ) {

			// Read byte array into the integer array in 3-byte segments
			for(int i=0, bp=0; i<values.length; i++, bp+=3) {
				int group;
				// Example: the bytes 00 00 04 give 0x040000, the default refuel key.
				if( bp +3 <= buffer.length )
					group = ((buffer[bp+0] & 0xff) << (8*0))
						  | ((buffer[bp+1] & 0xff) << (8*1))
						  | ((buffer[bp+2] & 0xff) << (8*2));
				else
					group = 0;
				values[i] = group;
			}

			return true;
		}

		return false;
	}

	/**
	 * Each int keeps only its low 24 bits, so stored values must stay in 0..0xFFFFFF; a negative
	 * or larger number reads back changed. This one record holds every entry of MenuItem.values,
	 * key settings and season progress alike.
	 */
	static final void saveIntRecord(String s, int values[])

	{
		// Write integer array into a byte array in 3-byte segments
		byte buffer[] = new byte[3 * values.length];

		for(int i=0, bp=0; i<buffer.length; i+=3, bp++) {
			int group = values[bp];
			buffer[i+0] = (byte) (group & 0xff);
			buffer[i+1] = (byte) (group >> 8 & 0xff);
			buffer[i+2] = (byte) (group >> 16 & 0xff);
		}
		saveRecord(s, buffer);
	}

	/**
	 * The low bit is dropped, so ids 2 and 3 share one rule and 4 and 5 another.
	 * MenuItem.values[9] is the season race counter: 0 means no season, 100 a finished one. Every
	 * other id always asks.
	 */
	static final boolean needsConfirmation(int actionId)

	{
		// Actions 2/3 need confirmation while a season is running,
		// actions 4/5 once the season is finished
		int kind = actionId & ~1;
		if( kind == 2 ) {
			if( MenuItem.values[9] != 0 && MenuItem.values[9] != 100 )
				return true;
			return false;
		}
		if( kind == 4 ) {
			if( MenuItem.values[9] == 100 )
				return true;
			return false;
		}
		return true;
	}

	/**
	 * A value of 1 also returns 0; pickKeyBit only passes non-zero values.
	 */
	public static final int lowestBitIndex(int value)

	{
		// Index of the lowest set bit, 0 if none
		for(int i=0, bit=1; i<32; i++, bit <<= 1) {
			if( (value & bit) != 0 )
				return i;
		}
		return 0;
	}

	/**
	 * Returns one bit so a press defines one control: the lowest of bits 0..4 if any is set, else
	 * the lowest of bits 9..18, else 0.
	 */
	public static final int pickKeyBit(int keys)

	{
		// Single key bit out of the direction/fire keys, else out of the number keys
		int low = keys & 0x1f;
		if( low != 0 )
			return 1 << lowestBitIndex(low);
		int high = keys & 0x7fe00;
		if( high != 0 )
			return 1 << lowestBitIndex(high);
		return 0;
	}

	static final int translateKeys(int keys)

	{
		// Map the configured keys to the race controls
		int bits = 0;
		// Each configured mask maps to its own control bit, so several controls can be held
		// together. A mask with more than one bit fires on any of them.
		if( (keys & MenuItem.values[12]) != 0 )
			bits = 1;       // steer left
		if( (keys & MenuItem.values[13]) != 0 )
			bits |= 2;      // steer right
		if( (keys & MenuItem.values[11]) != 0 )
			bits |= 4;      // accelerate
		if( (keys & MenuItem.values[15]) != 0 )
			bits |= 8;      // brake
		if( (keys & MenuItem.values[14]) != 0 )
			bits |= 0x10;   // refuel

		// Accelerate automatically when option 1 is off
		int result = bits | (MenuItem.values[1] == 0 ? 4 : 0);
		// While RaceView.startCountdown is non-zero no control reaches the race, not even the automatic
		// accelerate.
		return RaceView.startCountdown == 0 ? result : 0;
	}

	static final int nextScreenFromMode()

	{
		int next;
		// The season-over check comes first so the results screen wins over the mode checks.
		// Season play saves here so points survive a restart.
		if( MenuItem.values[9] > RaceView.seasonLength && gameMode == 1 )
			next = 78;
		else if( RaceView.gameMode == 1 )
			next = 75;
		else if( gameMode == 0 )
			next = 8;
		else if( gameMode == 1 ) {
			saveSettings();
			next = 6;
		} else if( gameMode == 2 )
			next = 20;
		else
			next = 0;
		return next;
	}

	static final void moveFocus(int dir)

	{
		keyBits = 0;
		// Adding the length before the modulo keeps the result non-negative: focus 0 of 4 items
		// with dir -1 gives 3.
		focusIndex = (focusIndex + currentItems.length + dir) % currentItems.length;
	}

	static final void handleInput()

	{
		// No key is acted on while a transition runs.
		if( animState != 0 )
			return;

		switch( screenId ) {
		case 52:
			{
				// Redefine the next control key
				int key = pickKeyBit(keyBits);
				// A key already given to an earlier control in this pass is ignored and the same
				// control is asked again. Controls go to values[11 + selectedItem] in the order
				// accelerate, steer left, steer right, refuel, brake, matching setDefaultSettings
				// and drawKeyPrompt. drawScreen saves and leaves once selectedItem reaches 5.
				if( key != 0 ) {
					keyBits = 0;
					for(int i=0; i<selectedItem; i++) {
						if( MenuItem.values[11 + i] == key )
							return;
					}
					MenuItem.values[11 + selectedItem] = key;
					selectedItem++;
				}
				return;
			}
		case 70:
			// The left soft key leaves the race for the pause menu: 22 in gameMode 2, otherwise
			// 10.
			if( (keyBits & 0x200000) != 0 ) {
				keyBits = 0;
				if( gameMode == 2 )
					gotoScreen(22);
				else
					gotoScreen(10);
			}
			// Recomputed every frame from the raw keys, so releasing a key clears its control.
			actionMask = translateKeys(keyBits);
			return;
		default:
			if( currentItems == null )
				return;
			if( confirmingItem == null ) {
				if( screenId != 15 && screenId != 3 && screenId != 4 && screenId != 14 && screenId != 8 && screenId != 12 && screenId != 13 && screenId != 7 ) {
					if( screenId != 64 && screenId != 65 ) {
						// Soft keys are rewritten as a fire press (bit 0x10) after the focus is
						// moved to the last item or the button before it. The fire handling below
						// then runs the chosen item.
						if( (keyBits & 0x200000) != 0 ) {
							if( (keyBits & 0x400000) != 0 && screenId != 10 && screenId != 0 && screenId != 1 && screenId != 3 && screenId != 6 && screenId != 9
									&& screenId != 11 ) {
								focusIndex = currentItems.length - 1;
							} else if( currentItems.length > 1 && currentItems[currentItems.length - 2].isSelectable() ) {
								focusIndex = currentItems.length - 2;
							}
							keyBits = 16;
						}
					} else if( (keyBits & 0x400000) != 0 ) {
						if( (keyBits & 0x400000) != 0 && screenId != 10 && screenId != 0 && screenId != 1 && screenId != 3 && screenId != 6 && screenId != 9
								&& screenId != 11 ) {
							focusIndex = currentItems.length - 1;
						} else if( currentItems.length > 1 && currentItems[currentItems.length - 2].isSelectable() ) {
							focusIndex = currentItems.length - 2;
						}
						keyBits = 16;
					}
				} else if( (keyBits & 0x600000) != 0 ) {
					if( (keyBits & 0x400000) != 0 && screenId != 10 && screenId != 0 && screenId != 1 && screenId != 3 && screenId != 6 && screenId != 9 && screenId != 11 ) {
						focusIndex = currentItems.length - 1;
					} else if( currentItems.length > 1 ) {
						MenuItem backItem = currentItems[currentItems.length - 2];
						if( (screenId == 3 && focusIndex == 4) || focusIndex == 5 ) {
							if( backItem.isSelectable() && (keyBits & 0x400000) != 0 )
								focusIndex = currentItems.length - 2;
						} else if( backItem.isSelectable() ) {
							focusIndex = currentItems.length - 2;
						}
					}
					keyBits = 16;
				}

				MenuItem item = currentItems[focusIndex];
				// && binds tighter than ||. Left and right move the focus only on buttons; on
				// options they change the value further down.
				if( (keyBits & 4) != 0 || (keyBits & 1) != 0 && item.isSelectable() ) {
					moveFocus(-1);
					return;
				}
				if( (keyBits & 8) != 0 || (keyBits & 2) != 0 && item.isSelectable() ) {
					moveFocus(1);
					return;
				}
				if( (keyBits & 0x10) != 0 ) {
					keyBits = 0;
					// When confirmation is needed the item is parked in confirmingItem and
					// drawItems shows its dialog instead of leaving the screen.
					if( item.hasDialog() ) {
						if( needsConfirmation(item.flags) ) {
							confirmingItem = item;
							return;
						}
						gotoScreen(item.target);
						return;
					}
					gotoScreen(item.target);
					System.out.println(item.target);
					return;
				}
				if( ((keyBits & 1) != 0 || (keyBits & 2) != 0) && item.isSelecting() ) {
					int dir = (keyBits & 1) != 0 ? -1 : 1;
					keyBits = 0;
					item.shiftSelection(dir);
					return;
				}
			} else {
				// A confirmation dialog is shown
				int action = -1;
				// Fire or the left soft key confirms; the right soft key alone cancels.
				// handleMenuAction clears confirmingItem either way.
				if( (keyBits & 0x200000) == 0 && (keyBits & 0x10) == 0 ) {
					if( (keyBits & 0x400000) != 0 ) {
						action = confirmingItem.cancelAction;
						keyBits = 0;
					}
				} else {
					action = confirmingItem.confirmAction;
					keyBits = 0;
				}
				if( action >= 0 )
					handleMenuAction(action);
			}
			return;
		}
	}

	/**
	 * Negative ids are ignored. The current screen picks the effect: some switch at once, some
	 * close with bars, the rest slide their items out. The switch then happens in updateTransition
	 * when the effect ends.
	 */
	static final void gotoScreen(int id)

	{
		// Start the transition effect that leads to the given screen
		if( id < 0 )
			return;
		// Holds the target until the closing effect ends.
		transitionArg = id;
		switch( screenId ) {
		case -1:
		case 2:
		case 19:
		case 52:
		case 55:
		case 56:
		case 57:
		case 76:
		case 80:
			switchScreen(id);
			return;
		case 9:
		case 11:
		case 59:
		case 77:
		case 78:
		case 81:
			startBarsIn();
			return;
		// The race screen closes with bars only after RaceView.finishing is set; otherwise it
		// switches at once.
		case 70:
			if( RaceView.finishing ) {
				startBarsIn();
				return;
			}
			switchScreen(id);
			return;
		default:
			startSlideOut();
			return;
		}
	}

	/**
	 * Screens below 18 own an item list in screenItems; all others have none.
	 */
	static final void switchScreen(int id)

	{
		if( id < 0 )
			return;
		stopAnimation();
		try {
			switch( id ) {
			case 6:
				// No season running yet: start a new one
				if( MenuItem.values[9] == 0 )
					id = 4;
				break;
			// Goes back to the screen that opened this one without changing prevScreenId; 50 also
			// saves.
			case 50:
			case 54:
				if( id == 50 )
					saveSettings();
				screenId = prevScreenId;
				currentItems = screenItems[screenId];
				focusIndex = 0;
				return;
			// Keeps prevScreenId and the current items so drawScreen can return through
			// switchScreen(3) when every key is set.
			case 52:
				screenId = id;
				selectedItem = 0;
				return;
			// Resolved here, so 59 never becomes the current screen.
			case 59:
				screenId = nextScreenFromMode();
				id = screenId;
				break;
			default:
				break;
			}
		} catch (Exception ex) {}
		prevScreenId = screenId;
		screenId = id;
		focusIndex = 0;
		// loadCommonSprites returns early when the sprites are already present, so calling it on
		// every list screen only costs a check.
		if( screenId < 18 ) {
			if( screenId != 3 && screenId != 10 && screenId != 22 )
				loadCommonSprites();
			currentItems = screenItems[screenId];
		} else {
			currentItems = null;
		}
		if( screenId == 10 )
			MusicPlayer.startPlayer(0, -1);

		switch( screenId ) {
		case 0:
			return;
		case 2:
			gameMode = 2;
			return;
		case 4:
			// Reset the season
			RaceView.stage = 0;
			// Points live at values[20 + driver], two drivers per team. The counter starts at 1
			// because case 11 uses values[9] - 1 as the track.
			for(int i=0; i<RaceView.carStats.length * 2; i++)
				MenuItem.values[20 + i] = 0;
			MenuItem.values[9] = 1;
			MenuItem.values[55] = 0;
			return;
		case 6:
			gameMode = 1;
			listCount = RaceView.carBrands.length * 2;
			// Drivers are stored in pairs: team rankOrder[i] fills slots 2i and 2i+1. Slots 0 and
			// 1 are then forced to the player's chosen drivers.
			for(int i=0; i<listCount/2; i++) {
				rankOrder[i] = MenuItem.values[40 + i];
				driverSlots[2*i + 0] = rankOrder[i]*2 + 0;
				driverSlots[2*i + 1] = rankOrder[i]*2 + 1;
			}
			driverSlots[0] = MenuItem.values[51];
			driverSlots[1] = MenuItem.values[52];
			return;
		case 7:
			computePlayerRank();
			return;
		case 8:
			RaceView.stage = 0;
			MenuItem.values[6] = 0;
			RaceView.trackIndex = -1;
			gameMode = 0;
			return;
		case 9:
			{
				// Player's team first, then the others in random order
				int team = MenuItem.values[5];
				// The first half holds each team's first driver and the second half the other.
				// With listCount 20, slot 0 holds team*2 and slot 10 holds team*2+1.
				int half = listCount / 2;
				driverSlots[0] = team * 2;
				driverSlots[half] = team * 2 + 1;
				int bits = 1 << team;
				for(int i=1; i<half; i++) {
					int c;
					do {
						c = randomBelow(RaceView.carStats.length);
					} while( (bits & (1 << c)) != 0 );
					driverSlots[i] = c*2 + 0;
					driverSlots[i + half] = c*2 + 1;
					bits |= 1 << c;
				}
				break;
			}
		case 10:
			currentItems = screenItems[10];
			return;
		case 11:
			MenuItem.values[6] = MenuItem.values[9] - 1;
			RaceView.trackIndex = -1;
			return;
		case 12:
		case 13:
			computeSelectedRank();
			return;
		case 14:
			MenuItem.values[54] = 0;
			return;
		case 15:
			RaceView.stage = 0;
			return;
		case 64:
			helpPage = 0;
			helpPressCount = 0;
			menuFont.configure(26, 41, 140, 124, 0);
			menuFont.addLines(MenuItem.leadingStrings);
			return;
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
			// Set up the race field
			RaceView.clearCars();
			if( screenId == 74 ) {
				RaceView.addPlayerCar(selectedTeam);
				RaceView.lapCount = 1;
				RaceView.snowing = (nextRandom() & 1) != 0;
			} else {
				// At most 20 cars, which keeps the used-slot mask inside an int.
				listCount = Math.min(20, listCount);
				// The player starts at a random place on 72, on 75 from the place it took in the
				// pre-race (its rank from sortCarsByPosition), and last otherwise.
				int playerPos = screenId == 72 ? randomBelow(listCount) : screenId == 75 ? RaceView.playerCar.rank : listCount - 1;
				// Bit 0 starts set so driverSlots[0], the player's driver, is never given to an
				// opponent. The empty-bodied loop redraws until it finds a free slot.
				int used = 1;
				for(int i=0; i<listCount; i++) {
					if( i == playerPos ) {
						RaceView.addPlayerCar(driverSlots[0]);
					} else {
						int slot;
						for(slot = 0; (used & (1 << slot)) != 0; slot = randomBelow(listCount)) {}
						used |= 1 << slot;
						RaceView.addCar(driverSlots[slot]);
					}
				}
				// values[4] indexes lapChoices: 1 gives 3 laps. Screen 71 always runs one lap.
				RaceView.lapCount = screenId == 71 ? 1 : lapChoices[MenuItem.values[4]];
				// values[7] of 0 picks at random; 1 gives true and 2 false.
				RaceView.snowing = (MenuItem.values[7] == 0 ? nextRandom() & 1 : 2 - MenuItem.values[7]) != 0;
			}
			RaceView.gameMode = screenId == 74 ? 2 : screenId == 71 ? 1 : 0;
			if( RaceView.stage == 0 && gameMode == 1 && screenId != 71 && screenId != 74 )
				RaceView.stage = 1;
			// All setup screens end on the race screen. Falling into case 70 sets
			// pendingScreenAction 2, so processPendingAction calls RaceView.startRace.
			screenId = 70;
			// fall through
		case 70:
			pendingScreenAction = 2;
			return;
		case 76:
			screenId = 70;
			return;
		case 77:
			prepareResults();
			return;
		case 78:
			initRankings();
			return;
		case 80:
			loadFirstSplash();
			return;
		case 81:
			showTitle();
			return;
		case 90:
			loadSecondSplash();
			return;
		case 91:
			loadLogoSplash();
			break;
		default:
			break;
		}
	}

	 static void drawBars(Graphics g)

	{
		switch( animState ) {
		default:
			break;

		case 3:
		case 4:

			// A number of vertical bars across the screen

			g.setColor(0);

			// Eight bars at a 26 pixel pitch, each drawn 2 pixels wider than its width so
			// neighbours overlap.
			for(int i=0, x=0; i<8; i++, x += 26) {
				int w = barLengths[i];
				if( w > 0 )
					g.fillRect(x, 0, w + 2, 208);
			}

			break;
		}
	}

	/**
	 * Returns true while an effect is still running. When the time runs out, states 2 and 3 switch
	 * to transitionArg and start the reverse effect; states 1 and 4 simply stop.
	 */
	static boolean updateTransition(int frameDelay)

	{
		// Update slide animations

		if( animState == 0 ) return false;

		animElapsed += frameDelay;

		switch( animState ) {
		case 1:

			// Items slide in from the left
			if( animElapsed > 100 ) {
				animElapsed = 0;
				// A new item starts moving every 100 of elapsed frameDelay. Offsets halve each
				// frame: -176, -88, -44 and on to 0, because integer division rounds toward zero.
				animIndex = Math.min(animCount-1, animIndex+1);
			}

			for(int i=0; i<=animIndex; i++) 
				itemSlide[i] /= 2;

			break;

		case 2:

			// Items slide out to the right
			if( animElapsed > 100 ) {
				animElapsed = 0;
				animIndex = Math.max(0, animIndex-1);
			}

			// The gap to 176 halves each frame: 0, 88, 132, 154 and so on.
			for(int i=animCount-1; i>=animIndex; i--)
				itemSlide[i] += (176 - itemSlide[i]) / 2;

			break;

		case 3:
			// Bars expand
			animIndex = Math.min(8, animIndex+1);
			// One more bar joins each frame. Widths run 13, 19, 22, 24, 25 and stop at 25, since
			// (26-25)/2 is 0; drawBars adds 2 to cover the rest.
			for(int i=0; i<animIndex; i++)
				barLengths[i] += (26 - barLengths[i]) / 2;

			break;

		case 4:
			// Bars contract
			animIndex = Math.min(8, animIndex+1);
			// Halving from 26 gives 13, 6, 3, 1, 0.
			for(int i=0; i<animIndex; i++)
				barLengths[i] /= 2;

			break;
		}

		// We still have animations

		animRemaining -= frameDelay;
		if( animRemaining < 0 ) {
			animRemaining = 0;
			if( animState == 2 ) {
				animState = 0;
				switchScreen(transitionArg);
				startSlideIn();
				return false;
			} else if( animState == 3 ) {
				animState = 0;
				switchScreen(transitionArg);
				startBarsOut();
				return false;
			}
			animState = 0;
			return false;
		}
		return true;
	}

	/**
	 * Gives 0 when idle, so callers can add it without checking the state. index must be below 17,
	 * the length of itemSlide.
	 */
	static final int getSlideOffset(int index)

	{
		// Returns item slide effect offsets
		if( animState == 0 ) return 0;
		return itemSlide[index];
	}

	static final boolean isAnimating()

	{
		// A transition is currently running
		if( animState != 0 ) return true;
		return false;
	}
	
	static final void startBarsIn()

	{
		animState = 3;
		animRemaining = 1000;
		animIndex = 0;
		animElapsed = 0;

		for(int i=0; i<8; i++)
			barLengths[i] = 0;
	}

	 static final void startBarsOut()

	{
		animState = 4;
		animRemaining = 1000;
		animIndex = 0;
		animElapsed = 0;

		for(int i=0; i<8; i++)
			barLengths[i] = 26;
	}

	static final void stopAnimation()

	{
		// Stop all animation instantly
		for(int i=0; i<itemSlide.length; i++)
			itemSlide[i] = 0;
		animState = 0;
		animRemaining = 0;
	}
	 static void drawBorderTiles(Graphics g)

	{
		int x, y;

		// Tile the top and bottom edges
		y = 208 - borderSprite.getHeight();
		for(x=0; x < 176; x += borderSprite.getWidth()) {
			borderSprite.drawImage(g, x, 0);
			borderSprite.drawImage(g, x, y);
		}
	}

	static void drawFittedBackground(Graphics g, ImageFrames sprite)
	{
		if( sprite == null || sprite.isFree() ) {
			// use solid black
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			return;
		}

		int mx, my;

		// Margins get one extra pixel to hide rounding: a 200 high image gives (208-200)/2 = 4,
		// filled as 5.
		if( (my = (208 - sprite.getHeight()) >> 1) > 0 ) {
			my++;

			// Fill top and bottom
			g.setColor(0);
			g.fillRect(0, 0, 176, my);
			g.fillRect(0, 208-my, 176, my);
		}

		// Fill left and right
		if( (mx = (176 - sprite.getWidth()) >> 1) > 0 ) {
			mx++;

			g.setColor(0);
			g.fillRect(0, 0, mx, 208);
			g.fillRect(176-mx, 0, mx, 208);
		}

		sprite.drawCentered(g);
	}

	 static void drawMenuBackground(Graphics g)

	{
		g.setClip(0, 0, 176, 208);
		drawFittedBackground(g, backSprite);
		// Draw menu corner decorations
		drawBorderTiles(g);
	}
	
	static void drawBackdrop(Graphics g)
	{
		drawFittedBackground(g, backdropSprite);
	}
	
	 static void drawItems(Graphics g)

	{
		// Draw each menu item

		if( currentItems == null ) return;
		if( animState == 0 )
			MenuItem.offsetX = 0; // zero offset

		for(int i=0; i<currentItems.length; i++) {
			if( animState != 0 )
				MenuItem.offsetX = getSlideOffset(i);

			currentItems[i].drawByState(g, i == focusIndex ? 1 : 0);
		}

		// Draw the confirmation dialog

		if( confirmingItem != null )
			confirmingItem.drawDialog(g);
	}

	 static void drawLoadingBar(Graphics g)

	{
		// Draw the loading bar and the loading caption
		ImageFrames sprite;
		int progress, maxX, y;
		String s;

		if( screenId == 70 && (sprite = loadingSprite) != null && !sprite.isFree() && g != null ) {
			s = "正 在 加 载";

			maxX = sprite.getFrameWidth(0);
			int h = sprite.getFrameHeight(0);
			int x = (176 - maxX) / 2;
			y = 208 - h - 3;

			// Draw loading bar at the center-bottom of the screen
			progress = ImageFrames.getProgressPercent() * maxX / 100;

			// On the race screen the fill comes from ImageFrames: 40 percent of a 120 wide bar
			// fills 48 pixels. Frame 0 shows the filled part and frame 1 the rest.
			g.setClip(x, y, progress, h);
			sprite.drawFrame(g, 0, x, y);

			g.setClip(x + progress, y, maxX - progress, h);
			sprite.drawFrame(g, 1, x, y);

			g.setClip(0, 0, 176, 208);

			menuFont.drawCaption(g, s, 88, y - 12, Graphics.BOTTOM | Graphics.HCENTER);
		} else if( screenId == 81 && (sprite = loadingSprite) != null && !sprite.isFree() && g != null ) {
			s = "正 在 加 载";

			maxX = sprite.getFrameWidth(0);
			int h = sprite.getFrameHeight(0);
			int x = (176 - maxX) / 2;
			y = 208 - h - 3;

			// Draw loading bar at the center-bottom of the screen
			progress = loadBarOffset;

			g.setClip(x, y, progress, h);
			sprite.drawFrame(g, 0, x, y);

			g.setClip(x + progress, y, maxX - progress, h);
			sprite.drawFrame(g, 1, x, y);

			g.setClip(0, 0, 176, 208);

			menuFont.drawCaption(g, s, 88, y - 12, Graphics.BOTTOM | Graphics.HCENTER);
			// On the title screen the bar moves 50 pixels a frame; after three frames it reaches
			// 150 and loading progress ends.
			loadBarOffset += 50;
			if( loadBarOffset == 150 ) {
				ImageFrames.endProgress();
				loadBarOffset = 0;
			}
		}
	}

	 static void processPendingAction()

	{
		switch( pendingScreenAction ) {
		case 0: return;
		case 1: loadMenuResources(); break;
		case 2: RaceView.startRace(); break;
		// Builds the mini-map for the track in values[6]; drawMiniMap keeps asking until
		// RaceView.trackIndex matches.
		case 5:
			RaceView.trackIndex = MenuItem.values[6];
			RaceView.loadTrack(RaceView.trackIndex);
			RaceView.buildMiniMap();
			break;
		}

		pendingScreenAction = 0;
	}

	public static MIDlet midlet;
	static int helpPage, helpPressCount;
	static String[] menuLabels = new String[41]; // Currently Only used for help menu labels
	static String[] helpLines = {
		"在冠军赛里,你可以",
		"在全世界任何赛道上",
		"比赛或者也可以选择",
		"单独比赛模式并选取",
		"任何赛道进行快速比",
		"赛,你可以在设置菜",
		"单里设定游戏里的操",
		"作键。当然，在任何",
		"时候,只要你愿意都",
		"可以恢复操作键的",
		"默认设置.你可以按",
		"以下按键进行","游戏操作","4键或左键或自定义"," 键:左转方向盘",
		"6键或右键或自定义"," 键:右转方向盘",
		"8键或下键或自定义"," 键：刹车",
		"2键或上键或自定义"," 键：加速",
		"在游戏中的加油站","位置：按9键或自定"
			,"义键: 加油","按左软键:确定/选择"
				,"游戏中暂停游戏,","返回主菜单.",
				"按右软键:返回 "
	};

	static int helpScrollPos = 0;
	protected static int savedScroll = 0;
	public static int pendingScroll = 0;
	public static int pendingHold = 0;
	static int aboutScrollPos = 0;
	static String[] aboutLines = {
		"游  戏  名  称","电光火石-极速F1","容量：130kb","版本号：1.0.0","提  供  厂  商","Examplesoft","发行商：示例公司", "客  服  电  话","010-00000000",
		"客  服  EMAIL","support.studio","@mail.example","WEB  地  址","http://","www.publisher.example", 
	};
	static String rankLabel = "排名";
	static String teamNameLabel = "赛队名称";
	static String driverNameLabel = "赛手名称";
	static String scoreLabel = "分数";
	static final void loadSecondSplash() {
		introSprite = ImageFrames.createFromFile("/second.png");

		splashTimer = 1500;
		pendingScreenAction = 0;
	}

	static final void loadLogoSplash() {
		introSprite = ImageFrames.createFromFile("/logo.png");
		splashTimer = 1500;
		pendingScreenAction = 0;
	}

static final void drawSecondSplash(Graphics g)


	{
		if( introSprite == null )
			return;
		introSprite.drawCentered(g);

		splashTimer -= frameDelay;
		if( splashTimer < 0 ) {
			introSprite.release();
			introSprite = null;
			gotoScreen(91);
		}
	}
static final void drawLogoSplash(Graphics g)


	{
		clearBlack(g);

		if( introSprite == null )
			return;
		introSprite.drawCentered(g);

		splashTimer -= frameDelay;
		if( splashTimer < 0 ) {
			introSprite.release();
			introSprite = null;
			gotoScreen(81);
		}
	}

	 static void handleMenuAction(int outcome)

	{
		// Perform the menu item chosen
		switch( outcome ) {
		case 1: setDefaultSettings(); saveSettings(); break; // restore default keys
		case 2: gotoScreen(6); break;
		case 6: gotoScreen(0); break;
		case 7: saveSettings(); break;
		case 8: running = false; break; // quit
		case 9: gotoScreen(4); break;

		case 10:
			if( gameMode == 0 ) // single race
				gotoScreen(1);
			else
				// season
			if( gameMode == 1 )
				gotoScreen(6);
			else
				gotoScreen(0);

			break;

		case 11:
			saveSettings();
			gotoScreen(0);
			break;

		case 13: gotoScreen(nextScreenFromMode()); break;
		}

		confirmingItem = null;
	}

	private static Random random = new Random();

	/**
	 * Uses java.util.Random, not the seeded generator below. (max + 1 - min) must be positive; the
	 * 16-bit mask keeps the remainder non-negative.
	 */
	public static final int randomFromSystem(final int min, final int max)

	{
		// Random integer between min and max inclusive; only valid for
		// small non-negative ranges
		return min + (random.nextInt() & 0xffff) % (max + 1 - min);
	}
	
	/**
	 * Masked to 48 bits, the state width nextRandomBits works in.
	 */
	public static long rngState = ( System.currentTimeMillis() ^ 0x5DEECE66DL ) & ((1L << 48) - 1);

	public static final int nextRandomBits( final int numBits )

	{
		// 48-bit linear congruential step with the same multiplier and increment as
		// java.util.Random; the top numBits bits of the state are returned.
		rngState = (rngState * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int)(rngState >>> (48 - numBits));
	}

	public static final int nextRandomInt( final int n )

	{
		// For a power-of-two n the high bits are scaled directly: n = 8 keeps the top three of the
		// 31 bits. n must be positive; 0 also passes this test and yields 0.
		if ( (n & -n) == n )  // i.e., n is a power of 2
			return (int)((n * (long)nextRandomBits(31)) >> 31);

		int bits, val;
		// Rejection loop: when bits falls in the incomplete last block of n values, bits - val +
		// (n-1) overflows negative and a new draw is taken, so each result in 0..n-1 is equally
		// likely.
		do
			val = (bits = nextRandomBits(31)) % n;
		while (bits - val + (n-1) < 0);
		return val;
	}

	public static final int nextRandom()
	{
		return nextRandomBits( 31 );
	}

	public static final int randomBelow(final int upper)

	{
		// Returns random integer from 0 up to, not including, upper
		return nextRandomInt( upper );
	}

	/**
	 * Example: randomFromSeed(1, 6) adds 1 to nextRandomInt(6).
	 */
	public static final int randomFromSeed(final int lower, final int upper)

	{
		// Generate random number between a and b inclusive
		return lower + nextRandomInt(upper + 1 - lower);
	}

	public static final int clamp(int val, final int min, final int max)

	{
		// Clamp a value to range min to max
		if( val < min ) return min;
		if( val > max ) return max;
		return val;
	}

	/**
	 * 256 is a full turn, 128 a half and 64 a quarter. dist comes out close to the vector length,
	 * so i is about 256 * |dx| / length. dx and dy must stay small enough that dx*dx + dy*dy and
	 * dx << 8 fit in an int. Example: dx 100, dy 0 gives n 39 and dist 99.
	 */
	public static final int angleOf(int dx, int dy)

	{
		// Calculates the angle (0-255) of the vector dx,dy

		final int dist = integerSqrt((dx * dx + dy * dy) >> 8);
		if (dist == 0) {
			return 0;
		}

		final int i = Math.abs((dx << 8) / dist);

		int angle = angleTable[i];

		angle >>= 2;

		// The table gives the first-quadrant angle and the signs of dx and dy mirror it; dx < 0
		// with dy >= 0 gives 128 - angle.
		if (dy >= 0) {
			if (dx >= 0) {
				return angle;
			}
			return 128 - angle;
		}
		else {
			if (dx >= 0) {
				return 256 - angle;
			}
			else {
				return 128 + angle;
			}
		}
	}

	/**
	 * Returns about 16 * sqrt(n). Example: n = 39 gives 99, since sqrt(9984) is about 99.9.
	 */
	public static final int integerSqrt(final int n)
	{
		// Square root of n*256 by six Newton iterations

		long x, npx;

		x = n;

		npx = x << 8;

		// Zero returns before the first division by x.
		if(x == 0) return 0;


		// + binds tighter than >>, so each line is (x + npx/x) / 2. From n = 39 the estimates run
		// 147, 107, 100, 99, 99, 99.
		x = x + npx / x >> 1;
		x = x + npx / x >> 1;
		x = x + npx / x >> 1;
		x = x + npx / x >> 1;
		x = x + npx / x >> 1;
		x = x + npx / x >> 1;

		return (int) x;
	}

	public static final int signum(final int n)
	{
		if (n < 0) {
			return -1;
		}
		if (n > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * The result is the shortest turn from angle1 to angle2, positive when angle2 lies ahead.
	 * Example: 250 to 10 differs by 240, which wraps to 16 and is returned as +16; 10 to 250 gives
	 * -16.
	 */
	public static final int angleDelta(final int angle1, final int angle2)

	{
		// This returns the signed difference between 2 angles (from -128 to 128)


		int difference = Math.abs(angle1 - angle2);

		if (difference <= 128) {

			if (angle2 > angle1) {
				return difference;
			}
			return -difference;
		}
		else {
			difference = 256 - difference;

			if (angle2 > angle1) {
				return -difference;
			}
			return difference;
		}
	}
	
	public static short[] cosTable, angleTable;

	/**
	 * The file holds one int that is skipped, then a u16 count followed by that many signed shorts
	 * for cosTable, then a u16 count followed by that many unsigned bytes for angleTable. The
	 * reads must stay in this order.
	 */
	public static final void loadLookupTables() {
		// Read table file
		openResource("/s");
		
		// Skip the leading int
		readInt();
		
		cosTable = new short[readUnsignedShort()];
		for(int i=0; i<cosTable.length; i++)
			cosTable[i] = readShort();
		
		// Angle lookup table

		angleTable = new short[readUnsignedShort()];
		for (int i = 0; i < angleTable.length; i++) {
			angleTable[i] = (short) readUnsignedByte();
		}
		closeResource();
	}

	static final void drawTitleFallback(Graphics g) {
		try {
			g.setColor(0);
			g.setClip(0, 0, 176, 208);
			g.drawImage(Image.createImage("/title.png"), 0, 0, 0);

		} catch (Exception ex) { }
	}

	public final static void drawMoreGamesText()
	{
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setFont(smallFont);
		graphics.setColor(255,255,255);
	  graphics.drawString("感谢使用示例公司", 88, 50, Graphics.TOP|Graphics.HCENTER);
		graphics.drawString("产品更多精彩游戏过", 88, 70, Graphics.TOP|Graphics.HCENTER);
		graphics.drawString("来看！左软键看看 ", 88, 90, Graphics.TOP|Graphics.HCENTER);
		graphics.drawString("右软键不看退出游戏", 88, 110, Graphics.TOP|Graphics.HCENTER);
		graphics.setColor( 0x0e2619 );
		graphics.fillRect(0, 188, 176, 20);
	  graphics.setFont(smallFont);
    graphics.setColor(255,255,255);
    graphics.drawString("看看", 20, 190, Graphics.TOP|Graphics.HCENTER);	
    graphics.drawString("不看", 150, 190, Graphics.TOP|Graphics.HCENTER);
	}
}
