import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The last stage won: the ending, then the scrolling credits, then the final message, then the
 * main menu, with every stage unlocked. The test marks stage 1 as the last to get there quickly.
 */
public class EndingTest {
	@Test
	public void endingCreditsAndMenu() throws Exception {
		Phone.play();
		Phone.set("levelIndex", Phone.num("levelCount") - 1);
		Phone.win();
		Phone.waitFor(() -> Phone.num("frameTick") >= 10, 3);
		Phone.pressTo(Phone.FIRE, 38);
		assertEquals(Phone.num("levelCount"), Phone.num("maxStage"));
		Phone.pressTo(Phone.FIRE, 6);
		Phone.waitState(45, 15);
		Phone.pressTo(Phone.FIRE, 7);
		assertEquals(6, ((int[]) Phone.get("fullMenuOptions")).length);
	}
}
