import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The exit wins the stage, and the results screen has the items, the bonus and the time.
 */
public class GoalTest {
	@Test
	public void exitShowsTheResults() throws Exception {
		Phone.play();
		Phone.place(48, 72);
		Phone.waitFor(() -> Phone.collected() == 1, 2);
		Phone.place(192, 56);
		Phone.waitFor(() -> Phone.num("bonus") == 1, 2);
		Phone.win();
		int[] stats = (int[]) Phone.get("stats");
		assertEquals(1, stats[0]);
		assertEquals(1, stats[2]);
		assertEquals(0, stats[3]);
		assertEquals(stats[1] / 60 * 60 + stats[1] % 60, Phone.num("minutes") * 60 + Phone.num("seconds"));
		assertEquals(0, Phone.collected());
	}
}
