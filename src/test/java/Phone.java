/*
 * Starts the game as the phone does: MicroEmulator's Headless with a memory record store, the
 * MIDlet loaded through the emulator's class loader from the build's classes with the JAD's
 * properties. Tests press keys on the display, wait for screens with a time limit, and read or set
 * the statics of GameScreen and the fields of Pawn through the MIDlet's class loader.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static ClassLoader loader;
	static DisplayAccess display;

	static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed", "GloftPOPC",
				"--propertiesjad", "target/game.jad" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Starts the game again in the same phone, as its launcher does after the game has ended.
	 */
	static void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Field field(String owner, String name) throws Exception {
		Field field = loader.loadClass(owner).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String name) throws Exception {
		return field("GameScreen", name).get(null);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field("GameScreen", name).set(null, value);
	}

	static int pawn(String name) throws Exception {
		return field("Pawn", name).getInt(get("player"));
	}

	static void setPawn(String name, int value) throws Exception {
		field("Pawn", name).setInt(get("player"), value);
	}

	static int collected() throws Exception {
		return field("Pawn", "collected").getInt(null);
	}

	/**
	 * Moves the player to a map pixel.
	 */
	static void place(int x, int y) throws Exception {
		setPawn("posX", x << 8);
		setPawn("posY", y << 8);
	}

	/**
	 * Byte 1 of a script entry: its flags.
	 */
	static int entryFlags(int entry) throws Exception {
		return ((byte[]) get("scriptData"))[((short[]) get("scriptOffsets"))[entry] + 1];
	}

	/**
	 * The script entry of the n-th pawn of a type, in reading order of the level map.
	 */
	static int entry(int type, int n) throws Exception {
		byte[] data = (byte[]) get("scriptData");
		short[] offsets = (short[]) get("scriptOffsets");
		for (int i = 0; i < offsets.length; i++) {
			if (data[offsets[i]] == type && n-- == 0) {
				return i;
			}
		}
		throw new AssertionError("no entry of type " + type);
	}

	static int slot(int entry) throws Exception {
		return ((byte[]) get("pawnSlots"))[entry];
	}

	static Object pawnOf(int entry) throws Exception {
		return ((Object[]) get("pawns"))[slot(entry)];
	}

	/**
	 * Presses a key, holds it until a paint has seen it, and releases it.
	 */
	static void press(int code) throws Exception {
		hold(code);
		release(code);
	}

	/**
	 * Presses a key that leads to the given screen and waits for it.
	 */
	static void pressTo(int code, int state) throws Exception {
		press(code);
		waitState(state, 2);
	}

	/**
	 * Presses a key and returns once a paint has seen it and finished.
	 */
	static void hold(int code) throws Exception {
		Method toMask = loader.loadClass("GameScreen").getDeclaredMethod("keyCodeToMask", int.class);
		toMask.setAccessible(true);
		int mask = (Integer) toMask.invoke(null, code);
		waitFor(() -> (num("prevPressed") & mask) == 0, 2);
		display.keyPressed(code);
		waitFor(() -> (num("prevPressed") & mask) != 0, 2);
		CountDownLatch painted = new CountDownLatch(1);
		display.getDisplay().callSerially(painted::countDown);
		painted.await(2, TimeUnit.SECONDS);
	}

	static void release(int code) throws Exception {
		display.keyReleased(code);
	}

	static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in " + seconds + " s, state " + num("state"));
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until the game's MIDlet has ended and the phone shows its launcher.
	 */
	static void waitEnded() throws Exception {
		waitFor(() -> !"GloftPOPC".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 3);
	}

	static void waitState(int state, int seconds) throws Exception {
		waitFor(() -> num("state") == state, seconds);
	}

	/**
	 * Waits for the given number of game ticks in play.
	 */
	static void ticks(int count) throws Exception {
		int tick = num("tick") + count;
		waitFor(() -> num("tick") >= tick, count / 5 + 2);
	}

	/**
	 * Through the splash, once loading has finished, to the sound question, answered with the
	 * given soft key; then from the title screen to the main menu.
	 */
	static void toMenu(int softKey) throws Exception {
		waitState(0, 10);
		waitFor(() -> num("loadProgress") == 100, 10);
		if (num("frameTick") < 74) {
			set("frameTick", 74);
		}
		waitFor(() -> num("frameTick") >= 75, 2);
		pressTo(softKey, 58);
		pressTo(FIRE, 7);
	}

	/**
	 * Moves the selection of the shown menu to the item with the given id and confirms it.
	 */
	static void choose(int id) throws Exception {
		String menu = num("state") == 11 ? "pauseMenuOptions"
				: num("maxStage") > 1 || (Boolean) get("godMode") ? "fullMenuOptions" : "mainMenuOptions";
		int[] items = (int[]) get(menu);
		for (int moves = 0; items[num("selected")] != id; moves++) {
			if (moves == items.length) {
				throw new AssertionError("no item " + id + " in " + menu);
			}
			press(RIGHT);
		}
		press(FIRE);
	}

	/**
	 * Starts the game and goes from the main menu into play on stage 1.
	 */
	static void play() throws Exception {
		start();
		toMenu(RIGHT_SOFT);
		newGame();
	}

	/**
	 * Wins the stage by running from beside its exit into it, once the exit is in view.
	 */
	static void win() throws Exception {
		int exit = entry(7, 0);
		byte[] data = (byte[]) get("scriptData");
		place((data[((short[]) get("scriptOffsets"))[exit] + 8] - 2) * 8, 72);
		waitFor(() -> slot(exit) >= 0, 5);
		hold(RIGHT);
		waitState(19, 3);
		release(RIGHT);
	}

	/**
	 * From the main menu into play on stage 1, past its story text.
	 */
	static void newGame() throws Exception {
		choose(0);
		waitState(39, 10);
		press(35);
		waitState(10, 2);
	}
}
