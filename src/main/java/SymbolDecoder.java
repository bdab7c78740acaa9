/**
 * Decodes an LZ77-style byte stream from the caller's BitReader, so its reads interleave with the
 * caller's, and init must run first. init reads a shift, a distance width and a length chunk
 * width, 5 bits each, and sizes the history window to 2 to the power of the distance width. Each
 * byte is either a literal of 8 minus shift bits placed at the top, or the next byte of a match
 * copied from distance plus one back, with length 2 plus chunks added while a chunk is all ones.
 * The stored byte then gets shift extra low bits that stay out of the window.
 */
public final class SymbolDecoder
{
	private BitReader reader;
	private int shift;
	private int distBits;
	private int lenExtraBits;
	private int lenMask;
	private int matchRemaining;
	private int matchPos;
	private int writePos;
	private int windowSize;
	private byte[] window;
	private int windowMask;

	public final void init(BitReader source)
	{
		reader = source;
		shift = reader.readBits(5);
		distBits = reader.readBits(5);
		lenExtraBits = reader.readBits(5);
		lenMask = (1 << lenExtraBits) - 1;
		matchRemaining = 0;
		writePos = 0;
		windowSize = 1 << distBits;
		window = new byte[windowSize];
		windowMask = windowSize - 1;
	}

	public final int decodeByte()
	{
		int value = 0;
		writePos &= windowMask;
		int part;
		if (matchRemaining == 0)
		{
			if (reader.readBits(1) == 0)
			{
				value = reader.readBits(8 - shift) << shift;
			}
			else
			{
				matchPos = writePos - reader.readBits(distBits) - 1;
				matchRemaining = 2;
				do
				{
					part = reader.readBits(lenExtraBits);
					matchRemaining += part;
				}while(part == lenMask);
			}
		}
		if (matchRemaining != 0)
		{
			matchPos &= windowMask;
			value = 0xFF & window[matchPos];
			matchPos++;
			matchRemaining--;
		}
		window[writePos] = (byte)value;
		int result = value | reader.readBits(shift);
		writePos++;
		return result;
	}
}
