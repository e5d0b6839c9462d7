/*
 * Loads menu elements from a resource and draws them as label rows, option selectors and
 * confirmation dialogs. loadStrings must run first, since every string index in the element
 * resource is looked up in the table it fills. loadElements reads three string lists, then groups
 * of element records, scaling coordinates from thousandths to the 176x208 screen. Drawing
 * dispatches on the element kind, but most visible text is fixed per RaceGame.screenId rather than
 * read from the element. A selector's current choice lives in the shared values table when it has
 * a slot, otherwise in the element itself.
 */
import javax.microedition.lcdui.Graphics;

final class MenuItem
{
    /**
     * Shared selection values, indexed by each selector's slotIndex, so selectors loaded at
     * different times can share a choice.
     */
    static int[] values = new int[90];

static String[] leadingStrings, middleStrings, trailingStrings;

/**
 * Strings in resource order; an index read by readTableString is a position in this array.
 */
static String[] stringTable;

/**
 * Horizontal shift added to selector and option-sprite x positions.
 */
public static int offsetX;

/**
 * Element kind: 1 label row, 2 selector, 3 dialog; loadElements stops on any other value.
 */
private int state;

/**
 * Fixed captions drawn by drawMenuLabels for screens 0, 1, 9, 10, 3, 6 and 11; the spaces inside
 * them are drawn and spread the characters apart.
 */
public String startGameLabel = "\u5f00   \u59cb   \u6e38   \u620f";
public String optionsLabel = "\u9009                  \u9879";
public String helpLabel = "\u5e2e                  \u52a9";
public String aboutLabel = "\u5173                  \u4e8e";
public String quitLabel = "\u9000   \u51fa   \u6e38   \u620f";

public String singleRaceLabel = "\u5355   \u4eba   \u6bd4   \u8d5b";
public String championLabel = "\u65b0   \u51a0   \u519b   \u8d5b";
public String loadChampionLabel = "\u8f7d \u5165 \u65b0 \u51a0 \u519b \u8d5b";
public String backLabel = "\u8fd4                  \u56de";

public String preRaceLabel = "\u9884       \u9009       \u8d5b";
public String formalRaceLabel = "\u6b63   \u5f0f   \u6bd4  \u8d5b";
public String returnLabel = "\u8fd4                 \u56de";

public String continueLabel = "\u7ee7   \u7eed   \u6e38   \u620f";
public String settingsLabel = "\u9009                 \u9879";
public String leaveLabel = "\u79bb                 \u5f00";
public String mainMenuLabel = "\u8fd4  \u56de  \u4e3b  \u83dc  \u5355";
public String exitLabel = "\u9000   \u51fa   \u6e38   \u620f";

public String defineKeysLabel = "\u5b9a  \u4e49  \u64cd  \u4f5c  \u952e";
public String defaultControlsLabel = "\u9ed8  \u8ba4  \u64cd  \u4f5c  \u5065";

public String newEventLabel = "\u65b0       \u8d5b       \u4e8b";
public String driverRankLabel = "\u9a7e  \u9a76  \u5458  \u9636  \u68af";
public String teamRankLabel = "\u56e2   \u961f   \u9636   \u68af";
public String returnMainLabel = "\u8fd4 \u56de \u5230 \u4e3b \u83dc \u5355";

public String trainingLabel = "\u7ec3   \u4e60   \u9636   \u6bb5";
public String preRaceStageLabel = "\u9884  \u9009  \u8d5b  \u9636  \u6bb5";
public String formalRaceLabel2 = "\u6b63   \u5f0f   \u6bd4   \u8d5b";
public String returnLabel2 = "\u8fd4                  \u56de";


/**
 * Top of the element's row, used for the highlight bar in both drawing methods.
 */
public int rowY;
public int align;
public int target;
/**
 * Bit 0 gates isSelectable; the exact value 1 switches drawMenuLabels to the option sprite and
 * drawSelector to filled bars.
 */
public int flags;
public int fontSet;
public String[] itemLabels;

private int selectedLocal;

public int iconX;
public int baseY;
public int anchor;

/**
 * Nonnegative means the selection is kept in values[slotIndex]; negative keeps it in
 * selectedLocal.
 */
protected int slotIndex;

public int rightX;
public int highlightX;


String message;
String[] buttonLabels;
int confirmAction;
int cancelAction;


public final boolean isSelecting()
{
	if( state == 2 )
		return true;

	return false;
}


public final boolean hasDialog()
{
	if( state == 3 )
		return true;

	return false;
}


/**
 * Only label rows and dialogs with bit 0 of flags set qualify; a selector never does.
 */
public final boolean isSelectable()
{
	if( (flags & 1) == 1 )
	{
		if( state == 1 || state == 3 )
				return true;
	}

	return false;
}


/**
 * Label rows and dialogs both draw labels here; the dialog box itself comes from drawDialog, and
 * other kinds draw nothing.
 */
public final void drawByState( Graphics g, int mode )
{
	switch( state )
	{
		case 1:
			drawMenuLabels( g, mode );
			return;

		case 2:
			drawSelector( g, mode );
			return;

		case 3:
			drawMenuLabels( g, mode );
			return;
	}
}


// coordinates are stored in thousandths of the screen size
private static final int readScaledX()
	{ return 176 * MainCanvas.readShort() / 1000; }


/**
 * Multiplying before dividing keeps precision; e.g. 500 gives 208*500/1000 = 104, and even
 * 32767*208 fits in an int.
 */
private static final int readScaledY()
	{ return 208 * MainCanvas.readShort() / 1000; }


private static final int readScaledWidth()
	{ return 176 * MainCanvas.readShort() / 1000; }


private static final int readScaledHeight()
	{ return 208 * MainCanvas.readShort() / 1000; }


/**
 * The index must lie within stringTable, so loadStrings must have run.
 */
private static final String readTableString()
{
	int index = MainCanvas.readUnsignedShort();
	return stringTable[ index ];
}


/**
 * The first value, doubled, goes to markPosition; the count and that many table indexes follow,
 * and resetPosition then pairs with that mark.
 */
private static final String[] readStringList()
{
	MainCanvas.markPosition( MainCanvas.readUnsignedShort() * 2 );

	String[] strings = new String[ MainCanvas.readUnsignedShort() ];

	for( int i = 0; i < strings.length; ++i )
		strings[ i ] = readTableString();
	MainCanvas.resetPosition();

	return strings;
}


/**
 * The first int is read and discarded; the second is the number of strings, each read in order.
 */
public static final void loadStrings( String res )
{

	MainCanvas.openResource( res );
	
	MainCanvas.readInt();
	
	stringTable = new String[ MainCanvas.readInt() ];
	for( int i = 0; i < stringTable.length; ++i )
	{
		stringTable[ i ] = MainCanvas.readString();
	}
	
	MainCanvas.closeResource();
}


/**
 * Reads three string lists, a group count, then for each group an element count and its records;
 * progress steps once per finished group. When load is false, selectors keep their existing
 * selection.
 */
public static final MenuItem[][] loadElements( String res, boolean load )
{
	MenuItem[][] menuItemArray = null;
	MenuItem[] auxMenuItemArray = null;

	MainCanvas.loadResource( res );
	
	leadingStrings = readStringList();
	middleStrings = readStringList();
	trailingStrings = readStringList();
	
	menuItemArray = new MenuItem[ MainCanvas.readUnsignedShort() ][];

	for( int i = 0; i < menuItemArray.length; ++i )
	{
		auxMenuItemArray = new MenuItem[ MainCanvas.readUnsignedShort() ];
		menuItemArray[ i ] = auxMenuItemArray;

		for( int j = 0; j < auxMenuItemArray.length; ++j )
		{
		MenuItem menuItem = new MenuItem();
		int initialSelection;

			// The stored value is the negated kind; e.g. raw 65535 casts to short -1 and negates
			// to state 1.
			menuItem.state = - (short) MainCanvas.readUnsignedShort();

			switch( menuItem.state )
			{
				case 1:
					// Values read and discarded keep the stream aligned with the record layout, so
					// every read must stay in this order.
					readTableString();
					readScaledX();
					menuItem.rowY = readScaledY();
					menuItem.align = MainCanvas.readShort();
					menuItem.target = MainCanvas.readShort();
					menuItem.flags = MainCanvas.readShort();
					break;

				case 2:
					readTableString();
					readScaledX();
					menuItem.rowY = readScaledY();
					menuItem.align = MainCanvas.readShort();
					menuItem.target = MainCanvas.readShort();
					menuItem.iconX = readScaledX();
					menuItem.baseY = readScaledY();
					menuItem.itemLabels = readStringList();
					initialSelection = MainCanvas.readShort();
					menuItem.anchor = MainCanvas.readShort();
					menuItem.slotIndex = MainCanvas.readShort();
					menuItem.highlightX = readScaledX();
					menuItem.rightX = readScaledX();
					menuItem.fontSet = MainCanvas.readShort();
					menuItem.flags = MainCanvas.readShort();
					
					// The initial selection is always read, to stay aligned, but applied only when
					// loading.
					if( load )
						menuItem.setSelection( initialSelection );
					break;

				case 3:
					readTableString();
					readScaledX();
					menuItem.rowY = readScaledY();
					menuItem.align = MainCanvas.readShort();
					menuItem.target = MainCanvas.readShort();
					readScaledX();
					readScaledY();
					readScaledWidth();
					readScaledHeight();
					menuItem.message = readTableString();
					menuItem.buttonLabels = readStringList();
					menuItem.confirmAction = MainCanvas.readShort();
					menuItem.cancelAction = MainCanvas.readShort();
					menuItem.flags = MainCanvas.readShort();
					break;
				
				// An unknown kind ends loading; the rest of this group and all later groups stay
				// null.
				default:
					MainCanvas.releaseData();
					return menuItemArray;
			}

			auxMenuItemArray[ j ] = menuItem;
		}

		ImageFrames.advanceProgress();
	}

	MainCanvas.releaseData();
	
	return menuItemArray;
}


/**
 * With flags 1, draws option frame mode plus the soft-key captions for the current screen;
 * otherwise draws a bar at rowY and every fixed caption of that screen, not just this element's
 * text.
 */
public final void drawMenuLabels( Graphics g, int mode )
{
	
	String okCaption = "\u786e  \u5b9a";
	String backCaption = "\u8fd4  \u56de";
	String startCaption = "\u5f00  \u59cb";
	String firstPageCaption = "\u7b2c\u4e00\u9875";
	String secondPageCaption = "\u7b2c\u4e8c\u9875";
	if( flags == 1 )
	{
		int halfWidth = RaceGame.optionSprite.getFrameWidth( 0 ) >> 1;
		// align 8 places the option at the right; e.g. a frame 20 wide gives offsetX + 149,
		// otherwise offsetX + 27.
		int optionX = offsetX + ((align == 8) ? 159 - halfWidth : 17 + halfWidth);
		if( RaceGame.screenId == 7 )//屏幕7
		{	RaceGame.optionSprite.drawFrameCentered( g, mode, optionX + 73, 187 );}
		
		if( RaceGame.screenId == 12 || RaceGame.screenId == 13 )//屏幕12，13
		{	RaceGame.optionSprite.drawFrameCentered( g, mode, optionX, 189 );}
		if( !(RaceGame.screenId == 7 || RaceGame.screenId == 12 || RaceGame.screenId == 13) )//非屏幕7,12,13
		{	RaceGame.optionSprite.drawFrameCentered( g, mode, optionX, 184);}
		
		if( RaceGame.screenId==15 || RaceGame.screenId==3 || RaceGame.screenId==4 || RaceGame.screenId==14)//屏幕15，3，4，14
		{
			RaceGame.menuFont.drawCaption( g, okCaption, 50, 182, 3 );
			RaceGame.menuFont.drawCaption( g, backCaption, 130, 182, 3 );
		}
		if( RaceGame.screenId == 8 )//屏幕8
		{
			RaceGame.menuFont.drawCaption( g, startCaption, 50, 182, 3 );
			RaceGame.menuFont.drawCaption( g, backCaption, 130, 182, 3 );
		}
		if( RaceGame.screenId == 12 )//屏幕12
		{
			RaceGame.menuFont.drawCaption( g, secondPageCaption, 50, 187, 3 );
			RaceGame.menuFont.drawCaption( g, backCaption, 130, 187, 3 );
		}
		if( RaceGame.screenId == 13 )//屏幕13
		{
			RaceGame.menuFont.drawCaption( g, firstPageCaption, 50, 187, 3 );
			RaceGame.menuFont.drawCaption( g, backCaption, 130, 187, 3 );
		}
		
		
		if( RaceGame.screenId == 7 )//屏幕7
		{
			RaceGame.menuFont.drawCaption( g, backCaption, 123, 186, 3 );
		}
	}
	else
	{
		g.setColor( 0x000000 );
		g.drawRect( 23, rowY - 2, 127, 17 );
		// mode 1 fills the bar orange, any other mode red, inside a black outline one pixel
		// higher.
		g.setColor( mode == 1 ? 0xFFB000 : 0xFF0000 );
		g.fillRect( 23, rowY - 1, 127, 17 );
		
		//--- --- ---//屏幕0
		if( RaceGame.screenId == 0 )
		{
			// x 88 is the screen centre.
			RaceGame.menuFont.drawCaption( g, startGameLabel, 88, 57, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, optionsLabel, 88, 83, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, helpLabel, 88, 109, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, aboutLabel, 88, 135, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, quitLabel, 88, 161, Graphics.TOP | Graphics.HCENTER);
		}
		
		if( RaceGame.screenId == 1 )//屏幕1
		{
			RaceGame.menuFont.drawCaption( g, singleRaceLabel, 88, 57, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, championLabel, 88, 83, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, loadChampionLabel, 88, 109, Graphics.TOP | Graphics.HCENTER);
			
			RaceGame.menuFont.drawCaption( g, backLabel, 88, 171, Graphics.TOP | Graphics.HCENTER);
		}
		
		if( RaceGame.screenId == 9 )//屏幕9
		{
			RaceGame.menuFont.drawCaption( g, preRaceLabel, 88, 67, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, formalRaceLabel, 88, 93, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, returnLabel, 88, 172, Graphics.TOP | Graphics.HCENTER);
		}
		
		if( RaceGame.screenId == 10 )//屏幕10
		{
			RaceGame.menuFont.drawCaption( g, continueLabel, 88, 57, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, settingsLabel, 88, 83, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, leaveLabel, 88, 109, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, mainMenuLabel, 88, 135, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, exitLabel, 88, 161, Graphics.TOP | Graphics.HCENTER );
		}
		
		if( RaceGame.screenId == 3 )//屏幕3
		{
			RaceGame.menuFont.drawCaption( g, defineKeysLabel, 88, 130, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, defaultControlsLabel, 88, 155, Graphics.TOP | Graphics.HCENTER);
		}
		
		if( RaceGame.screenId == 6 )//屏幕6
		{
			RaceGame.menuFont.drawCaption( g, newEventLabel, 88, 77, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, driverRankLabel, 88, 103, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, teamRankLabel, 88, 129, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, returnMainLabel, 88, 155, Graphics.TOP | Graphics.HCENTER);
		}
		
		if( RaceGame.screenId == 11 )//屏幕11
		{
			RaceGame.menuFont.drawCaption( g, trainingLabel, 88, 109, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, preRaceStageLabel, 88, 135, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, formalRaceLabel2, 88, 161, Graphics.TOP | Graphics.HCENTER);
			RaceGame.menuFont.drawCaption( g, returnLabel2, 88, 187, Graphics.TOP | Graphics.HCENTER);
		}
	}
}


/**
 * Adding the length keeps the sum nonnegative for steps down to -length; e.g. 3 labels, selection
 * 0, amount -1 gives (0-1+3)%3 = 2. Empty itemLabels divides by zero.
 */
public final void shiftSelection( int amount )
	{ setSelection( (getSelection() + amount + itemLabels.length) % itemLabels.length ); }


// the selection is kept in the shared values table when a slot is assigned
public final int getSelection()
{
	if( slotIndex >= 0 )
		return values[ slotIndex ];

	return selectedLocal;
}


/**
 * The argument is the new selection, not a step.
 */
public final void setSelection( int amount )
{
	if( slotIndex >= 0 )
		values[ slotIndex ] = amount;
	else
		selectedLocal = amount;
}


/**
 * In mode 1, frames 0 and 1 of selectSprite mark the left edge at highlightX and the right edge at
 * rightX; with flags 1 filled bars are drawn too, then fixed captions and the current item text
 * per screen.
 */
public final void drawSelector( Graphics g, int mode )
{
	String soundLabel = "\u58f0\u97f3\u63a7\u5236";
	String autoAccelLabel = "\u81ea\u52a8\u52a0\u901f";
	String viewModeLabel = "\u89c6\u89d2\u6a21\u5f0f";
	String hintLabel = "\u63d0\u793a\u4fe1\u606f";
	
	String trackLabel = "\u8d5b        \u9053";
	String lapsLabel = "\u5708        \u6570";
	String weatherLabel = "\u5929        \u6c14";
	
	
	g.setColor( 0 );
	//--- --- ---第一个选中框
	if(mode == 1)//第一个选中框
	{
		if(flags == 1)
		{
			g.fillRect(offsetX+highlightX, baseY, 128, 14);
			
			g.setColor(0xFFB000);//黄色选中框
			g.fillRect( offsetX+24, rowY - 1, 126, 12 );
		}
		
		RaceGame.selectSprite.drawFrame( g, 0, offsetX+highlightX, baseY);
		// Subtracting the frame width makes the right marker end at rightX.
		RaceGame.selectSprite.drawFrame( g, 1, offsetX+rightX - RaceGame.selectSprite.getFrameWidth( 0 ), baseY);
	}
	else
	{
		if(flags == 1)//第二种选中框
		{
			g.fillRect(offsetX+23, rowY - 2, 128, 14);
			
			g.setColor(0xff0000);
			g.fillRect( offsetX+24, rowY - 1, 126, 12 );
		}
	}
	
	// fontSet 1 selects menuFont; any other value selects titleFont.
	TextLayout tl = fontSet == 1 ? RaceGame.menuFont : RaceGame.titleFont;
		if( RaceGame.screenId == 3 )//屏幕3
		{
			tl.drawCaption( g, soundLabel, 39, 46, align );//声音控制
			tl.drawCaption( g, autoAccelLabel, 39, 62, align );//自动加速
			tl.drawCaption( g, viewModeLabel, 39, 78, align );//视角模式
			tl.drawCaption( g, hintLabel, 39, 94, align );//提示信息
			// The selection must index itemLabels, or the lookup throws.
			tl.drawToggleLabel( g, itemLabels[ getSelection() ], offsetX+iconX,  baseY,   anchor);
		}
		if( RaceGame.screenId == 15 || RaceGame.screenId == 4 )//屏幕15，4
		{
			tl.drawTeamName( g, itemLabels[ getSelection() ], offsetX+iconX,  baseY,   anchor);
		}
		if( RaceGame.screenId == 8 )//屏幕8
		{
			tl.drawCaption( g, trackLabel, 37, 107, align );
			tl.drawCaption( g, lapsLabel, 37, 124, align );
			tl.drawCaption( g, weatherLabel, 37, 141, align );
			tl.drawCountryName( g, itemLabels[ getSelection() ], offsetX+iconX,baseY,    anchor );
		}
		if( RaceGame.screenId == 11 )//屏幕11
		{
			tl.drawCaption( g, lapsLabel, 37, 90, align );//圈数
			tl.drawCaption( g, weatherLabel, 37, 75, align );
			tl.drawSettingLabel( g, itemLabels[ getSelection() ], offsetX+iconX,baseY - 2,    anchor );
		}
}


/**
 * Draws the backdrop or a black screen, a box with a two-pixel white border, and a black bar at
 * the bottom for the soft-key labels, then the message and two buttons.
 */
public final void drawDialog( Graphics g )
{

	int h = 0; 

	if( RaceGame.backdropSprite != null )
	{
		RaceGame.backdropSprite.drawCentered( g );
	}
	else
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 176, 208 );
	}

	g.setColor( 0xffffff );
	g.fillRect( 11, 29, 154, 149 );
	g.setColor( 0x000000 );
	g.fillRect( 13, 31, 150, 145 );
	
	// Bar height comes from borderSprite, else from the font; e.g. lineHeight 12 gives h = 14 and
	// a bar from y 191, 17 high.
	if( RaceGame.borderSprite == null )
			h = RaceGame.menuFont.lineHeight + 2;
	else
		h = RaceGame.borderSprite.getHeight();
	
	g.setColor( 0x000000 );
	g.fillRect( 0, 208 - h - 3, 176, h + 3 );
	
	// Known English messages are replaced in the field itself, so later calls find the replacement
	// and skip the match.
	if( "PREVIOUS GAME|WILL BE|OVERWRITTEN!".equals( message ) )
		message = "\u5148\u524d\u6e38\u620f\u5c06\u88ab\u8986\u76d6\uff01";
	
	if( "EXIT?|ARE YOU SURE?".equals( message ) )
		message = "\u9000\u51fa\u6e38\u620f,\u4f60\u786e\u5b9a\u5417\uff1f";
	
	if( "EXIT TO|MAIN MENU|ARE YOU SURE?".equals( message ) )
		message = "\u4f60\u786e\u5b9a\u5417\uff1f";
	
	if( "ARE YOU SURE?".equals( message ) )
		message = "\u4f60\u786e\u5b9a\u5417\uff1f";

	if( "SAVE|CHANGES?".equals( message ) )
		message = "\u4fdd\u5b58\u8fdb\u5ea6\u5417\uff1f";
	
	// buttonLabels must hold at least two entries; index 0 is the left button, index 1 the right
	// one.
	if( "YES".equals( buttonLabels[ 0 ] ) )
		buttonLabels[ 0 ] = "\u662f";
	
	if( "OK".equals( buttonLabels[ 0 ] ) )
		buttonLabels[ 0 ] = "\u786e\u5b9a";

	if( "NO".equals( buttonLabels[ 1 ] ) )
		buttonLabels[ 1 ] = "\u5426";
	
	if( "BACK".equals( buttonLabels[ 1 ] ) )
		buttonLabels[ 1 ] = "\u8fd4\u56de";
	
	
	RaceGame.menuFont.drawCaption( g, message, 87, 91, 0 );
	
	// The left label's bottom-left corner is at (20,197) and the right label's bottom-right corner
	// at (156,197), inside the bottom bar.
	RaceGame.menuFont.drawCaption( g, buttonLabels[ 0 ], 20, 197, Graphics.BOTTOM | Graphics.LEFT );
	
	RaceGame.menuFont.drawCaption( g, buttonLabels[ 1 ], 156, 197, Graphics.BOTTOM | Graphics.RIGHT );
}
}
