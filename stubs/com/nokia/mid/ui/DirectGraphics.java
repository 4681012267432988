/*
 * Stand-in for the phone's Nokia UI API: the drawing calls that the game makes on a DirectGraphics.
 * DirectUtils hands out the implementation that draws on MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
