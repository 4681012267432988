import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Start with the sound question answered no with the right soft key.
 */
public class SoundNoTest {
	@Test
	public void soundNoLeadsToTheMenu() throws Exception {
		Phone.start();
		Phone.toMenu(Phone.RIGHT_SOFT);
		assertEquals(false, Phone.get("soundOn"));
	}
}
