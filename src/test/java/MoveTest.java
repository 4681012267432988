import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Moving: 4 and 6 run and walls stop them, 5 and fire jump straight up and land, 3 and 1 jump
 * sideways over a ledge and back onto its edge, and the camera and the tile view follow.
 */
public class MoveTest {
	@Test
	public void runJumpAndScroll() throws Exception {
		Phone.play();

		Phone.hold(52);
		Phone.waitFor(() -> Phone.pawn("posX") == 8 << 8, 2);
		Phone.ticks(3);
		Phone.release(52);
		assertEquals(8 << 8, Phone.pawn("posX"));

		Phone.hold(54);
		Phone.waitFor(() -> Phone.pawn("posX") >= 100 << 8, 5);
		Phone.release(54);
		Phone.waitFor(() -> Phone.num("scrollX") > 20, 2);
		assertEquals(Phone.num("scrollX") / 8, Phone.num("dirtyX0"));

		int[] top = { 72 };
		for (int key : new int[] { 53, Phone.FIRE }) {
			Phone.press(key);
			Phone.waitFor(() -> {
				top[0] = Math.min(top[0], Phone.pawn("posY") >> 8);
				return Phone.pawn("posY") == 72 << 8 && top[0] < 72;
			}, 5);
			assertTrue(top[0] < 56);
			top[0] = 72;
		}

		// The ledge, tiles 23 to 25 and two tiles high, stops a run, side jumps cross it, and a
		// fall onto it stops on its top.
		Phone.place(160, 72);
		Phone.hold(54);
		Phone.waitFor(() -> Phone.pawn("posX") == 176 << 8, 3);
		Phone.ticks(3);
		Phone.release(54);
		assertEquals(176 << 8, Phone.pawn("posX"));
		Phone.press(51);
		Phone.waitFor(() -> Phone.pawn("posX") >= 208 << 8 && Phone.pawn("posY") == 72 << 8, 5);
		assertEquals(232 << 8, Phone.pawn("posX"));
		// Back to the left, the jump ends with the player's front on the ledge's edge.
		Phone.press(49);
		Phone.waitFor(() -> Phone.pawn("posX") == 178 << 8, 5);
		Phone.ticks(3);
		assertEquals(56 << 8, Phone.pawn("posY"));
		Phone.place(192, 40);
		Phone.waitFor(() -> Phone.pawn("posY") == 56 << 8, 3);
		Phone.ticks(3);
		assertEquals(56 << 8, Phone.pawn("posY"));
	}
}
