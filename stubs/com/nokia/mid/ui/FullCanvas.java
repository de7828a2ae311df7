/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members the game calls: a MIDP Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		// Full screen also hands the soft keys to keyPressed as raw codes (-6, -7).
		setFullScreenMode(true);
	}
}
