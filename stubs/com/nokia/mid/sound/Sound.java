/*
 * Stand-in for the phone's Nokia UI sound API, a device that is not rebuilt here: it keeps the
 * state that the game reads (getState() 0 while playing, 1 when stopped) and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
	private int state = 1;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = 1;
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
