/*
 * Starts the game as the phone does: MicroEmulator's Headless with a memory record store, the
 * MIDlet loaded through the emulator's class loader from the build's classes with the JAD's
 * properties. Tests press keys on the display and read or set GameScreen's and Pawn's statics
 * through the MIDlet's class loader.
 */
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {
	static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed", "GloftPOPC",
				"--propertiesjad", "target/game.jad" });
	}

	static Field field(String owner, String name) throws Exception {
		Field field = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(owner)
				.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int num(String name) throws Exception {
		return ((Number) field("GameScreen", name).get(null)).intValue();
	}

	static Object get(String owner, String name) throws Exception {
		return field(owner, name).get(null);
	}

	static void set(String owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}

	/**
	 * A field of the player pawn, pawn 0.
	 */
	static Field player(String name) throws Exception {
		Field field = field("Pawn", name);
		field.setAccessible(true);
		return field;
	}

	static int playerNum(String name) throws Exception {
		return player(name).getInt(get("GameScreen", "player"));
	}

	static void setPlayer(String name, int value) throws Exception {
		player(name).setInt(get("GameScreen", "player"), value);
	}

	/**
	 * Presses a key and holds it until a paint has seen it, then releases it.
	 */
	static void press(int code) throws Exception {
		hold(code);
		release(code);
	}

	static void hold(int code) throws Exception {
		int frame = num("frameTick");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		long end = System.currentTimeMillis() + 2000;
		while (num("frameTick") == frame && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	static void release(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/**
	 * Waits until GameScreen.state is the given screen, for at most the given seconds.
	 */
	static void waitState(int state, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (num("state") != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + num("state") + " instead of " + state);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the game and answers the sound question with the given soft key, then waits for the
	 * title screen and opens the main menu.
	 */
	static void toMenu(int softKey) throws Exception {
		start();
		waitState(0, 10);
		while (num("frameTick") < 75) {
			Thread.sleep(20);
		}
		press(softKey);
		waitState(58, 5);
		press(53);
		waitState(7, 5);
	}
}
