import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pick-ups: running into an item raises the HUD counter and shakes the HUD; the bonus on the
 * ledge raises the bonus count. Both are hidden once taken.
 */
public class PickupTest {
	@Test
	public void itemAndBonus() throws Exception {
		Phone.play();
		int item = Phone.entry(1, 0);
		int bonus = Phone.entry(2, 0);
		Phone.hold(54);
		Phone.waitFor(() -> Phone.collected() == 1, 5);
		Phone.release(54);
		assertTrue(Phone.num("shakeTimer") > 0);
		assertEquals(0, Phone.num("bonus"));
		assertEquals(0, Phone.field("Pawn", "flags").getInt(Phone.pawnOf(item)) & 8);

		Phone.place(192, 56);
		Phone.waitFor(() -> Phone.num("bonus") == 1, 2);
		Phone.ticks(3);
		assertEquals(1, Phone.num("bonus"));
		assertEquals(1, Phone.collected());
		assertEquals(0, Phone.field("Pawn", "flags").getInt(Phone.pawnOf(bonus)) & 8);
	}
}
