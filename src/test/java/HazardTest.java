import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hazard: a heart less, then a short time unharmed; at no hearts the player dies, loses a
 * life and restarts at the stage's start. With no lives left the retry prompt: the left soft key
 * retries with full lives, the right soft key goes to the main menu.
 */
public class HazardTest {
	@Test
	public void hurtDieAndRetry() throws Exception {
		Phone.play();
		Phone.place(120, 72);
		Phone.waitFor(() -> Phone.pawn("health") == 2, 2);
		int hit = Phone.num("tick");
		Phone.waitFor(() -> Phone.pawn("health") == 1, 4);
		assertTrue(Phone.num("tick") - hit >= 10);
		Phone.waitFor(() -> Phone.pawn("action") == 33, 4);
		Phone.waitFor(() -> Phone.num("lives") == 2, 4);
		Phone.waitFor(() -> Phone.num("state") == 10 && Phone.pawn("posX") == 16 << 8, 2);
		assertEquals(3, Phone.pawn("health"));

		Phone.set("lives", 1);
		Phone.place(120, 72);
		Phone.waitState(24, 10);
		Phone.pressTo(Phone.LEFT_SOFT, 10);
		assertEquals(3, Phone.num("lives"));
		assertEquals(16 << 8, Phone.pawn("posX"));

		Phone.set("lives", 1);
		Phone.place(120, 72);
		Phone.waitState(24, 10);
		Phone.pressTo(Phone.RIGHT_SOFT, 7);
	}
}
