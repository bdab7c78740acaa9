/*
 * Opens a packed book resource, reads its header tables, and then serves decoded 16-bit samples by
 * absolute position, along with embedded images and per-entry text. openResource parses the
 * header, skips each stored entry while recording its offset, and sets up a one-sample ring.
 * getChar decodes forward frame by frame into that ring, restarting at a frame boundary when the
 * wanted position is out of reach, and records each embedded image it passes. getFrame decodes
 * those recorded images on demand through a second reader so the main stream position is left
 * alone, and getText decodes one entry with a reader of its own.
 */
import javax.microedition.lcdui.Image;

public final class Book extends BitReader
{
	public static final int STRING_COUNT = 6;

	public int formatVersion;
	public int size;
	public int idHigh;
	public int idLow;
	public int frameCount;
	/**
	 * Per frame, the low 11 bits are the sample count and the bits above are the byte length in
	 * the stream.
	 */
	public int[] frameSizes = null;
	public int[] seedTable = null;
	public int firstChar;
	public int endChar;
	public int totalPackedSize;
	public int blockCount;
	public int alphabetSize;
	public int breakLimit;
	public char[] symbolCodes = null;
	public char[] symbolValues = null;
	public int nibbleCount;
	/**
	 * Three tables in one array: nibbleCount symbol indices, nibbleCount low bytes of the next
	 * code, then the next code's high nibbles, two per byte with even codes in the low half.
	 */
	public byte[] packedTable = null;
	public int resetPosition;
	public int imageChar;
	public int imageCode;
	public int newlineCode;
	public int spaceCode;
	public int restartCode;
	public int colorCount;
	public int[] colors;
	public int[] lengthBits = new int[2];
	public int[] lengthMasks = new int[2];
	public SymbolDecoder lzDecoder;

	public int stringCount;
	public short[] refIndex;
	public int[] refFlags;
	public int[] entryInfo;
	public int[] entryOffsets;
	public int extraCount;

	public int startOffset = 0;

	public int minBufferLen = -1;
	public int bufferLen = -1;
	public short[] ringBuffer;
	/**
	 * Decoded samples held in the ring behind decodeOffset, capped at bufferLen.
	 */
	public int validCount;
	/**
	 * Absolute position of the next sample to decode; writeIndex is its ring slot.
	 */
	public int decodeOffset;
	public int writeIndex;
	/**
	 * Current code in the chain; when it equals restartCode, a fresh start code is read.
	 */
	public int codeIndex;
	/**
	 * Samples left in the current frame; 0 forces a frame header read before the next sample.
	 */
	public int remainingInBlock;
	public boolean useLzRun;
	public short fillValue;

	public int cacheCount;
	/**
	 * Image records in ascending sample position, grown 32 at a time.
	 */
	public BitmapDecoder[] cache;
	public Image placeholderImage;

	/**
	 * Second reader on the same resource, used only for image decoding.
	 */
	public BitReader reader;

	public Book()
	{
		try
		{
			// Stays null if the icon can't be loaded; it is returned wherever no image is
			// available.
			placeholderImage = Image.createImage("/icon.png");
		}
		catch (Exception exception)
		{
		}
	}

/**
 * Returns 2 if this resource is already open, 1 once it is parsed and the image reader opens, and
 * 0 otherwise; any previous resource is released first.
 */
public final int openResource(String resourcePath)
	{
		int status = 0;
		if (!resourcePath.equals(resourceName))
		{
			releaseResources();
			if (open(resourcePath))
			{
				readInt(4);
				formatVersion = readInt(1);
				size = readInt(4);
				frameCount = readInt(4);
				frameSizes = new int[frameCount];
				totalPackedSize = 0;
				for (int idx = 0; idx < frameCount; idx++)
				{
					frameSizes[idx] = readInt(4);
					// Only sample counts are summed; e.g. a size of 0x1803E8 adds 1000 samples and
					// stands for 768 bytes.
					totalPackedSize += frameSizes[idx] & 2047;
				}
				idHigh = readInt(4);
				seedTable = new int[16];
				for (int idx = 0; idx < 16; idx++)
				{
					seedTable[idx] = readInt(1);
				}
				firstChar = readInt(4);
				endChar = firstChar + totalPackedSize;
				idLow = readInt(4);
				blockCount = readInt(4);
				// One byte plus one, so 1 to 256 symbols.
				alphabetSize = readInt(1) + 1;
				symbolCodes = new char[alphabetSize];
				symbolValues = new char[alphabetSize];
				for (int idx = 0; idx < alphabetSize; idx++)
				{
					symbolCodes[idx] = (char)readInt(2);
					// If several symbols match, the last index wins.
					if (symbolCodes[idx] == ' ')
					{
						spaceCode = idx;
					}
					else if (symbolCodes[idx] == '\n')
					{
						newlineCode = idx;
					}
					symbolValues[idx] = (char)readInt(2);
				}
				nibbleCount = readInt(2);
				// e.g. 5 codes need 5 + 5 + 3 = 13 bytes, with the last nibble byte half used.
				int packedSize = nibbleCount * 2 + (nibbleCount + 1) / 2;
				packedTable = new byte[packedSize];
				readBytes(packedTable, packedSize);
				// Bits start on a byte boundary here, and the fields through colorCount total 72
				// bits, so every later field stays byte aligned.
				resetPosition = readBits(32);
				imageChar = readBits(16);
				imageCode = 0;
				// Stays at symbolCodes.length when the image char is absent.
				while (imageCode < symbolCodes.length && symbolCodes[imageCode] != imageChar)
				{
					imageCode++;
				}
				breakLimit = readBits(8);
				restartCode = readBits(12);
				colorCount = readBits(4) + 1;
				colors = new int[colorCount];
				// colors[0] is never read and stays 0.
				for (int idx = 1; idx < colorCount; idx++)
				{
					colors[idx] = readBits(32);
				}
				lzDecoder = new SymbolDecoder();
				lengthBits[0] = readBits(8);
				lengthMasks[0] = (1 << lengthBits[0]) - 1;
				// The second code width is fixed at 12 bits, the width of codes built from a low
				// byte and a nibble.
				lengthBits[1] = 12;
				lengthMasks[1] = (1 << lengthBits[1]) - 1;
				// The first STRING_COUNT entries carry no reference fields, so their refIndex and
				// refFlags stay 0.
				stringCount = readBits(16) + STRING_COUNT;
				extraCount = readBits(16);
				refIndex = new short[stringCount];
				refFlags = new int[stringCount];
				entryInfo = new int[stringCount];
				entryOffsets = new int[stringCount];
				for (int idx = 0; idx < stringCount; idx++)
				{
					if (idx >= STRING_COUNT)
					{
						refIndex[idx] = (short)readBits(16);
						// A 16-bit value of 0x8000 or more turns negative in the short and is left
						// as is; others are rebased past the first STRING_COUNT entries.
						if (refIndex[idx] >= 0)
						{
							refIndex[idx] += STRING_COUNT;
						}
						refFlags[idx] = readBits(32);
					}
					entryInfo[idx] = readBits(32);
					// The low 11 bits are the character count and the rest is the byte size of the
					// stored body. The body is skipped here and reread by getText from the
					// recorded offset.
					int size = entryInfo[idx] >>> 11;
					entryOffsets[idx] = streamPos;
					readBytes(new byte[size], size);
				}
				for (int idx = 0; idx < stringCount; idx++)
				{
					if (refIndex[idx] > 0)
					{
						// Sets the top flag bit on every entry that another entry points to.
						refFlags[refIndex[idx]] |= 0x80000000;
					}
				}
				// Sample data begins right after the last entry, and getChar seeks relative to
				// this.
				startOffset = streamPos;
				// Gives the ring its minimal one-sample size and rewinds decoding to startOffset.
				allocateBuffer(1, 1);
				reader = new BitReader();
				if (reader.open(resourceName))
				{
					status = 1;
				}
			}
		}
		else
		{
			status = 2;
		}
		return status;
	}

	private void releaseResources()
	{
		frameSizes = null;
		lzDecoder = null;
		refIndex = null;
		refFlags = null;
		entryInfo = null;
		entryOffsets = null;
		ringBuffer = null;
		// The image reader is closed here, and super.close releases this object's own stream and
		// window.
		if (reader != null)
		{
			reader.close();
		}
		reader = null;
		cache = null;
		super.close();
	}

	public final String getText(int frame)
	{
		if (resourceName != null)
		{
			// The low 11 bits give the character count; a count of zero returns an empty string
			// without opening a reader.
			int length = entryInfo[frame] & 2047;
			char[] chars = new char[length];
			BitReader entryReader;
			// A separate reader keeps this walk from moving the main decode position.
			if (length > 0 && (entryReader = new BitReader()).open(resourceName))
			{
				entryReader.seek(entryOffsets[frame]);
				// Nine leading bits of the entry are skipped.
				entryReader.readBits(9);
				int pos = restartCode;
				for (int k = 0; k < length; k++)
				{
					// At restartCode a new starting code is read, with its
					// width picked by one selector bit.
					if (pos == restartCode)
					{
						int bitSel = entryReader.readBits(1);
						pos = entryReader.readBits(lengthBits[bitSel]);
					}
					chars[k] = symbolCodes[0xFF & packedTable[pos]];
					// Next code: low byte from the second table, high nibble from the packed nibble table
					int nextLow = 0xFF & packedTable[nibbleCount + pos];
					// e.g. with nibbleCount 5 and code 3, the low byte is at index 8 and the
					// nibble is the high half of byte 11.
					int nibbleIndex = (nibbleCount << 1) + (pos >>> 1);
					int nibbles = packedTable[nibbleIndex];
					if ((pos & 1) == 1)
					{
						nibbles >>= 4;
					}
					// The result is a 12-bit code, 0 to 4095.
					pos = (nibbles & 0xF) << 8 | nextLow;
				}
				entryReader.close();
			}
			return new String(chars);
		}
		return null;
	}

	/**
	 * Returns the sample at an absolute position (firstChar onward), decoding forward as needed.
	 * Positions still held in the ring come back without decoding. Synchronized with getFrame
	 * because both share the decode state and cache.
	 */
	public final synchronized int getChar(int position)
	{
		int target = -1;
		// A delta of zero or less means the position is at or ahead of the next sample to decode;
		// a positive delta means it lies behind.
		int delta = decodeOffset - position;
		if (delta <= 0)
		{
			// A gap of minBufferLen or more restarts at a frame boundary instead of decoding every
			// sample in between.
			if(-delta >= minBufferLen)
			{
				target = Math.max(firstChar, position - minBufferLen);
			}
		}
		else if (delta > validCount)
		{
			// The position is older than anything the ring still holds, so decoding must restart.
			target = Math.max(firstChar, position - minBufferLen);
		}
		if (target >= 0)
		{
			decodeOffset = firstChar;
			int offset = startOffset;
			// Skips whole frames ending at or before target, summing their sample counts and byte
			// lengths; e.g. two frames of 1000 samples with target firstChar + 1500 stop at
			// firstChar + 1000, past the first frame's bytes.
			for (int k = 0; k < frameCount && decodeOffset + (frameSizes[k] & 2047) <= target; k++)
			{
				decodeOffset += frameSizes[k] & 2047;
				offset += frameSizes[k] >>> 11;
			}
			seek(offset);
			// A zero remainingInBlock makes the loop read the new frame's header first; the image
			// records are dropped along with the ring.
			remainingInBlock = 0;
			validCount = 0;
			writeIndex = 0;
			cacheCount = 0;
			cache = null;
		}
		while (decodeOffset <= position)
		{
			if (remainingInBlock == 0)
			{
				int blockStart = firstChar;
				int k = 0;
				// Leaves the sample count of the frame containing decodeOffset in
				// remainingInBlock; e.g. counts 1000, 1000 and decodeOffset firstChar + 1000
				// select the second frame. decodeOffset is at a frame start here, so the full
				// count is what remains.
				for (; k < frameCount && blockStart <= decodeOffset; blockStart += remainingInBlock, k++)
				{
					remainingInBlock = frameSizes[k] & 2047;
				}
				// Skips to the next byte boundary with (8 - bitCount) & 7 bits, e.g. 5 bits when 3
				// are used and none when aligned.
				readBits(8 - bitCount & 7);
				// The flag picks either a constant high byte for the whole frame or an LZ stream
				// whose parameters follow inline.
				if (readBits(1) == 1)
				{
					useLzRun = false;
					fillValue = (short)(readBits(8) << 8);
				}
				else
				{
					useLzRun = true;
					lzDecoder.init(this);
				}
				codeIndex = restartCode;
			}
			if (codeIndex == restartCode)
			{
				int lengthSel = readBits(1);
				codeIndex = readBits(lengthBits[lengthSel]);
				// From resetPosition on, each start code is XORed with the seed chosen by the low
				// 4 bits of the position and masked back to its width; e.g. 0x123 with seed 0x5A
				// gives 0x179.
				if (decodeOffset >= resetPosition)
				{
					codeIndex ^= seedTable[0xF & decodeOffset];
					codeIndex &= lengthMasks[lengthSel];
				}
			}
			short fill = fillValue;
			if (useLzRun)
			{
				fill = (short)(lzDecoder.decodeByte() << 8);
			}
			// The high byte comes from the fill or LZ byte, and the low byte is the symbol index;
			// the short is sign-extended when returned, so a high byte of 0x80 or more gives a
			// negative int.
			short value = (short)(fill | packedTable[codeIndex] & 0xFF);
			ringBuffer[writeIndex] = value;
			// An image symbol is followed, on a byte boundary, by a 32-bit length and a
			// record. Only the record's position is kept, tagged with the sample offset, and the
			// stream then skips past it.
			if ((value & 0xFF) == imageCode)
			{
				readBits(8 - bitCount & 7);
				int skipLength = readBits(32);
				// The array is full whenever cacheCount is a multiple of 32, including 0; e.g. at
				// 32 it grows to 64, with new records in slots 32 to 63.
				if ((cacheCount & 31) == 0)
				{
					BitmapDecoder[] grown = new BitmapDecoder[cacheCount + 32];
					for(int k = cacheCount; k < cacheCount + 32; k++)
					{
						grown[k] = new BitmapDecoder();
					}
					if (cacheCount > 0)
					{
						System.arraycopy(cache, 0, grown, 0, cacheCount);
					}
					cache = grown;
				}
				cache[cacheCount].position = decodeOffset;
				cache[cacheCount].dataOffset = streamPos;
				// A sizeKey of -1 and a null image make getFrame decode this record on first use.
				cache[cacheCount].sizeKey = -1;
				cache[cacheCount].image = null;
				cacheCount++;
				// seek clears the bit position, which fits because the skipped record starts on a
				// byte boundary.
				seek(streamPos + skipLength);
			}
			// Drops records older than the oldest sample still in the ring.
			while (cacheCount > 0 && cache[0].position < decodeOffset - validCount)
			{
				// The oldest record leaves with its image; the others move down and the freed last
				// slot gets a new record.
				cacheCount--;
				System.arraycopy(cache, 1, cache, 0, cacheCount);
				cache[cacheCount] = new BitmapDecoder();
			}
			int nextLow = 0xFF & packedTable[nibbleCount + codeIndex];
			int nibbleIndex = (nibbleCount << 1) + (codeIndex >>> 1);
			int nibbles = packedTable[nibbleIndex];
			if ((codeIndex & 1) == 1)
			{
				nibbles >>= 4;
			}
			codeIndex = (nibbles & 0xF) << 8 | nextLow;
			writeIndex++;
			// Wraps the ring slot; validCount stops growing once the ring is full.
			if (writeIndex == bufferLen)
			{
				writeIndex = 0;
			}
			if (validCount < bufferLen)
			{
				validCount++;
			}
			remainingInBlock--;
			decodeOffset++;
		}
		int ringIndex;
		// Steps back from the next write slot by the distance to position and wraps by bufferLen;
		// e.g. bufferLen 8, writeIndex 2 and three samples back give slot 7.
		for (ringIndex = writeIndex - (decodeOffset - position); ringIndex < 0; ringIndex += bufferLen)
		{
		}
		return ringBuffer[ringIndex];
	}

	/**
	 * Returns the image recorded at exactly sample position pos, decoded at the given size, or the
	 * placeholder when no record sits there.
	 */
	public final synchronized Image getFrame(int pos, int width, int height)
	{
		if (cacheCount > 0)
		{
			int frame = -1;
			// Positions ascend because records are appended as decoding advances, so a binary
			// search works.
			if (pos >= cache[0].position && pos <= cache[cacheCount - 1].position)
			{
				int lo = 0;
				int hi = cacheCount - 1;
				do
				{
					// Bounds move to the midpoint rather than past it, so the loop ends on a match
					// or when the bounds are adjacent; a match always lands in lo because equality
					// takes the else branch.
					frame = hi + lo >>> 1;
					if (pos < cache[frame].position){
						hi = frame;
					}
					else{
						lo = frame;
					}
				}while(pos != cache[frame].position && hi - lo > 1);
				// e.g. positions 10, 20, 30 and pos 25 end with lo 1 and hi 2, neither of which
				// matches, so the placeholder is returned.
				if (pos == cache[lo].position)
				{
					frame = lo;
				}
				else if (pos == cache[hi].position)
				{
					frame = hi;
				}
				else
				{
					frame = -1;
				}
			}
			if (frame >= 0)
			{
				// Width goes in the high 16 bits and height in the low 16; a different size
				// discards the decoded image.
				int key = width << 16 | height & 0xFFFF;
				if (key != cache[frame].sizeKey)
				{
					cache[frame].image = null;
				}
				if (cache[frame].image == null)
				{
					int retry;
					do{
						retry = 0;
						cache[frame].decode(reader, width, height, 16777215);
						if (cache[frame].image == null)
						{
							// When decoding leaves no image, the cached image farthest from pos is
							// freed and decoding tries again, until it succeeds or no other image
							// remains.
							int bestIndex = -1;
							int bestDist = 0;
							for (int k = 0; k < cacheCount; k++)
							{
								if (cache[k].image != null && Math.abs(pos - cache[k].position) > bestDist)
								{
									bestDist = Math.abs(pos - cache[k].position);
									bestIndex = k;
								}
							}
							if (bestIndex >= 0)
							{
								cache[bestIndex].image = null;
								retry = 1;
							}
						}
					}while(retry != 0);
					// The placeholder is stored under the key as well, so later calls at the same
					// size return it without decoding again.
					cache[frame].sizeKey = key;
					if (cache[frame].image == null)
					{
						cache[frame].image = placeholderImage;
					}
				}
				return cache[frame].image;
			}
		}
		return placeholderImage;
	}

	/**
	 * Sizes the ring to at least minLength, backing off toward it on OutOfMemoryError, then resets
	 * decoding to the first sample.
	 */
	public final void allocateBuffer(int minLength, int requested)
	{
		minBufferLen = minLength;
		bufferLen = Math.max(minBufferLen, requested);
		do{
			try
			{
				ringBuffer = new short[bufferLen];
			}
			catch (OutOfMemoryError oom)
			{
				ringBuffer = null;
				// Failing at the minimum itself is not retried.
				if (bufferLen == minBufferLen)
				{
					throw oom;
				}
				// Halves the gap to the minimum, e.g. minimum 100 and request 1000 try 550, then
				// 325, then 212.
				bufferLen = minBufferLen + bufferLen >>> 1;
			}
		}while(ringBuffer==null);
		validCount = 0;
		decodeOffset = firstChar;
		writeIndex = 0;
		remainingInBlock = 0;
		cacheCount = 0;
		// Rewinds the main stream to the first frame; setting cacheCount to 0 empties the image
		// records.
		seek(startOffset);
	}
}
