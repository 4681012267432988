import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Start: loading, the timed splash, the sound question answered yes with the left soft key, the
 * title and the main menu, whose about text carries the JAD's MIDlet-Version.
 */
public class StartTest {
	@Test
	public void soundYesLeadsToTheMenu() throws Exception {
		Phone.start();
		Phone.waitState(0, 10);
		Phone.waitFor(() -> Phone.num("frameTick") >= 75, 12);
		assertEquals(100, Phone.num("loadProgress"));
		assertEquals(0, Phone.num("state"));
		Phone.pressTo(Phone.LEFT_SOFT, 58);
		assertEquals(true, Phone.get("soundOn"));
		Phone.pressTo(Phone.FIRE, 7);
		String version = null;
		for (String line : Files.readAllLines(Paths.get("target/game.jad"))) {
			if (line.startsWith("MIDlet-Version: ")) {
				version = line.substring(16);
			}
		}
		String about = ((String[]) Phone.get("strings"))[33];
		assertTrue(about, about.contains("|VERSION " + version + "|"));
		assertEquals(5, ((int[]) Phone.get("mainMenuOptions")).length);
	}
}
