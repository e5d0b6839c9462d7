/*
 * Stand-in for the phone's com.nokia.mid.ui.FullCanvas (Nokia's UI API has no served jar): a plain
 * MIDP 2.0 Canvas that puts itself in full-screen mode, so the game draws on the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
