import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pictures in the book, and the rules of BitmapDecoder and SymbolDecoder on pictures written here
 * bit by bit: each decoder reads 5+5+5 parameters and then, per value, a flag bit and 8 literal
 * bits (shift 0) unless said otherwise.
 */
public class PictureTest
{
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.fresh();
	}

	/** Writes bits as BitReader reads them: a value from its top bit, each byte from bit 0. */
	private static final class Bits
	{
		/**
		 * Room for 32768 bits.
		 */
		byte[] data = new byte[4096];
		int count;

		Bits put(int value, int n)
		{
			for (int i = n - 1; i >= 0; i--, count++)
			{
				// Bit count & 7 of byte count >> 3. Putting 6 in 3 bits as the first bits sets
				// bits 1 and 2 of byte 0, and BitReader reads them back as 6.
				data[count >> 3] |= ((value >> i) & 1) << (count & 7);
			}
			return this;
		}

		BitReader reader()
		{
			BitReader reader = new BitReader();
			// The reader reads this array in memory and never opens a stream.
			reader.streaming = false;
			reader.buffer = data;
			reader.streamPos = 0;
			reader.bitCount = 0;
			return reader;
		}
	}

	private static Bits header(int width, int height, int colourSpace, int filter, int type)
	{
		return new Bits().put(0, 8).put(width, 16).put(height, 16).put(colourSpace, 3).put(filter, 3).put(type, 2);
	}

	/** True colour: the decoders' parameters, then each pixel's blue, green, red and alpha literals. */
	private static int[] trueColour(Bits bits, int[][] channels, int maxWidth, int maxHeight)
	{
		for (int ch = 0; ch < 4; ch++)
		{
			// Per channel: shift 0, 4 distance bits and 2-bit length chunks. Channels go in the
			// order blue, green, red, alpha.
			bits.put(0, 5).put(4, 5).put(2, 5);
		}
		for (int p = 0; p < channels[0].length; p++)
		{
			for (int ch = 0; ch < 4; ch++)
			{
				bits.put(0, 1).put(channels[ch][p], 8);
			}
		}
		// A maximum of 0 leaves that side at its full size in these tests.
		return decode(bits, maxWidth, maxHeight);
	}

	private static int[] decode(Bits bits, int maxWidth, int maxHeight)
	{
		Image image = new BitmapDecoder().decode(bits.reader(), maxWidth, maxHeight, 0xFFFFFF);
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}

	private static int[] repeat(int value, int n)
	{
		int[] values = new int[n];
		java.util.Arrays.fill(values, value);
		return values;
	}

	/** The char numbers of the book's two pictures. */
	private static int[] pictures(Book book)
	{
		int[] at = new int[2];
		for (int i = book.firstChar, n = 0; i < book.endChar; i++)
		{
			if ((book.getChar(i) & 0xFF) == book.imageCode)
			{
				at[n++] = i;
			}
		}
		return at;
	}

	@Test
	public void readingToEachPictureShowsItScaledAndTheRightWayRound() throws Exception
	{
		ReaderCanvas c = phone.canvas;
		Book book = c.book;
		int[] at = pictures(book);
		// the lighthouse, 90 x 260, is scaled down to the content's height
		phone.goTo(at[0]);
		assertEquals(at[0], phone.top());
		Image tall = book.getFrame(at[0], c.contentWidth, c.contentHeight);
		assertNotSame(book.placeholderImage, tall);
		assertEquals(c.contentHeight, tall.getHeight());
		assertEquals(90 * c.contentHeight / 260, tall.getWidth());
		assertSame(book.placeholderImage, book.getFrame(at[0] + 1, c.contentWidth, c.contentHeight));
		int[] screen = phone.screen();
		int width = c.getWidth();
		// a red stripe of the tower, in the middle of the picture beside the indent
		int x = c.settings[0] + c.settings[15] + tall.getWidth() / 2;
		int red = 0;
		for (int y = 0; y < tall.getHeight(); y++)
		{
			red += (screen[(c.settings[2] + y) * width + x] & 0xFFFFFF) == 0xC81E1E ? 1 : 0;
		}
		assertTrue(red > 20);
		// the waves, 150 x 48, drawn column by column: the sun at the top left, deep water below
		phone.goTo(at[1]);
		screen = phone.screen();
		int left = c.settings[0] + c.settings[15], top = c.settings[2];
		assertEquals(0xFFC828, screen[(top + 12) * width + left + 14] & 0xFFFFFF);
		assertEquals(0xF0F8FF, screen[(top + 12) * width + left + 120] & 0xFFFFFF);
		assertEquals(0x1E3C8C, screen[(top + 45) * width + left + 14] & 0xFFFFFF);
	}

	@Test(timeout = 60000)
	public void aShortRingKeepsThePictureStillInItAndARingThatCannotBeHadFails()
	{
		Book book = new Book();
		book.openResource("");
		int[] at = pictures(book);
		// a ring that holds both pictures' chars, read on until the lighthouse has left it
		book.allocateBuffer(at[1] - at[0] + 10, 0);
		for (int i = book.firstChar; i <= at[1] + 20; i++)
		{
			book.getChar(i);
		}
		Image waves = book.getFrame(at[1], 200, 200);
		assertNotSame(book.placeholderImage, waves);
		assertEquals(150, waves.getWidth());
		try
		{
			book.allocateBuffer(Integer.MAX_VALUE, Integer.MAX_VALUE);
			fail();
		}
		catch (OutOfMemoryError expected)
		{
		}
	}

	@Test
	public void eachFilterAddsItsPredictionLookingBackInStreamOrder()
	{
		// a 3 x 3 picture whose blue residuals are all 1; alpha is 255 where a filter predicts nothing
		int[][] expected = {
			{1, 2, 3, 4, 5, 6, 7, 8, 9},    // sub: the pixel before, across rows too
			{1, 1, 1, 2, 2, 2, 3, 3, 3},    // up
			{1, 1, 1, 1, 2, 2, 2, 3, 3},    // average of left and up, from the second pixel of row 1
			{1, 1, 1, 1, 2, 3, 4, 5, 6},    // paeth
		};
		// How many pixels each filter, sub to paeth, cannot predict. Alpha 255 is written there
		// and 0 elsewhere, where it adds to a predicted 255, so every pixel ends up opaque.
		int[] unfiltered = {1, 3, 4, 4};
		for (int filter = 1; filter <= 4; filter++)
		{
			int[] alpha = new int[9];
			for (int p = 0; p < unfiltered[filter - 1]; p++)
			{
				alpha[p] = 255;
			}
			int[] pixels = trueColour(header(3, 3, 0, filter, 0), new int[][] {repeat(1, 9), new int[9], new int[9], alpha}, 0, 0);
			assertArrayEquals("filter " + filter, expected[filter - 1], pixels);
		}
	}

	@Test
	public void yuvPalettesScalingAndWidePictures()
	{
		// YUV: red holds Y, green U, blue V; Y 81, U 90, V 240 is full red, clipped
		assertArrayEquals(new int[] {0xFF0000}, trueColour(header(1, 1, 1, 0, 0), new int[][] {{240}, {90}, {81}, {255}}, 0, 0));
		// a palette: its tables blue, green, red, alpha, then one index a pixel
		Bits bits = header(2, 2, 0, 0, 1).put(2, 8);
		// Index 2 is blue 0xFF, green 0 and red 0, which gives 0x0000FF. Index 0 gives 0x112233.
		int[][] tables = {{0x33, 0x00, 0xFF}, {0x22, 0xFF, 0x00}, {0x11, 0x00, 0x00}, {255, 255, 255}};
		for (int t = 0; t < 4; t++)
		{
			for (int k = 0; k < 3; k++)
			{
				bits.put(tables[t][k], 8);
			}
		}
		bits.put(0, 5).put(4, 5).put(2, 5);
		int[] indices = {2, 0, 1, 2};
		for (int p = 0; p < 4; p++)
		{
			bits.put(0, 1).put(indices[p], 8);
		}
		assertArrayEquals(new int[] {0x0000FF, 0x112233, 0x00FF00, 0x0000FF}, decode(bits, 0, 0));
		// 4 x 4 scaled to 2 x 2: each pixel is the mean of the four it covers
		int[] blue = new int[16];
		for (int p = 0; p < 16; p++)
		{
			blue[p] = p * 10;
		}
		// The top-left output pixel covers the blues 0, 10, 40 and 50, whose mean is 25.
		assertArrayEquals(new int[] {25, 45, 105, 125}, trueColour(header(4, 4, 0, 0, 0), new int[][] {blue, new int[16], new int[16], repeat(255, 16)}, 2, 0));
		// 3 x 2: wider than tall, so the stream runs column by column
		int[] pixels = trueColour(header(3, 2, 0, 0, 0), new int[][] {{1, 2, 3, 4, 5, 6}, new int[6], new int[6], repeat(255, 6)}, 0, 0);
		// Columns of the 3 x 2 picture are (1,2), (3,4) and (5,6), so row by row the pixels are 1,
		// 3, 5 and 2, 4, 6.
		assertArrayEquals(new int[] {1, 3, 5, 2, 4, 6}, pixels);
	}

	@Test
	public void aTransparentPixelIsNotDrawnInThePixelAbovesColour()
	{
		// a red pixel, then a transparent one below it; MicroEmulator writes the transparent
		// pixel as it is, where a phone leaves the background
		int[] pixels = trueColour(header(1, 2, 0, 0, 0), new int[][] {new int[2], new int[2], {255, 255}, {255, 0}}, 0, 0);
		assertEquals(0xFF0000, pixels[0]);
		assertTrue(pixels[1] != 0xFF0000);
	}

	@Test
	public void symbolDecoderMatchesCopyFromTheDistanceForTheChunkedLength()
	{
		// shift 0, 2 distance bits, 2-bit length chunks: literals 5 and 7, then distance 2 for
		// 2 + 3 + 3 + 1 = 9 values
		Bits bits = new Bits().put(0, 5).put(2, 5).put(2, 5);
		bits.put(0, 1).put(5, 8).put(0, 1).put(7, 8).put(1, 1).put(1, 2).put(3, 2).put(3, 2).put(1, 2);
		SymbolDecoder decoder = new SymbolDecoder();
		decoder.init(bits.reader());
		int[] values = new int[11];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = decoder.decodeByte();
		}
		assertArrayEquals(new int[] {5, 7, 5, 7, 5, 7, 5, 7, 5, 7, 5}, values);
		// shift 4: a literal is the top 4 bits, and each value reads 4 fresh low bits
		bits = new Bits().put(4, 5).put(2, 5).put(2, 5);
		bits.put(0, 1).put(0xA, 4).put(3, 4).put(1, 1).put(0, 2).put(0, 2).put(9, 4).put(6, 4);
		decoder.init(bits.reader());
		// The literal's 0xA over the fresh 3 gives 0xA3. The match copies the top 4 bits, 0xA,
		// under the fresh 9 and then 6.
		assertEquals(0xA3, decoder.decodeByte());
		assertEquals(0xA9, decoder.decodeByte());
		assertEquals(0xA6, decoder.decodeByte());
	}
}
