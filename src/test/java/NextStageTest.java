import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Results: fire does nothing while the score counts up and then loads the next stage, under its
 * own loading title, straight into play.
 */
public class NextStageTest {
	@Test
	public void resultsLeadToStageTwo() throws Exception {
		Phone.play();
		Phone.win();
		Phone.press(Phone.FIRE);
		assertEquals(19, Phone.num("state"));
		Phone.waitFor(() -> Phone.num("frameTick") >= 10, 3);
		Phone.pressTo(Phone.FIRE, 9);
		assertEquals(1, Phone.num("levelIndex"));
		assertEquals(2, Phone.num("maxStage"));
		String[] strings = (String[]) Phone.get("strings");
		assertNotEquals(strings[62], strings[62 + Phone.num("levelIndex")]);
		Phone.waitState(10, 10);
		int exit = Phone.entry(7, 0);
		assertEquals(40, ((byte[]) Phone.get("scriptData"))[((short[]) Phone.get("scriptOffsets"))[exit] + 8]);
		Phone.win();
	}
}
