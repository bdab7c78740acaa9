import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The reading rules that every resource rests on, through the test resources bits0 and bits1: one
 * 20000-byte logical file whose byte i is (7 * i + 3) & 0xFF.
 */
public class BitReaderTest
{
	/**
	 * The expected value of logical byte i: byte 2 is 17 (00010001) and byte 3 is 24 (00011000),
	 * the two that the 16-bit field spans.
	 */
	private static int at(int i)
	{
		return (7 * i + 3) & 0xFF;
	}

	private static BitReader open()
	{
		BitReader reader = new BitReader();
		assertEquals(true, reader.open("bits"));
		return reader;
	}

	@Test
	public void bitsAreTakenLowestFirstAndTheFirstBitIsTheMostSignificant()
	{
		BitReader reader = open();
		// byte 0 is 00000011: its bits from the lowest are 1, 1, 0, then five zeros
		assertEquals(6, reader.readBits(3));
		assertEquals(0, reader.readBits(5));
		// byte 1 is 00001010: 0, 1, 0, 1, 0, 0, 0, 0
		assertEquals(0x50, reader.readBits(8));
		// a field that spans bytes 2 (00010001) and 3 (00011000)
		assertEquals(0x8818, reader.readBits(16));
	}

	@Test
	public void bytesAreLittleEndianWhereverTheyCross()
	{
		BitReader reader = open();
		// Two whole bytes, the first one the low byte.
		assertEquals(at(0) | at(1) << 8, reader.readInt(2));
		// sequential reads across the 1024-byte block
		reader.readBytes(new byte[1020], 1020);
		// After 2 + 1020 bytes the next int starts at 1022, so two of its bytes come from before
		// 1024 and two from after.
		assertEquals(at(1022) | at(1023) << 8 | at(1024) << 16 | at(1025) << 24, reader.readInt(4));
		// across the 16384-byte chunk, from bits0 into bits1
		reader.seek(16382);
		assertEquals(at(16382) | at(16383) << 8 | at(16384) << 16 | at(16385) << 24, reader.readInt(4));
		byte[] run = new byte[3000];
		reader.seek(15000);
		reader.readBytes(run, run.length);
		for (int i = 0; i < run.length; i++)
		{
			assertEquals(at(15000 + i), run[i] & 0xFF);
		}
	}

	@Test
	public void seekDropsPendingBitsAndGoesBackAndForth()
	{
		BitReader reader = open();
		reader.readBits(3);
		reader.seek(18000);
		assertEquals(at(18000), reader.readInt(1));
		reader.seek(5000);
		assertEquals(at(5000), reader.readByte() & 0xFF);
		// This takes one bit of byte 5001; the next whole-byte read skips the other seven.
		reader.readBits(1);
		// a byte read ignores pending bits and takes the next whole byte
		assertEquals(at(5002), reader.readInt(1));
		reader.seek(1024);
		assertEquals(at(1024) | at(1025) << 8, reader.readInt(2));
	}

	/** A resource stream that, as one from a jar may, returns at most 100 bytes a read. */
	private static final class ShortReads extends FilterInputStream
	{
		ShortReads(InputStream in)
		{
			super(in);
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			return super.read(b, off, Math.min(len, 100));
		}
	}

	@Test
	public void aBlockIsReadWholeFromAStreamThatReturnsLessAtATime() throws IOException
	{
		BitReader reader = open();
		// The reader now holds its first 1024-byte block with one byte used. The stream swapped in
		// below starts at byte 1024, so the next block must be filled through at least 11 reads of
		// at most 100 bytes. If a partial read were kept as a whole block, the later bytes would
		// be wrong.
		reader.readByte();
		DataInputStream rest = new DataInputStream(BitReaderTest.class.getResourceAsStream("/bits0"));
		rest.readFully(new byte[1024]);
		reader.input = new DataInputStream(new ShortReads(rest));
		byte[] run = new byte[3000];
		reader.readBytes(run, run.length);
		for (int i = 0; i < run.length; i++)
		{
			assertEquals(at(1 + i), run[i] & 0xFF);
		}
	}
}
