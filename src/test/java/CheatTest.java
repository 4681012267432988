import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The cheat: 7, 9, 7, 9 on the main menu toggles god mode; level select then lists every stage;
 * in play the 0 key wins the stage, but not while the player is dying.
 */
public class CheatTest {
	static void code() throws Exception {
		for (int key : new int[] { 55, 57, 55, 57 }) {
			Phone.press(key);
		}
	}

	@Test
	public void godMode() throws Exception {
		Phone.start();
		Phone.toMenu(Phone.RIGHT_SOFT);
		code();
		assertEquals(true, Phone.get("godMode"));
		code();
		assertEquals(false, Phone.get("godMode"));
		Phone.press(55);
		Phone.press(57);
		Phone.press(49);
		code();
		assertEquals(true, Phone.get("godMode"));

		Phone.choose(1);
		Phone.waitState(8, 2);
		Phone.waitFor(() -> Phone.num("maxStage") == Phone.num("levelCount"), 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 7);

		Phone.newGame();
		Phone.setPawn("health", 1);
		Phone.place(120, 72);
		Phone.waitFor(() -> Phone.pawn("action") == 33, 3);
		Phone.press(48);
		assertEquals(false, Phone.get("roundWon"));
		Phone.waitFor(() -> Phone.num("state") == 10 && Phone.pawn("action") == 0, 3);
		Phone.pressTo(48, 19);
	}
}
