/*
 * The MIDlet that the phone starts. It publishes itself in instance before the one GameScreen is
 * created, since that canvas's thread asks Display for this MIDlet at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPOPC extends MIDlet {
	static GloftPOPC instance;
	static GameScreen screen;

	protected final void startApp() {
		instance = this;
		// The Display is made before the canvas, whose thread asks for it too.
		Display display = Display.getDisplay(this);
		if (screen == null) {
			screen = new GameScreen();
		}
		display.setCurrent(screen);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
