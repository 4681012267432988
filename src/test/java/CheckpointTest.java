import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The checkpoint: after touching it a death restarts there, with the items held at that moment,
 * and the items picked up after it back in place.
 */
public class CheckpointTest {
	@Test
	public void deathRestartsAtTheCheckpoint() throws Exception {
		Phone.play();
		int checkpoint = Phone.entry(6, 0);
		int later = Phone.entry(1, 2);
		Phone.place(48, 72);
		Phone.waitFor(() -> Phone.collected() == 1, 2);
		Phone.place(240, 72);
		Phone.waitFor(() -> (Phone.entryFlags(checkpoint) & 8) == 0, 5);
		Phone.place(280, 72);
		Phone.waitFor(() -> Phone.collected() == 2, 2);
		// On the hazard the view leaves the item, whose entry then keeps it hidden.
		Phone.place(120, 72);
		Phone.waitFor(() -> (Phone.entryFlags(later) & 8) == 0, 5);
		Phone.waitFor(() -> Phone.num("lives") == 2, 10);
		Phone.waitFor(() -> Phone.num("state") == 10 && Phone.pawn("posX") == 240 << 8, 2);
		assertEquals(72 << 8, Phone.pawn("posY"));
		assertEquals(1, Phone.collected());
		assertEquals(8, Phone.entryFlags(later) & 8);
		assertEquals(0, Phone.entryFlags(checkpoint) & 8);
	}
}
