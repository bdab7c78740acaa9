/*
 * Checks how FontRenderer builds glyph images from the bitmap font file f0, and how the font and
 * text-colour settings reach the screen through a running Phone. setup takes the book's chars, the
 * colours, a font spec and four more numbers, fills glyphImages per style and char index and
 * packed widths, and returns 1 when it builds and 2 when nothing has changed since the last call.
 * drawGlyph then draws one char of those images into a Graphics, with a flag word for the styles.
 * A spec beginning "?-" picks a system font instead of a file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bitmap font file f0 ("Pixel 5x7": height 10, baseline 8) and the system fonts. */
public class FontTest
{
	private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, FIRE = Phone.FIRE;
	// 'A' as f0 draws it: 5 pixels wide, 7 rows from y offset 1
	private static final int[] A = {0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11};

	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.fresh();
	}

	private static int[] pixels(Image image)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	@Test
	public void choosingTheFontFileRedrawsTheBookInItsGlyphsAndTheTextColour() throws Exception
	{
		// A phone of its own, since this test changes settings that the shared one must not keep.
		Phone phone = Phone.fresh();
		int[] s = phone.canvas.settings;
		assertEquals("Pixel 5x7", phone.canvas.itemStrings[4][3]);
		// FIRE opens the font editor, DOWN twice moves the choice, FIRE stores it and three LEFTs
		// leave the menu, which lays the book out again.
		phone.menu("Settings", "Text", "Font").keys(FIRE, DOWN, DOWN, FIRE, LEFT, LEFT, LEFT);
		assertEquals(3, s[4]);
		assertFalse(phone.canvas.typesetter.useSystemFont);
		assertEquals(10, phone.canvas.typesetter.minHeight);
		int[] screen = phone.screen();
		// the glyphs have no shades between the text colour and the background
		int ink = Phone.count(screen, s[10]) + Phone.count(screen, s[11]) + Phone.count(screen, s[16]);
		assertTrue(Phone.count(screen, s[10]) > 1000);
		assertTrue(ink > screen.length - 50);
		// UP raises the first hex digit of the text colour, so black becomes 0x100000 and no black
		// pixel is left.
		phone.menu("Settings", "Text", "Text colour").keys(FIRE, UP, FIRE, LEFT, LEFT, LEFT);
		screen = phone.screen();
		assertTrue(Phone.count(screen, 0x100000) > 1000);
		assertEquals(0, Phone.count(screen, 0x000000));
	}

	@Test
	public void aGlyphsPixelsAreTheFilesBitsAndTheItalicOneIsSlantedAndWider()
	{
		FontRenderer font = new FontRenderer();
		assertEquals(1, font.setup("AI".toCharArray(), new int[] {0x0000FF}, "f0", 0, 1, 0, 0));
		Image glyph = font.glyphImages[0][0];
		assertEquals(5, glyph.getWidth());
		assertEquals(7, glyph.getHeight());
		// 6 in the low half and 1 in the high half.
		assertEquals(6 | 1 << 16, font.widths[0][0]);
		int[] pixels = pixels(glyph);
		for (int y = 0; y < 7; y++)
		{
			for (int x = 0; x < 5; x++)
			{
				boolean ink = (A[y] >> (4 - x) & 1) == 1;
				// An ink pixel must be exactly opaque blue; for any other pixel only the alpha
				// byte is checked, which must be 0.
				assertEquals(ink ? 0xFF0000FF : 0, pixels[y * 5 + x] & (ink ? 0xFFFFFFFF : 0xFF000000));
			}
		}
		Image slanted = font.glyphImages[2][0];
		assertNotSame(glyph, slanted);
		// Index 2 holds the slanted images, here 3 pixels wider than the plain 5.
		assertEquals(8, font.widths[2][0] & 0xFFFF);
		assertEquals(8, slanted.getWidth());
		// the top row is pushed further right than the bottom row
		int[] italic = pixels(slanted);
		// Counts the transparent pixels before the first ink in row 0 and in row 6 of the
		// 8-pixel-wide italic image.
		int top = 0, bottom = 0;
		while ((italic[top] >>> 24) == 0) top++;
		while ((italic[6 * 8 + bottom] >>> 24) == 0) bottom++;
		assertTrue(top - 1 > bottom);
	}

	@Test
	public void boldUnderlineAndStrikeThroughFollowTheSettings()
	{
		FontRenderer font = new FontRenderer();
		font.setup("I".toCharArray(), new int[] {0x0000FF}, "f0", 1, 0, 1, 0);
		Image image = Image.createImage(12, 12);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		// bold, underlined and struck through in the book; strike-through is off
		font.drawGlyph(g, 0, 0x10 | 0x40 | 0x80, 2, 0);
		int[] pixels = pixels(image);
		// 'I' is 111 on its first row (y offset 1), drawn again one pixel to the right
		for (int x = 2; x < 6; x++)
		{
			assertEquals(0x0000FF, pixels[12 + x] & 0xFFFFFF);
		}
		// Row 8 is the baseline; the underline comes out in the Graphics colour, red, not in the
		// glyph colour.
		assertEquals(0xFF0000, pixels[8 * 12 + 4] & 0xFFFFFF);
		// A pixel left of the middle row's ink, which a strike-through line would have covered,
		// stays white.
		assertEquals(0xFFFFFF, pixels[5 * 12 + 2] & 0xFFFFFF);
	}

	@Test
	public void aSystemFontSpecPicksItsSize()
	{
		FontRenderer font = new FontRenderer();
		font.setup("AI".toCharArray(), new int[] {0}, "?-3", 0, 0, 0, 0);
		assertTrue(font.useSystemFont);
		// "?-3" gives the small size and "?-1" the large one.
		assertEquals(Font.SIZE_SMALL, font.fonts[0].getSize());
		font.setup("AI".toCharArray(), new int[] {0}, "?-1", 0, 0, 0, 0);
		assertEquals(Font.SIZE_LARGE, font.fonts[0].getSize());
	}

	@Test
	public void aChangeOfColourStyleOrCharsRebuilds()
	{
		FontRenderer font = new FontRenderer();
		int[] colours = {0x0000FF};
		char[] chars = "AI".toCharArray();
		assertEquals(1, font.setup(chars, colours, "f0", 0, 0, 0, 0));
		// Same arguments again, so nothing is rebuilt and 2 comes back.
		assertEquals(2, font.setup(chars, colours, "f0", 0, 0, 0, 0));
		// The array is changed in place, and setup still sees it as a new colour.
		colours[0] = 0x00FF00;
		assertEquals(1, font.setup(chars, colours, "f0", 0, 0, 0, 0));
		// Pixel 2 of 'A''s first row is ink, so it now reads opaque green.
		assertEquals(0xFF00FF00, pixels(font.glyphImages[0][0])[2]);
		assertEquals(1, font.setup(chars, colours, "f0", 0, 0, 1, 0));
		// another book's chars: 'I' is 3 pixels wide
		assertEquals(1, font.setup("IA".toCharArray(), colours, "f0", 0, 0, 1, 0));
		assertEquals(3, font.glyphImages[0][0].getWidth());
	}
}
