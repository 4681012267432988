/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): a MIDP 2 Canvas that runs in
 * full-screen mode. Only the members the game calls are here. It is not packed into the MIDlet JAR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
