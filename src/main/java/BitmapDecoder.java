import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap decoder: reads a filtered, entropy coded image from a bit stream
 * and draws it, scaled down if needed, into a mutable Image.
 */
public final class BitmapDecoder
{

	// decoded image
	public  Image image;

	// image data descriptor
	public  int position;
	public  int dataOffset;
	public  int sizeKey;

    /**
     * Decodes the image stored at dataOffset of the stream.
     * @param stream The stream containing image data.
     * @param maxWidth Maximum image width, 0 for no limit.
     * @param maxHeight Maximum image height, 0 for no limit.
     * @param bkColor Background color.
     * @return The created image.
     */
	public final Image decode (BitReader stream,int maxWidth,int maxHeight,int bkColor)
	{
		try
		{
			stream.seek (dataOffset);
			stream.readBits (8);
			int srcWidth,srcHeight;
			srcWidth = stream.readBits (16); srcHeight  = stream.readBits (16);
			int dstWidth = srcWidth, dstHeight = srcHeight;
			if (maxWidth  !=0 && dstWidth  > maxWidth)  {dstWidth  = maxWidth; dstHeight = srcHeight* dstWidth  / srcWidth;}
			if (maxHeight !=0 && dstHeight > maxHeight) {dstHeight = maxHeight;dstWidth  = srcWidth * dstHeight / srcHeight;}
			boolean unscaled = (dstWidth == srcWidth ) && (dstHeight == srcHeight);
			this.image = Image.createImage (dstWidth,dstHeight);
			// * Landscape images are stored transposed and drawn column by column
			boolean rotated = false;
			if (srcHeight < srcWidth)
			{
				rotated = true;
				int tmp;
				tmp = dstWidth; dstWidth = dstHeight; dstHeight = tmp;
				tmp = srcWidth; srcWidth = srcHeight; srcHeight = tmp;
			}
			// * Setup
			int colorspace = stream.readBits (3);	// 0/None, 1/YUV
			int filtermode = stream.readBits (3);	// 0/None, 1/Sub, 2/Up, 3/Average, 4/Paeth
			int datatype   = stream.readBits (2);	// 0/True Color, 1/Indexed Color
			int maxindex   = 0;						// Palette size 1..256
			if (datatype == 1) {maxindex = stream.readBits (8)+1;}
			Graphics g = this.image.getGraphics ();
			if (g == null) return (this.image);
			// * Fill with background color
			g.setColor    (bkColor);
			g.fillRect    (0,0,this.image.getWidth(),this.image.getHeight());
			// * Ring buffer must hold every pixel the filter and the scaling look back at
			int size = 0; switch (filtermode)
			{
				case 1:	/* sub     */ size += 1;break;
				case 2:	/* up      */ size += srcWidth;break;
				case 3:	/* average */
				case 4:	/* paeth   */ size += srcWidth+1;break;
			}
			int rows = (1000* (srcHeight-1)) / dstHeight;
			while (rows > 0) {rows -= 1000;size += srcWidth;}
			int shift = 0; while (size > 0) {size /= 2;shift++;}
			// * Power of two size, so that positions wrap with a mask
			int mod = 1<< shift;int smask = mod-1;
			byte[][] palette = new byte[4][];
			// * Palette data
			if (maxindex > 0)
			{
				for (int tmpsub = 0; tmpsub < 4; tmpsub++)
				{
					palette[tmpsub] = new byte[maxindex];
					for (int tmpcol = 0; tmpcol < maxindex; tmpcol++)
						 {palette[tmpsub][tmpcol] = (byte)(stream.readBits (8));}
				}
			}
			// * Initialize entropy decoders, indexed color uses only the first one
			int buffers = 0;
			SymbolDecoder[] decoder = new SymbolDecoder[4];
			byte[][] curframe = new byte[4][];
			for (int tmpsub = 0; tmpsub < 4; tmpsub++)
			{
				curframe[tmpsub] = new byte[mod];
				if (datatype > 0 && tmpsub > 0)
				{
					decoder[tmpsub] = null;
				}
				else
				{
					decoder[tmpsub] = new SymbolDecoder ();
					decoder[tmpsub].init (stream);
				}
				if (curframe[tmpsub] != null) {buffers++;}
			}
			int[] linedata = new int[dstWidth];
			if (buffers == 4)
			{
				int rowWeight = 0;
				int yAcc      = 0;
				int xAcc      = 0;
				int column    = 0;
				int linepos   = 0;
				int line      = 0;
				boolean newline = true;
				int pixel     = 0;
				for (int remaining = srcWidth*srcHeight; remaining > 0; remaining--)
				{
					// * Decode pixels and perform inverse filtering
					int tmpoff = pixel&smask;
					switch (datatype)
					{
						case 0:	// * True Color
						{
							// * Decode each color value one by one
							for (int ch = 0;ch <  4;ch++) {curframe[ch][tmpoff] = (byte)(decoder[ch].decodeByte());}
							break;
						}
						case 1:	// * Indexed Color
						{
							// * Decode 8-bit color value index and lookup color value
							int index = decoder[0].decodeByte ();
							curframe[0][tmpoff] = palette[0][index];
							curframe[1][tmpoff] = palette[1][index];
							curframe[2][tmpoff] = palette[2][index];
							curframe[3][tmpoff] = palette[3][index];
							break;
						}
					}
					if (filtermode != 0)
					{
						for (int ch = 0; ch < 4; ch++)
						{
							int value = curframe[ch][tmpoff];
							switch (filtermode)
							{
								case 1:	/* sub     */
									if (pixel >= 1)
										 value += curframe[ch][(pixel-1)&smask];
									break;
								case 2:	/* up      */
									if (pixel >= srcWidth)
										 value += curframe[ch][(pixel-srcWidth)&smask];
									break;
								case 3:	/* average */
									if (pixel > srcWidth)
										 value += (((0xff&curframe[ch][(pixel-1)&smask])+
										            (0xff&curframe[ch][(pixel-srcWidth)&smask]))>>>1);
									break;
								case 4:	/* paeth   */
								{
									// * Left, above and up-left pixel
									if (pixel > srcWidth)
									{
										int left   = 0xff& curframe[ch][(pixel-1)&smask];
										int above  = 0xff& curframe[ch][(pixel-srcWidth)&smask];
										int uleft  = 0xff& curframe[ch][(pixel-srcWidth-1)&smask];
										int estimate  = left + above - uleft;
										int dist2left = Math.abs (estimate - left);
										int dist2mid  = Math.abs (estimate - above);
										int dist2ul   = Math.abs (estimate - uleft);
										if (dist2left <= dist2mid  && dist2left <= dist2ul) value += left;
										else
										if (dist2mid  <= dist2ul)                          value += above;
										else                                               value += uleft;
									}
									break;
								}
							}
							curframe[ch][tmpoff] = (byte)value;
						}
					}
					// * Find out whether this source pixel completes a target row and column
					if (newline)
					{
						rowWeight = -1;
						yAcc += dstHeight;
						if (yAcc >= srcHeight)
						{
							yAcc -= srcHeight;
							rowWeight = dstHeight-yAcc;
							if (rowWeight == 0) rowWeight = dstHeight;
						}
						newline  = false;
					}
					int colWeight = -1;
					xAcc += dstWidth;
					if (xAcc >= srcWidth)
					{
						xAcc -= srcWidth;
						colWeight = dstWidth-xAcc;
						if (colWeight == 0) colWeight = dstWidth;
					}
					if (rowWeight >= 0 && colWeight >= 0)
					{
						// * Channels: 0 blue, 1 green, 2 red, 3 alpha
						int red,green,blue,alpha;
						if (unscaled)
						{
							blue  = 0xff& curframe[0][tmpoff];
							green = 0xff& curframe[1][tmpoff];
							red   = 0xff& curframe[2][tmpoff];
							alpha = 0xff& curframe[3][tmpoff];
						}
						else
						{
							// * Weighted average of the source pixels covered by this target pixel
							int sumA = 0,sumR = 0,sumG = 0,sumB = 0;
							int offset = 0;int div = 0;
							int rowW = rowWeight;
							int y = 0;
							while (y < srcHeight)
							{
								int taken = 0;
								int colW = colWeight;
								int x = 0;
								while (x < srcWidth)
								{
									int w = rowW*colW;
									div += w;
									int idx = (pixel+offset)&smask;
									sumA += (0xff& curframe[3][idx])*w;
									sumR += (0xff& curframe[2][idx])*w;
									sumG += (0xff& curframe[1][idx])*w;
									sumB += (0xff& curframe[0][idx])*w;
									offset--;
									taken++;
									x += colW;
									if (x+dstWidth < srcWidth) colW = dstWidth;
									else                       colW = srcWidth-x;
								}
								offset -= srcWidth-taken;
								y += rowW;
								if (y+dstHeight < srcHeight) rowW = dstHeight;
								else                         rowW = srcHeight-y;
							}
							alpha = sumA / div;
							red   = sumR / div;
							green = sumG / div;
							blue  = sumB / div;
						}
						if (alpha != 0)
						{
							// * Color space translations
							switch (colorspace)
							{
								case 1:
								{
									int luma = 298*(red-16);
									int u    = green-128;
									int v    = blue-128;
									red = (luma +409*v +0x0080)>>8;
									if (red < 0) red = 0;else
									if (red >255) red = 0xff;
									green = (luma -100*u -208*v +0x0080)>>8;
									if (green < 0) green = 0;else
									if (green >255) green = 0xff;
									blue = (luma +516*u +0x0080)>>8;
									if (blue < 0) blue = 0;else
									if (blue >255) blue = 0xff;
									break;
								}
								default:
									break;
							}
							// * Build color value
							linedata[linepos] = (alpha << 24) | (red << 16) | (green << 8) | blue;
						}
						// * A pixel with alpha 0 leaves the background
						else linedata[linepos] = 0;
						if (++linepos == dstWidth)
						{
							if (!rotated)
							{
								g.drawRGB (linedata,0,dstWidth,0,line,dstWidth,1,true);
							}
							else
							{
								g.drawRGB (linedata,0,1,line,0,1,dstWidth,true);
							}
							linepos = 0;
							line++;
						}
					}
					if (++column == srcWidth)
					{
						column  = 0;
						xAcc    = 0;
						newline = true;
					}
					pixel++;
				}
			}
		} catch (OutOfMemoryError t) {
		}
		return (this.image);
	}

}
