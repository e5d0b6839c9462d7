/*
 * Hands out up to 64 pooled image holders, each holding one image or an array of frames. An image
 * comes from a resource file, a blank canvas, or the data stream read through MainCanvas. The
 * stream decoders read a header of four unsigned shorts: width, height, colour count and a flag
 * word. They then set up the palette, feed pixel rows to MainCanvas and take the finished Image
 * from it. A stream entry must be selected, by seekEntry or selectBuffer, before a decode starts.
 * A shared progress counter steps once per finished image and repaints the canvas so a loading
 * display can follow the decoding.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageFrames
{
	
/**
 * Whole image used by drawImage, drawClipped, drawTile and getGraphics; set by createFromBuffer,
 * createBlank, createFromFile and createFromData.
 */
protected Image	image;
/**
 * Frame images filled by setFrame, setFrames and decodeSheet; after createFrames the entries stay
 * null until filled.
 */
protected Image[]	frames;

/**
 * True while acquireSlot has handed this holder out; release clears it so the slot can be reused.
 */
private boolean	inUse;

/**
 * -1 means no saved palette position, as the "palettePos > 0" tests in the decoders read it.
 * selectBuffer stores the data position reached after switching buffers.
 */
private static int palettePos = -1;
/**
 * When true, every advanceProgress call steps the counter and forces a repaint.
 */
public static boolean progressEnabled = false;
public static boolean dirty = false;

private static int progressMax;
private static int progressValue;

private static int decodeOffset = 0;

/**
 * Created on the first acquireSlot with 64 holders; holders are reused, never replaced.
 */
private static ImageFrames[] pool;


	public final int getFrameWidth( int i )
		{ return frames[ i ].getWidth(); }


	public final int getFrameHeight( int i )
		{ return frames[ i ].getHeight(); }


	public final int getWidth()
		{ return image.getWidth(); }


	public final int getHeight()
		{ return image.getHeight(); }


	public final int getFrameCount()
		{ return frames.length; }


	/**
	 * Estimate at two bytes per pixel over the image and every non-null frame; e.g. a 10x20 image
	 * with no frames gives 10*20*2 = 400.
	 */
	public final int getByteSize()
	{
	int size = 0;
	
		if( image != null )
			size += image.getWidth() * image.getHeight();
		
		if( frames != null )
			for( int i = 0; i < frames.length; ++i )
			{
			Image frame;
				
				if( (frame = frames[ i ]) != null )
					size += frame.getWidth() * frame.getHeight();
			}
		
		return size * 2;
	}


	public final boolean isFree()
	{
		if( !inUse )
			return true;

		return false;
	}


	/**
	 * Nulls each frame entry before dropping the array, so no frame image stays reachable through
	 * it.
	 */
	public final void release()
	{
		inUse = false;
		image = null;
		
		if( frames == null )
			return;
		
		for( int i = 0; i < frames.length; ++i )
			frames[ i ] = null;
		frames = null;
	}


	public final Graphics getGraphics()
		{ return image.getGraphics(); }


	public final void drawImage( Graphics g, int x, int y )
		{ g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT ); }


	public final void drawFrame( Graphics g, int frame, int x, int y )
		{ g.drawImage( frames[ frame ], x, y, Graphics.TOP | Graphics.LEFT ); }


	/**
	 * (88,104) is the centre of the 176x208 screen that drawClipped and drawTile reset the clip
	 * to.
	 */
	public final void drawCentered( Graphics g )
		{ drawImageCentered( g, 88, 104 ); }


	/**
	 * Offsets by half the size; e.g. a 40x30 image centred at (88,104) is drawn from (68,89).
	 */
	public final void drawImageCentered( Graphics g, int x, int y )
		{ g.drawImage( image, x - (image.getWidth() >> 1), y - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT ); }


	public final void drawFrameCentered( Graphics g, int frame, int x, int y )
	{
	Image frameImg = frames[ frame ];
		
		g.drawImage( frameImg, x - (frameImg.getWidth() >> 1), y - (frameImg.getHeight() >> 1), Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * The frame's bottom edge sits on y and it is centred horizontally on x.
	 */
	public final void drawFrameBottomCentered( Graphics g, int frame, int x, int y )
	{
	Image frameImg = frames[ frame ];
		
		g.drawImage( frameImg, x - (frameImg.getWidth() >> 1), y - frameImg.getHeight(), Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Shows the w by h window that starts at (ix,iy) in the image at screen position (x,y); the
	 * clip limits the shifted draw, then is reset to the full screen.
	 */
	public final void drawClipped( Graphics g, int x, int y, int ix, int iy, int w, int h )
	{
		g.setClip( x, y, w, h );
		g.drawImage( image, x - ix, y - iy, Graphics.TOP | Graphics.LEFT );
		g.setClip(  0,  0,  176,  208 );
	}


	/**
	 * Tiles are numbered row by row in a cols by rows grid; e.g. a 64x32 image with cols 4 and
	 * rows 2 gives 16x16 tiles, and tile 5 comes from (16,16).
	 */
	public final void drawTile( Graphics g, int tile, int cols, int rows, int x, int y )
	{
	int tw = image.getWidth() / cols;
	int th = image.getHeight() / rows;
	int sx = tile % cols * tw;
	int sy = tile / cols * th;
	
		// clipRect narrows the current clip instead of replacing it, so the clip is reset to the
		// full screen afterwards.
		g.clipRect( x, y, tw, th );
		g.drawRegion( image, sx, sy, tw, th, 0, x, y, Graphics.TOP | Graphics.LEFT );
		g.setClip(  0,  0,  176,  208 );
	}


	/**
	 * Records the stream position of entry id; decodes then load their palette from dataBuffer at
	 * that position until clearBuffer.
	 */
	public static final void selectBuffer( int id )
	{
		MainCanvas.seekEntry( id );
		palettePos = MainCanvas.dataPos;
	}


	public static final void clearBuffer()
		{ palettePos = -1; }


	/**
	 * If all 64 slots are in use, acquireSlot returns null and the assignment below throws
	 * NullPointerException.
	 */
	public static final ImageFrames createFrames( int frameCount )
	{
	ImageFrames imgFrames;
	
		imgFrames = acquireSlot();
		imgFrames.frames = new Image[ frameCount ];
		
		return imgFrames;
	}


	public static final ImageFrames createFromBuffer()
	{
	ImageFrames imgFrames;
	
		imgFrames = acquireSlot();
		imgFrames.image = MainCanvas.toImage();
		advanceProgress();
		
		return imgFrames;
	}


	public static final ImageFrames createBlank( int w, int h )
	{
	ImageFrames imgFrames;
	
		imgFrames = acquireSlot();
		imgFrames.image = Image.createImage( w, h );
		advanceProgress();
		
		return imgFrames;
	}


	/**
	 * On any exception from loading, the slot is returned to the pool and null is returned, so
	 * callers must check for null.
	 */
	public static final ImageFrames createFromFile( String file )
	{
	ImageFrames imgFrames;
	
		imgFrames = acquireSlot();
		try
		{ imgFrames.image = Image.createImage( file ); }
		catch( Exception e )
		{ imgFrames.release(); return null; }
		advanceProgress();
		
		return imgFrames;
	}


	public static final ImageFrames createSheet( int dataIndex, int cols, int rows, int mode )
	{
		MainCanvas.seekEntry( dataIndex );
		return decodeSheet( cols, rows, mode );
	}


	/**
	 * decodeImage returns null for compressed data when mode is nonzero; the slot then stays in
	 * use with a null image.
	 */
	public static final ImageFrames createFromData( int index, int mode )
	{
	ImageFrames imgFrames;
	
		imgFrames = acquireSlot();
		MainCanvas.seekEntry( index );
		imgFrames.image = decodeImage( mode );
		
		return imgFrames;
	}


	/**
	 * The frames array must already hold index, e.g. after createFrames.
	 */
	public static final void setFrame( ImageFrames imgFrames, int index, int dataIndex, int mode )
	{
		MainCanvas.seekEntry( dataIndex );
		imgFrames.frames[ index ] = decodeImage( mode );
	}


	/**
	 * Fills cols*rows consecutive entries from first, so the frames array needs at least first +
	 * cols*rows entries.
	 */
	public static final void setFrames( ImageFrames imgFrames, int first, int dataIndex, int cols, int rows, int mode )
	{
		MainCanvas.seekEntry( dataIndex );
		decodeFrames( imgFrames, first, cols, rows, mode );
	}


	private static final ImageFrames decodeSheet( int cols, int rows, int mode )
	{
	ImageFrames imgFrames = acquireSlot();
	
		imgFrames.frames = new Image[ cols * rows ];
		decodeFrames( imgFrames, 0, cols, rows, mode );
		
		return imgFrames;
	}


	/**
	 * Bit 0 of the flag word marks compressed data, which this sheet decoder leaves alone by
	 * returning before touching any frame.
	 */
	private static final void decodeFrames( ImageFrames imgFrames, int first, int cols, int rows, int mode )
	{
	int w = MainCanvas.readUnsignedShort();
	int h = MainCanvas.readUnsignedShort();
	int colors = MainCanvas.readUnsignedShort();
	int i, x, y;
	int frameW, frameH;
	byte[] data;
	
	
		if( ((i = MainCanvas.readUnsignedShort()) & 1) == 1 )
			return;
	
		// Integer division drops leftover pixels; e.g. a 100-wide sheet with 3 columns gives
		// 33-wide frames.
		frameW = w / cols;
		frameH = h / rows;
		
		MainCanvas.beginImage( frameW, frameH, colors, (i & 2) == 0 );
		
		// With a saved palette, this entry's own palette bytes still precede the pixels and must
		// be skipped.
		if( palettePos > 0 )
		{
			MainCanvas.setPalette( MainCanvas.dataBuffer, palettePos );
			// skip color palette data
			MainCanvas.skipBytes( colors * 3 );
		}
		else
			MainCanvas.finishPalette();
		
		// A buffered stream is read in place from dataPos; otherwise the whole sheet, one byte per
		// pixel, is copied into a temporary array.
		if( MainCanvas.dataBuffer != null )
		{
			data = MainCanvas.dataBuffer;
			i = MainCanvas.dataPos;
		}
		else
		{
			i = 0;
			data = new byte[ w * h ];
			MainCanvas.readBytes( data );
		}
		
		// cut the sheet into cols * rows frames
		for( y = 0; y < rows; ++y )
		for( x = 0; x < cols; ++x )
		{
		// First pixel of frame (x,y); e.g. w=64 with 16x16 frames puts frame x=2, y=1 at i + 16*64
		// + 32 = i + 1056.
		int offset = i + y * frameH * w + x * frameW;
		
			for( int j = frameH; j-- > 0; )
			{
				// j counts down while the row index passed counts up from 0; offset moves one
				// sheet row per step.
				MainCanvas.setRow( data, offset, frameH - j - 1 );
				offset += w;
			}
				
			// optional flips of each frame
			if( (mode & 0x2000) != 0 )
				MainCanvas.flipHorizontal();
			if( (mode & 0x4000) != 0 )
				MainCanvas.flipVertical();
			
			// first++ places frames in consecutive entries, row by row.
			imgFrames.frames[ first++ ] = MainCanvas.toImage();
			advanceProgress();
		}
		
		// Only the temporary copy is new here, so a collection is requested just in that case.
		if( data != MainCanvas.dataBuffer )
			System.gc();
	}


	/**
	 * Unlike decodeFrames, compressed data is accepted when mode is 0; that path writes length
	 * bytes in one block and skips the flips and the progress step.
	 */
	private static final Image decodeImage( int mode )
	{
	int w = MainCanvas.readUnsignedShort();
	int h = MainCanvas.readUnsignedShort();
	int colors = MainCanvas.readUnsignedShort();
	int i, y;
	boolean compressed = ((i = MainCanvas.readUnsignedShort()) & 1) == 1;
	
		if( compressed && mode != 0 )
			return null;

		MainCanvas.beginImage( w, h, colors, (i & 2) == 0 );
		
		if( palettePos > 0 )
		{
			MainCanvas.setPalette( MainCanvas.dataBuffer, palettePos );
			// skip color palette data
			MainCanvas.skipBytes( colors * 3 );
		}
		else
			MainCanvas.finishPalette();
		
		// compressed data is copied as one block
		if( compressed )
		{
		int length = MainCanvas.readInt();
		
			MainCanvas.writeIdat( length );
			return MainCanvas.toImage();
		}
		
		// not compressed
		for( y = 0; y < h; ++y )
			MainCanvas.clearRow( y );
		
		// The low 9 bits of mode equal to 90 select compactRows; bits 0x2000 and 0x4000 select the
		// flips, as in decodeFrames.
		if( (mode & 0x1FF) == 90 )
			MainCanvas.compactRows();
		
		if( (mode & 0x2000) != 0 )
			MainCanvas.flipHorizontal();
		if( (mode & 0x4000) != 0 )
			MainCanvas.flipVertical();

		advanceProgress();
		return MainCanvas.toImage();
	}


	/**
	 * max must be nonzero before getProgressPercent is called.
	 */
	public static final void startProgress( int max )
	{
		progressEnabled = true;
		progressMax = max;
		progressValue = 0;
	}


	public static final void endProgress()
	{
		progressEnabled = false;
		progressValue = progressMax;
	}


	/**
	 * The value is clamped at progressMax; serviceRepaints makes the repaint happen now, during
	 * decoding.
	 */
	protected static final void advanceProgress()
	{
		if( !progressEnabled )
			return;
		
		progressValue = Math.min( progressMax, progressValue + 1 );
		
		RaceGame.updateRaceControls();
		MainMidlet.canvas.repaint();
		MainMidlet.canvas.serviceRepaints();
	}


	/**
	 * Integer percentage; e.g. 3 of 8 gives 300/8 = 37.
	 */
	public static final int getProgressPercent()
		{ return progressValue * 100 / progressMax; }


	public static final void setOffset( int offset )
		{ decodeOffset = offset; }


	public static final void resetOffset()
		{ decodeOffset = 0; }


	/**
	 * Counts all 64 slots, free ones included; the pool must exist, which acquireSlot ensures.
	 */
	public static final int getTotalByteSize()
	{
	int size = 0;
	
		for( int i = 0; i < 64; ++i )
			size += pool[ i ].getByteSize();
		
		return size;
	}


	public static final void compact( int memNeeded )
	{
		if( pool == null )
			return;
		
		System.gc();
	}


	/**
	 * The first call builds the pool and hands out slot 0; later calls clear and return the first
	 * free slot, or null when all 64 are in use.
	 */
	private static final ImageFrames acquireSlot()
	{
		if( pool == null )
		{
			pool = new ImageFrames[ 64 ];

			for( int i = 0; i < 64; ++i )
				pool[ i ] = new ImageFrames();
			
			pool[ 0 ].inUse = true;
			return pool[ 0 ];
		}
		
		getTotalByteSize();

		for( int i = 0; i < 64; ++i )
		{
		ImageFrames imgFrames = pool[ i ];

			if( !imgFrames.inUse )
			{
				imgFrames.image = null;
				imgFrames.frames = null;
				imgFrames.inUse = true;
				return imgFrames;
			}
		}

		return null;
	}

}
