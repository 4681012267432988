import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Saved progress: stage 2 reached, the game left and started again, the main menu offers level
 * select, which lists the unlocked stages and loads the chosen one; back returns to the menu.
 */
public class SavedProgressTest {
	@Test
	public void levelSelectAfterRestart() throws Exception {
		Phone.play();
		Phone.win();
		Phone.waitFor(() -> Phone.num("frameTick") >= 10, 3);
		Phone.press(Phone.FIRE);
		Phone.waitState(10, 10);
		Phone.pressTo(Phone.LEFT_SOFT, 11);
		Phone.choose(7);
		Phone.waitState(3, 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitEnded();

		Phone.restart();
		Phone.toMenu(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num("maxStage"));
		Phone.choose(1);
		Phone.waitState(8, 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 7);
		Phone.choose(1);
		Phone.waitState(8, 2);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num("selected"));
		Phone.press(Phone.RIGHT);
		Phone.pressTo(Phone.FIRE, 9);
		assertEquals(1, Phone.num("levelIndex"));
		Phone.waitState(10, 10);
	}
}
