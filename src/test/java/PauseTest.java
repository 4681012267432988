import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.DisplayAccess;

/**
 * Pause, by the left soft key and by the canvas being hidden and shown: continue, the sound
 * toggle, help and exit, restart with its confirmation, and quit with its confirmation.
 */
public class PauseTest {
	@Test
	public void pauseMenu() throws Exception {
		Phone.start();
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.newGame();
		Phone.pressTo(Phone.LEFT_SOFT, 11);
		Phone.choose(10);
		Phone.waitState(10, 2);

		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Displayable screen = display.getCurrent();
		display.setCurrent(new Form("call"));
		Phone.waitFor(() -> display.getCurrent() != screen, 2);
		display.setCurrent(screen);
		Phone.waitState(11, 2);

		Phone.choose(8);
		assertEquals(false, Phone.get("soundOn"));
		Phone.choose(6);
		Phone.waitState(22, 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 11);
		Phone.choose(7);
		Phone.waitState(3, 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 11);

		Phone.place(100, 72);
		Phone.choose(12);
		Phone.waitState(28, 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 11);
		assertEquals(100 << 8, Phone.pawn("posX"));
		Phone.choose(12);
		Phone.waitState(28, 2);
		Phone.pressTo(Phone.LEFT_SOFT, 10);
		assertEquals(16 << 8, Phone.pawn("posX"));

		Phone.pressTo(Phone.LEFT_SOFT, 11);
		Phone.choose(11);
		Phone.waitState(27, 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 11);
		Phone.choose(11);
		Phone.waitState(27, 2);
		Phone.pressTo(Phone.LEFT_SOFT, 7);
	}
}
