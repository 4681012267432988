/*
 * Stand-in for the phone's Nokia UI API: wraps a MIDP 2 Graphics in a DirectGraphics that does the
 * real drawing. drawPixels takes ARGB 4444 pixels (format 4444), widens them to ARGB 8888 and applies
 * the horizontal (8192) and vertical (16384) flips. The pixels are drawn as an RGB image, since the
 * emulator's drawRGB keeps neither the clip nor the transparency and fails past the screen's edge.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				int old = graphics.getColor();
				graphics.setColor(argbColor & 0xFFFFFF);
				graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
				graphics.setColor(old);
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12) & 15 : 15;
						int c = a << 28 | a << 24 | ((p >> 8) & 15) * 0x110000
								| ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
						int dx = (manipulation & 8192) != 0 ? width - 1 - col : col;
						int dy = (manipulation & 16384) != 0 ? height - 1 - row : row;
						argb[dy * width + dx] = c;
					}
				}
				graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
