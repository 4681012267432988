import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu's items: moving with wrap, the sound toggle, help with its three pages, about
 * scrolling to its end, and the exit confirmation.
 */
public class MainMenuTest {
	@Test
	public void itemsAnswerTheKeys() throws Exception {
		Phone.start();
		Phone.toMenu(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT);
		assertEquals(4, Phone.num("selected"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num("selected"));

		Phone.choose(8);
		assertEquals(false, Phone.get("soundOn"));
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get("soundOn"));
		assertEquals(7, Phone.num("state"));

		Phone.choose(6);
		Phone.waitState(22, 2);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num("pageIndex"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num("pageIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num("pageIndex"));
		Phone.pressTo(Phone.RIGHT_SOFT, 7);

		Phone.choose(5);
		Phone.waitState(6, 2);
		Phone.waitState(7, 15);

		Phone.choose(7);
		Phone.waitState(3, 2);
		Phone.pressTo(Phone.RIGHT_SOFT, 7);
		assertEquals(4, Phone.num("selected"));
		Phone.pressTo(Phone.FIRE, 3);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitEnded();
	}
}
