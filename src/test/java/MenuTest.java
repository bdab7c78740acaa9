/*
 * Drives ReaderCanvas on the sample book with Phone key presses and checks its menu state: moving
 * and descending, the number, choice, colour, text and key-code editors, search, go-to, chapters,
 * books, bookmarks, key bindings, language and backlight. Mode 1 is reading and mode 2 is the
 * menu, and each test begins with Phone.fresh, so no earlier run's record stores leak in. Tests
 * that check what is kept press 57, which ends SeBook, then call Phone.start on the stores left
 * behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.BacklightDisplay;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The menu's jobs, from the keys, on the sample book. */
public class MenuTest
{
	private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

	/**
	 * Finds the title of the submenu that holds the selected entry.
	 */
	private static String title(Phone phone)
	{
		ReaderCanvas c = phone.canvas;
		for (int pair = 0; pair < c.menuNodes.length; pair += 2)
		{
			// Each pair's first int packs the index of the submenu's first entry in the high 16
			// bits and its entry count in the low 16. For example 5 << 16 | 4 covers entries 5 to
			// 8, and the second int of the pair is the string index of the title. It returns null
			// when no range holds the entry.
			int first = c.menuNodes[pair] >>> 16;
			if (c.selectedIndex >= first && c.selectedIndex < first + (c.menuNodes[pair] & 0xFFFF))
			{
				return c.strings[c.menuNodes[pair + 1]];
			}
		}
		return null;
	}

	@Test
	public void theMenuOpensMovesDescendsAndGoesBack() throws Exception
	{
		Phone phone = Phone.fresh();
		phone.keys(FIRE);
		assertEquals(2, phone.canvas.mode);
		assertEquals("Chapters", phone.label(phone.canvas.selectedIndex));
		// UP on the first entry wraps round to the last.
		assertEquals("Exit", phone.keys(UP).label(phone.canvas.selectedIndex));
		assertEquals("Chapters", phone.keys(DOWN).label(phone.canvas.selectedIndex));
		phone.select("Settings").keys(RIGHT);
		assertEquals("Settings", title(phone));
		assertEquals("Layout", phone.label(phone.canvas.selectedIndex));
		phone.keys(LEFT);
		assertEquals("Settings", phone.label(phone.canvas.selectedIndex));
		phone.keys(LEFT);
		assertEquals(1, phone.canvas.mode);
	}

	@Test
	public void editorsChangeTheirSettings() throws Exception
	{
		Phone phone = Phone.fresh();
		int[] s = phone.canvas.settings;
		phone.menu("Settings", "Layout", "Justify").keys(FIRE);
		assertEquals(0, s[14]);
		// number: UP/DOWN by the step within the bounds, RIGHT doubles and LEFT halves the step
		phone.select("Left margin").keys(FIRE, UP);
		assertEquals(3, s[0]);
		// Two doublings make the step 4, so 3 becomes 7.
		phone.keys(RIGHT, RIGHT, UP);
		assertEquals(7, s[0]);
		// The step halves to 2, and five steps down from 7 stop at the lower bound, 0.
		phone.keys(LEFT, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(0, s[0]);
		// A step of 32 stops at the upper bound, 40. After FIRE closes the editor, UP moves the
		// selection and leaves s[0] alone.
		phone.keys(RIGHT, RIGHT, RIGHT, RIGHT, UP, UP, UP, UP, FIRE, UP);
		assertEquals(40, s[0]);
		// DOWN moves through the choices and wraps back to 0 after the last.
		phone.select("Line breaking").keys(FIRE, DOWN);
		assertEquals(1, s[12]);
		phone.keys(DOWN, FIRE);
		assertEquals(0, s[12]);
		// colour: LEFT/RIGHT pick the digit, UP/DOWN change it without carrying
		phone.keys(LEFT, LEFT).menu("Settings", "Text", "Text colour").keys(FIRE, RIGHT, UP, LEFT, DOWN, FIRE);
		assertEquals(0xF10000, s[10]);
		// text: a text box with Ok
		phone.keys(LEFT, LEFT, LEFT).menu("Search").keys(FIRE).select("Search text").keys(FIRE);
		phone.type("harbour");
		assertEquals("harbour", phone.canvas.itemStrings[22][0]);
		// key code: waits for the next key
		phone.keys(LEFT, LEFT).menu("Key bindings").keys(RIGHT, FIRE).select("Key code").keys(FIRE);
		// While waiting, the entry shows "Press a key" and editing stays true until any key is
		// pressed; that key's code is stored.
		assertEquals("Press a key", phone.canvas.strings[143]);
		assertTrue(phone.canvas.editing);
		phone.keys(35);
		assertEquals(35, s[27]);
	}

	@Test
	public void layoutSettingsTakeEffectWhenTheMenuIsLeft() throws Exception
	{
		Phone phone = Phone.fresh();
		int[] s = phone.canvas.settings;
		int width = phone.canvas.getWidth();
		phone.menu("Settings", "Layout", "Left margin").keys(FIRE);
		// Eighteen steps of 1 from 2 give a left margin of 20.
		for (int i = 0; i < 18; i++)
		{
			phone.keys(UP);
		}
		// Text and background colours are written straight into settings; they show only once the
		// menu is left.
		s[10] = 0x0000FF;
		s[11] = 0x00FF00;
		phone.keys(FIRE, LEFT, LEFT, LEFT);
		int lineHeight = phone.canvas.typesetter.minHeight;
		phone.menu("Settings", "Text", "Font").keys(FIRE, DOWN, FIRE, LEFT, LEFT, LEFT);
		assertEquals(1, phone.canvas.mode);
		int[] screen = phone.screen();
		for (int y = 0; y < 200; y++)
		{
			for (int x = 0; x < 20; x++)
			{
				// The left 20 columns of the first 200 rows are all background.
				assertEquals(0x00FF00, screen[y * width + x] & 0xFFFFFF);
			}
		}
		assertTrue(Phone.count(screen, 0x0000FF) > 200);
		assertEquals(width - 22, phone.canvas.contentWidth);
		assertTrue(phone.canvas.typesetter.minHeight > lineHeight);
		// a quarter turn swaps the content's sides and turns the keys: RIGHT is then a line up
		phone.menu("Settings", "Layout", "Rotation").keys(FIRE, DOWN, FIRE, LEFT, LEFT, LEFT);
		assertEquals(phone.canvas.getHeight() - 4, phone.canvas.contentWidth);
		assertEquals(15, phone.keys(LEFT).top());
		assertEquals(0, phone.keys(RIGHT).top());
	}

	@Test
	public void searchFindsTheNextPlaceAndSearchAgainTheOneAfter() throws Exception
	{
		Phone phone = Phone.fresh();
		String text = phone.text();
		// 50 is bound to open the search menu, and 52 to search again.
		phone.keys(50).select("Search text").keys(FIRE).type("storm");
		phone.select("Search").keys(FIRE);
		assertEquals(1, phone.canvas.mode);
		// the case setting is on: "Storm" in the chapter's title matches
		int first = text.toLowerCase().indexOf("storm");
		assertEquals(first, phone.top());
		phone.keys(52);
		assertEquals(text.toLowerCase().indexOf("storm", first + 1), phone.top());
		// With case no longer ignored, "storm" skips the chapter title's "Storm" and finds a later
		// place.
		phone.keys(50).select("Ignore case").keys(FIRE).select("Search").keys(FIRE);
		assertEquals(text.indexOf("storm"), phone.top());
		assertTrue(text.indexOf("storm") > first);
	}

	@Test
	public void goToAndBookInformation() throws Exception
	{
		Phone phone = Phone.fresh();
		phone.keys(53).select("Go to position").keys(FIRE);
		for (int i = 0; i < 9; i++)
		{
			phone.keys(RIGHT);
		}
		// The digits set by RIGHT and UP give 1024, and Go to puts that char at the top.
		phone.keys(UP, UP, FIRE).select("Go to").keys(FIRE);
		assertEquals(1024, phone.top());
		// 54 opens the book information page straight away.
		phone.keys(54);
		assertEquals("Book information", title(phone));
		assertEquals("The Tide Clock", phone.canvas.itemStrings[33][0]);
		assertEquals("Mara Ellison", phone.canvas.itemStrings[32][0]);
		// Entry 36 shows the book's char range, from 0 to its end char.
		assertEquals("0-" + phone.canvas.book.endChar, phone.canvas.itemStrings[36][0]);
	}

	@Test
	public void chaptersOpenWithRightAndFireGoesToOne() throws Exception
	{
		Phone phone = Phone.fresh();
		String text = phone.text();
		phone.menu("Chapters").keys(RIGHT);
		assertEquals("1. The Harbour", phone.label(phone.canvas.selectedIndex));
		phone.select("2. The Storm").keys(RIGHT);
		assertEquals("2. The Storm", phone.label(phone.canvas.selectedIndex));
		// FIRE on a chapter puts the char where its title starts at the top of the screen.
		phone.select("2.2 After the Rain").keys(FIRE);
		assertEquals(1, phone.canvas.mode);
		assertEquals(text.indexOf("2.2 After the Rain"), phone.top());
		// the list opens where the last chapter was chosen; LEFT leaves it for the menu
		phone.menu("Chapters").keys(RIGHT);
		assertEquals("2. The Storm", phone.label(phone.canvas.selectedIndex));
		phone.keys(LEFT, RIGHT);
		assertEquals("1. The Harbour", phone.label(phone.canvas.selectedIndex));
		phone.select("3. The Return").keys(FIRE);
		assertEquals(text.indexOf("3. The Return"), phone.top());
	}

	@Test
	public void theBooksListShowsTheBookAndOpensIt() throws Exception
	{
		Phone phone = Phone.fresh();
		// The position after one line down must survive opening the book again.
		int top = phone.keys(DOWN).top();
		phone.menu("Books").keys(RIGHT, FIRE);
		assertEquals("Book", title(phone));
		assertEquals("The Tide Clock", phone.canvas.itemStrings[33][0]);
		assertEquals("0-" + phone.canvas.book.endChar, phone.canvas.itemStrings[36][0]);
		phone.select("Open").keys(FIRE);
		assertEquals(1, phone.canvas.mode);
		assertEquals(top, phone.top());
	}

	@Test
	public void bookmarksAreStoredGoneToAndKeptOverARestart() throws Exception
	{
		Phone phone = Phone.fresh();
		int page = phone.keys(RIGHT).top();
		// Store keeps the name in itemStrings[46][1] and the top char in settings[46].
		phone.menu("Bookmarks").keys(RIGHT, FIRE).select("Bookmark name").keys(FIRE).type("pier").select("Store").keys(FIRE);
		assertEquals("pier", phone.canvas.itemStrings[46][1]);
		assertEquals(page, phone.canvas.settings[46]);
		phone.keys(LEFT, LEFT, LEFT, 57);
		phone = Phone.start();
		phone.keys(LEFT);
		phone.menu("Bookmarks").keys(RIGHT, FIRE);
		assertEquals("pier", phone.canvas.itemStrings[24][0]);
		phone.select("Go").keys(FIRE);
		assertEquals(page, phone.top());
	}

	@Test
	public void aChangedKeyBindingWorksAndIsKeptOverARestart() throws Exception
	{
		Phone phone = Phone.fresh();
		// The entry with the empty label starts a new binding: its name, its code 42, and the
		// action three places down.
		phone.menu("Key bindings").keys(RIGHT).select("").keys(FIRE);
		phone.select("Key").keys(FIRE).type("Star");
		phone.select("Key code").keys(FIRE, 42);
		phone.select("Action").keys(FIRE, DOWN, DOWN, DOWN, FIRE);
		phone.select("Store").keys(FIRE);
		assertEquals("Star", phone.label(phone.canvas.selectedIndex));
		phone.keys(LEFT, LEFT);
		assertEquals(15, phone.keys(42).top());
		phone.keys(57);
		phone = Phone.start();
		assertEquals(39, phone.keys(42).top());
	}

	@Test
	public void theLanguageChangesTheMenuAtOnceAndIsKept() throws Exception
	{
		Phone phone = Phone.fresh();
		// DOWN picks the next language, and the labels and the title change before the editor is
		// closed.
		phone.menu("Settings", "Language").keys(FIRE, DOWN);
		assertEquals("Sprache", phone.label(phone.canvas.selectedIndex));
		assertEquals("Einstellungen", title(phone));
		phone.keys(FIRE, LEFT, LEFT, 57);
		phone = Phone.start();
		phone.keys(FIRE);
		assertEquals("Kapitel", phone.label(phone.canvas.selectedIndex));
	}

	@Test
	public void theBacklightSettingReachesTheDisplayOnEachTick() throws Exception
	{
		Phone phone = Phone.fresh();
		phone.menu("Settings", "Backlight").keys(FIRE, DOWN, FIRE);
		Display display = SeBook.m_Display;
		// A display that records its backlight calls replaces SeBook's, so each worker tick can be
		// seen to reach it.
		BacklightDisplay backlight = new BacklightDisplay();
		SeBook.m_Display = backlight;
		try
		{
			phone.ticks(3);
			assertTrue(backlight.calls >= 2);
			// On, the backlight is asked to stay lit for Integer.MAX_VALUE; off, for 0.
			assertEquals(Integer.MAX_VALUE, backlight.duration);
			phone.keys(FIRE, DOWN, FIRE).ticks(2);
			assertEquals(0, backlight.duration);
		}
		finally
		{
			// Puts the real display back and resets settings[42], even when an assertion fails.
			SeBook.m_Display = display;
			phone.canvas.settings[42] = 0;
		}
	}
}
