import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * New game: the loading bar, the story text until a key, then play at the stage's start.
 */
public class NewGameTest {
	@Test
	public void storyThenPlay() throws Exception {
		Phone.start();
		Phone.toMenu(Phone.RIGHT_SOFT);
		Phone.choose(0);
		Phone.waitState(9, 2);
		Phone.waitFor(() -> Phone.num("loadProgress") > 40, 5);
		Phone.waitState(39, 5);
		Phone.waitFor(() -> Phone.num("frameTick") > 20, 5);
		assertEquals(39, Phone.num("state"));
		Phone.pressTo(35, 10);
		assertEquals(0, Phone.num("levelIndex"));
		assertEquals(3, Phone.num("lives"));
		assertEquals(3, Phone.pawn("health"));
		assertEquals(16 << 8, Phone.pawn("posX"));
		assertEquals(72 << 8, Phone.pawn("posY"));
	}
}
