import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Entries that enter the view get pawns and those that leave it lose them; a picked-up item stays
 * gone when the view comes back to it.
 */
public class ViewTest {
	@Test
	public void pawnsFollowTheView() throws Exception {
		Phone.play();
		int item = Phone.entry(1, 0);
		int next = Phone.entry(1, 1);
		int exit = Phone.entry(7, 0);
		assertTrue(Phone.slot(item) >= 0);
		assertTrue(Phone.slot(exit) < 0);
		Phone.place(48, 72);
		Phone.waitFor(() -> Phone.collected() == 1, 2);

		Phone.place(336, 72);
		Phone.waitFor(() -> Phone.slot(exit) >= 0, 5);
		assertTrue(Phone.slot(item) < 0);
		assertEquals(0, Phone.entryFlags(item) & 8);

		Phone.place(40, 72);
		Phone.waitFor(() -> Phone.slot(next) >= 0 && Phone.slot(exit) < 0, 5);
		Phone.ticks(3);
		assertTrue(Phone.slot(item) < 0);
		assertEquals(1, Phone.collected());
	}
}
