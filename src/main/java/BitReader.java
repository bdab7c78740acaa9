/*
 * Reads one data stream stored as resource files of 16384 bytes each, named by the resource name
 * followed by the file number, through a 1024-byte window, and builds little-endian integers, bit
 * fields and length-prefixed strings on top of it. In streaming mode readByte opens the next file
 * at each 16384-byte boundary and refills the window at each 1024-byte boundary. A position must
 * therefore reach a block start through readByte, or be set by seek, before bytes inside that
 * block are valid. Bit reads use the same position and take whole bytes as they need them.
 */
import java.io.DataInputStream;

public class BitReader
{
	private static final int DIRECT_BUFFER_SIZE = 1024;
	private static final int DIRECT_BUFFER_MASK = 1023;
	/**
	 * A position with these low bits clear starts a new resource file.
	 */
	private static final int STORED_BUFFER_MASK = 16383;

	/**
	 * When false, buffer is read as the whole data at absolute positions and no files are opened.
	 */
	public boolean streaming = true;
	public String resourceName = null;
	public DataInputStream input = null;
	/**
	 * Absolute byte position across all files; -1 while closed.
	 */
	public int streamPos = -1;
	public byte[] buffer = null;
	/**
	 * Bits of the current byte already used, 0 to 7; 0 means the next readBits call fetches a new
	 * byte.
	 */
	public int bitCount = -1;
	public int bitBuffer;

	public final boolean open(String resource)
	{
		boolean opened = false;
		try
		{
			// Only state is set up here; readByte opens the first file when it reads position 0.
			input = null;
			resourceName = resource;
			buffer = new byte[DIRECT_BUFFER_SIZE];
			streamPos = 0;
			bitCount = 0;
			opened = true;
		}
		catch (Exception exception)
		{
			close();
		}
		return opened;
	}

	public final void close()
	{
		try
		{
			buffer = null;
			if (input != null)
			{
				input.close();
				input = null;
			}
			streamPos = -1;
			bitCount = -1;
		}
		catch (Exception exception)
		{
		}
	}

	public final byte readByte()
	{
		int pos = streamPos;
		if (streaming)
		{
			if ((streamPos & STORED_BUFFER_MASK) == 0)
			{
				try
				{
					if (input != null)
					{
						input.close();
					}
					input = null;
					try
					{
						// The file number is the position divided by 16384, e.g. position 40000
						// opens the resource name followed by 2.
						input = new DataInputStream(getClass().getResourceAsStream("/".concat(resourceName).concat(Integer.toString(streamPos >>> 14))));
					}
					catch (OutOfMemoryError e)
					{
						System.out.println("\nnew DataInputStream OutOfMemoryError:" + e);
					}
				}
				catch (Exception e)
				{
					System.out.println("\nnew DataInputStream exteption:" + e);
				}
			}
			if ((streamPos & DIRECT_BUFFER_MASK) == 0)
			{
				try
				{
					// Fills the block across short reads; the file's last block ends early.
					input.readFully(buffer, 0, buffer.length);
				}
				catch (Exception exception)
				{
				}
			}
			// Offset within the 1024-byte window, e.g. 1500 maps to 476.
			pos &= DIRECT_BUFFER_MASK;
		}
		byte value = buffer[pos];
		streamPos++;
		return value;
	}

	public final void readBytes(byte[] target, int count)
	{
		if (streaming)
		{
			int offset = 0;
			int chunk;
			while (count > 0)
			{
				if ((streamPos & DIRECT_BUFFER_MASK) == 0)
				{
					// At a block boundary one readByte loads the window, and a new file if one is
					// due; the position is then stepped back so the copy starts at the block's
					// first byte.
					readByte();
					streamPos--;
					chunk = Math.min(DIRECT_BUFFER_SIZE, count);
				}
				else
				{
					// Mid-block, only the rest of the loaded window is copied, e.g. at position
					// 1000 at most 24 bytes.
					chunk = Math.min(DIRECT_BUFFER_SIZE - (streamPos & DIRECT_BUFFER_MASK), count);
				}
				System.arraycopy(buffer, streamPos & DIRECT_BUFFER_MASK, target, offset, chunk);
				streamPos += chunk;
				offset += chunk;
				count -= chunk;
			}
		}
		else
		{
			System.arraycopy(buffer, streamPos, target, 0, count);
			streamPos += count;
		}
	}

	public final int readInt(int count)
	{
		int value = 0;
		int shift = 0;
		while (count > 0)
		{
			// Little-endian: bytes 01 02 give 0x0201.
			value |= (readByte() & 0xFF) << shift;
			shift += 8;
			count--;
		}
		return value;
	}

	public final int readBits(int count)
	{
		int result = 0;
		while (count > 0)
		{
			if (bitCount == 0)
			{
				bitBuffer = readByte();
			}
			// Bits leave each byte lowest first but enter the result highest first, so the first
			// bit read becomes the top bit of the field.
			result = result << 1 | bitBuffer & 1;
			bitBuffer >>= 1;
			bitCount += 1;
			bitCount &= 7;
			count--;
		}
		return result;
	}

	public final void seek(int position)
	{
		// Drops any partial byte so the next readBits starts on a fresh byte.
		bitCount = 0;
		if (streaming)
		{
			// Rewinds to the start of the containing file so readByte reopens it, then loads each
			// whole 1024-byte block before the target; readByte adds 1 and the loop adds 1023.
			streamPos = position & ~STORED_BUFFER_MASK;
			while (position - streamPos >= DIRECT_BUFFER_SIZE)
			{
				readByte();
				streamPos += DIRECT_BUFFER_SIZE - 1;
			}
			if (position - streamPos > 0)
			{
				// A target inside a block needs that block loaded now, because readByte only
				// refills at block starts; e.g. 17000 starts at 16384 and loads the block there.
				readByte();
			}
		}
		streamPos = position;
	}

	public final String readString(int length)
	{
		// The length prefix is a little-endian integer of length bytes, and the bytes decode with
		// the platform default charset.
		byte[] bytes = new byte[readInt(length)];
		readBytes(bytes, bytes.length);
		return new String(bytes);
	}
}
