import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Reading the sample book with the keys of the default bindings: UP/DOWN lines, LEFT/RIGHT pages,
 * 1/3 pixels, 0 auto-scroll, 7 redraw, 8 clock, 9 exit. Its first line, the title "1. The Harbour",
 * ends at char 15.
 */
public class ReadingTest
{
	/**
	 * Game-action codes come from Phone; digit keys are passed as their MIDP key codes, 48 for '0'
	 * to 57 for '9'.
	 */
	private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

	@Test
	public void startShowsTheSplashThenTheFirstPage() throws Exception
	{
		Phone phone = Phone.fresh();
		assertEquals(phone.splash.length, Phone.count(phone.splash, 0xFFFFFF));
		assertEquals(1, phone.canvas.mode);
		assertEquals(0, phone.top());
		int[] screen = phone.screen();
		assertTrue(Phone.count(screen, phone.canvas.settings[10]) > 500);
		assertTrue(Phone.count(screen, phone.canvas.settings[11]) > screen.length / 2);
	}

	@Test
	public void linesAndPagesMoveTheTopLine() throws Exception
	{
		Phone phone = Phone.fresh();
		// The first line step lands just past the title, at char 15.
		assertEquals(15, phone.keys(DOWN).top());
		assertTrue(phone.keys(DOWN).top() > 15);
		assertEquals(0, phone.keys(UP, UP).top());
		int page = phone.keys(RIGHT).top();
		// the line before the new top line is the last one that was wholly on the screen
		int last = phone.canvas.lineEnd[(phone.canvas.currentLine + phone.canvas.contentHeight - 1) % phone.canvas.contentHeight];
		assertEquals(page, last + 1);
		// A page holds far more than ten title-length lines.
		assertTrue(page > 15 * 10);
		assertTrue(phone.keys(RIGHT).top() > page);
		assertEquals(page, phone.keys(LEFT).top());
		assertEquals(0, phone.keys(LEFT).top());
	}

	@Test
	public void pageUpLaysOutWholeWordsThatJoinTheLinesBelowAndPassesATallPicture() throws Exception
	{
		Phone phone = Phone.fresh();
		ReaderCanvas c = phone.canvas;
		String text = phone.text();
		int middle = text.indexOf("She taught him");
		// The second pass follows a change to line breaking, so the whole-word checks apply only
		// to the first.
		for (int anywhere = 0; anywhere < 2; anywhere++)
		{
			phone.goTo(middle).keys(LEFT);
			// the lines laid out backward, down to the old top line: no char lost or drawn twice
			int drawn = c.lineStart[c.currentLine];
			for (int slot = c.currentLine; drawn < middle; slot = (slot + 1) % c.contentHeight)
			{
				// The high 16 bits skip chars at the line's start and the low 16 bits give how
				// many are drawn.
				int first = c.lineStart[slot] + (c.lineOffsets[slot] >> 16);
				assertTrue(first >= drawn);
				assertEquals("", text.substring(drawn, first).trim());
				// a paragraph's first line is indented
				assertEquals(text.charAt(first - 1) == '\n', (c.lineFlags[slot] & 0x8000) != 0);
				if (anywhere == 0)
				{
					assertTrue(" \n".indexOf(text.charAt(first - 1)) >= 0);
					assertTrue(Character.isLetterOrDigit(text.charAt(first)));
				}
				drawn = first + (c.lineOffsets[slot] & 0xFFFF);
			}
			phone.menu("Settings", "Layout", "Line breaking").keys(FIRE, DOWN, FIRE, LEFT, LEFT, LEFT);
		}
		// the lighthouse is as tall as the screen: a page up makes it the top line, the next goes on
		int picture = text.indexOf('\uFFFC');
		// A page up from just past the picture stops on the picture, since it fills the screen.
		assertEquals(picture, phone.goTo(picture + 1).keys(LEFT).top());
		assertTrue(phone.keys(LEFT).top() < picture);
	}

	@Test
	public void pixelsShiftTheDrawingAndRedrawRealigns() throws Exception
	{
		Phone phone = Phone.fresh();
		int[] before = phone.screen();
		// Key '3' moves the drawing up one pixel; the rows and columns compared stay clear of the
		// screen's edges.
		int[] after = phone.keys(51).screen();
		int width = phone.canvas.getWidth();
		for (int y = 10; y < 100; y++)
		{
			for (int x = 4; x < width - 4; x++)
			{
				assertEquals(before[(y + 1) * width + x], after[y * width + x]);
			}
		}
		assertEquals(0, phone.top());
		// Key '1' undoes it exactly, and '7' does the same after another '3'.
		assertArrayEquals(before, phone.keys(49).screen());
		phone.keys(51);
		assertArrayEquals(before, phone.keys(55).screen());
	}

	@Test
	public void autoScrollMovesByTheUnitEveryDelayAndStopsAtTheEnd() throws Exception
	{
		Phone phone = Phone.fresh();
		// a line at once, then none before the delay (setting 20, here its 10 s maximum) has passed
		phone.canvas.settings[20] = 10000;
		assertEquals(15, phone.keys(48).ticks(12).top());
		// off and on again starts the delay over; off stops it within the tick under way; a delay
		// just short of two ticks still moves a line a step
		phone.canvas.settings[20] = 199;
		int second = phone.keys(48, 48).ticks(3).keys(48).ticks(2).top();
		assertTrue(second > 15 && second < 300);
		assertEquals(second, phone.ticks(5).top());
		// pages every 100 ms until the book's end
		phone.canvas.settings[19] = 2;
		phone.canvas.settings[20] = 100;
		phone.keys(48);
		// This waits at most 30 s for auto-scroll to switch itself off.
		for (int i = 0; i < 300 && phone.canvas.autoScroll; i++)
		{
			Thread.sleep(100);
		}
		assertFalse(phone.canvas.autoScroll);
		int[] screen = phone.ticks(2).screen();
		assertTrue(phone.top() > 4000);
		assertTrue(Phone.count(screen, 0xC02020) > 0);
	}

	@Test
	public void theClockKeepsTimeAndIsLeftByAnyKey() throws Exception
	{
		Phone phone = Phone.fresh();
		phone.keys(56);
		assertEquals(3, phone.canvas.mode);
		int[] clock = phone.screen();
		assertTrue(Phone.count(clock, phone.canvas.settings[10]) > 20);
		// the worker repaints it on each tick, so the phone shows the seconds going on
		int[] shown = phone.ticks(2).shown();
		assertFalse(Arrays.equals(shown, phone.ticks(12).shown()));
		// Any key only leaves the clock, so DOWN does not move the top line.
		assertEquals(1, phone.keys(DOWN).canvas.mode);
		assertEquals(0, phone.top());
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartOpensWhereItWasLeft() throws Exception
	{
		Phone phone = Phone.fresh();
		int top = phone.keys(DOWN, DOWN, DOWN).top();
		phone.canvas.settings[20] = 500;
		phone.keys(57);
		// Exit clears the MIDlet, and start(), unlike fresh(), reads what was saved.
		assertNull(SeBook.m_Midlet);
		phone = Phone.start();
		assertEquals(top, phone.top());
		assertEquals(500, phone.canvas.settings[20]);
	}
}
