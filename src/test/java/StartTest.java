import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void soundYesOpensTheMenu() throws Exception {
		Phone.toMenu(-6);
		assertEquals(Boolean.TRUE, Phone.get("GameScreen", "soundOn"));
		String[] strings = (String[]) Phone.get("GameScreen", "strings");
		assertTrue(strings[33], strings[33].contains("|VERSION 1.0.0|"));
	}
}
