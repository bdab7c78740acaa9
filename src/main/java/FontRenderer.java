import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font rendering unit: draws characters either with system fonts
 * or with bitmap glyphs loaded from a font resource.
 */
public final class FontRenderer
{

	// font descriptor
	public char[] chars;
	public int[]  colors;
	public String fontSpec;
	// glyph image and size
	public Image[][] glyphImages = null;
	public int[][]   widths;
	public int[]     heights;
	public int[]     baselines;
	public int       minHeight;
	// style
	public boolean useSystemFont;
	public int[] strikeOffsets;
	public  int lastStyle;
	public  int styleBits;
	public  int bold;
	public  int italic;
	public  int underline;
	public  int strikeThrough;
	public  Font[] fonts;
	// internal
	public int cachedFontKey;

	public FontRenderer ()
	{
		this.heights      = new int[4];
		this.baselines    = new int[4];
		this.strikeOffsets= new int[4];
		this.widths       = new int[4][];
	}

	public final int setup (char[] chars,int[] colors,String fontSpec,int bold,int italic,int underline,int strikeThrough)
	{
		// 2: unchanged, 1: rebuilt, 0: font data could not be opened
		int result = 2;
		// check if must re-render font
		if (chars != this.chars || colors != this.colors || cachedFontKey != colors[0]
			|| !fontSpec.equals (this.fontSpec)
			|| bold !=  this.bold || italic != this.italic || underline != this.underline
			|| strikeThrough != this.strikeThrough) result = 1;
		if (result == 1)
		{
			result = 0;
			this.bold = bold;this.italic = italic;
			this.underline = underline;this.strikeThrough = strikeThrough;
			this.styleBits = 0;
			if (this.bold != 0) this.styleBits |= 0x1;
			if (this.italic != 0) this.styleBits |= 0x2;
			if (this.underline != 0) this.styleBits |= 0x4;
			if (this.strikeThrough !=0) this.styleBits |= 0x8;
			this.chars  = chars;
			this.colors = colors;
			this.fontSpec = fontSpec;
			this.cachedFontKey = this.colors[0];
			// determine font data source
			if (this.fontSpec.startsWith ("?"))
			{
				this.useSystemFont = true;
				this.fonts = new Font[4];
				this.glyphImages = null;
				// determine system font size
				int size = Font.SIZE_LARGE;
				switch (Integer.parseInt (this.fontSpec.substring (1,this.fontSpec.length ())))
				{
					case -3  : {size = Font.SIZE_SMALL;break;}
					case -2  : {size = Font.SIZE_MEDIUM;break;}
					case -1  : {size = Font.SIZE_LARGE;break;}
				}
				this.fonts[0] = Font.getFont (Font.FACE_SYSTEM,Font.STYLE_PLAIN, size);
				if (this.bold == 1) this.fonts[1] = Font.getFont (Font.FACE_SYSTEM,Font.STYLE_BOLD,size);
				else
					this.fonts[1] = this.fonts[0];
				if (this.italic== 1)
					this.fonts[2] = Font.getFont (Font.FACE_SYSTEM,Font.STYLE_ITALIC,size);
				else
					this.fonts[2] = this.fonts[0];
				if ((this.bold & this.italic) == 1)
					this.fonts[3] = Font.getFont (Font.FACE_SYSTEM,Font.STYLE_BOLD | Font.STYLE_ITALIC,size);
				else
				if (this.bold == 1)
					this.fonts[3] = this.fonts[1];
				else
				if (this.italic == 1)
					this.fonts[3] = this.fonts[2];
				else
					this.fonts[3] = this.fonts[0];
				for (int i = 0;i < 4; i++)
				{
					// retrieve dimensions
					this.heights [i]  = this.fonts[i].getHeight ();
					this.baselines[i] = this.fonts[i].getBaselinePosition ();
					// calculate strikethrough offset
		      this.strikeOffsets[i]  = (this.baselines[i]<<1)/3;
					this.widths [i]  = new int[this.chars.length];
					for (int j  = 0;j < this.chars.length; j++) this.widths[i][j] = this.fonts[i].charWidth (this.chars[j]);
					if ((i & 0x01) != 0)
						if (bold == 2)
							for (int j  = 0;j < this.chars.length; j++) ++this.widths[i][j];
				}
				result =  1;
			}
			else
			{
				this.useSystemFont = false;
				this.glyphImages = new Image[4][];
				this.fonts  = null;
				BitReader stream = new BitReader ();
				if (stream.open (this.fontSpec ))
				{
					// * Skip header fields
					stream.readBits (32);
					stream.readBits (8);
					stream.readBits (16);
					// * Skip length-prefixed field
					stream.readBits (8  *stream.readInt (1));
					stream.readInt (2);
					this.heights [0] = stream.readInt (2);
					this.baselines[0] = stream.readInt (2);
					stream.readBits (8  * stream.readInt (1));
					// * Restrict style bits to those allowed by the font
					this.styleBits = this.styleBits & stream.readInt (1);
					for (int i  = 0; i < 4; i++)
					{
						this.heights [i]  = this.heights [0];
						this.baselines[i] = this.baselines[0];
						this.strikeOffsets[i] = (this.baselines[i]<<1)/3;
						this.widths[i]  = new int[this.chars.length ];
						if  ((i&1)==0)
						{
							this.glyphImages[i]  = new Image[this.chars.length ];
							for (int j  = 0;j < this.chars.length; j++) this.glyphImages[i][j] = null;
						}
					}
					// Bit counts of width and height values
					int widthBits    = stream.readBits (4)+1;
					int heightBits   = stream.readBits (4)+1;
					int recordSize;
					// Loop for each character record
					do
					{
						recordSize = stream.readInt (2);
						if (recordSize > 0)
						{
							int index = indexOfChar ((char)stream.readInt (2));
							if (index >= 0)
							{
								// Width
								int advance    = stream.readBits (widthBits);
								int ypos       = 0;
								int glyphWidth = stream.readBits (widthBits);
								this.widths[0][index]  = advance;
								this.widths[1][index]  = advance;
								this.widths[2][index]  = advance;
								this.widths[3][index]  = advance;
								if (glyphWidth  > 0)
								{
									// Height
									int glyphHeight = stream.readBits (heightBits);
									// Y-Position
									ypos   = stream.readBits (heightBits);
									byte[] png  = createPngTemplate (glyphWidth ,glyphHeight,this.colors[0]);
									int slantWidth  = glyphWidth  +4 - ((ypos<<9)/this.heights[0]+128 >>> 7);
									byte[] slantPng  = null;
									if (this.italic  != 0)
										  {slantPng  = createPngTemplate (slantWidth ,glyphHeight,this.colors[0]);}
									int scanWidth  = 1+(glyphWidth >>> 3);
									if ((glyphWidth &7) != 0) {scanWidth++;}
									int slantScanWidth   = 1+(slantWidth >>> 3);
									if ((slantWidth &7)!= 0) {slantScanWidth++;}
									// Individual pixels, shifted right for the slanted copy
									for (int yPos = 0;yPos <  glyphHeight;yPos++)
									{
										int slant = 4-(((yPos+ypos )<<9)/this.heights[0]+(0x0080) >> 7);
										for (int xPos = 0;xPos <  glyphWidth ;xPos++)
										{
											if (stream.readBits (1) == 1)
											{
											    png[80+(yPos*scanWidth)+(xPos>>>3)] |= (1<<(7-(xPos&7)));
											    if (slantPng  != null) slantPng[80+(yPos*slantScanWidth)+(xPos+slant>>>3)] |= (1<<(7-((xPos+slant)&7)));
											}
										}
									}
									this.glyphImages[0 ][index]  = createPngImage (png,glyphWidth ,glyphHeight);
									if (slantPng  != null)
									{
										this.glyphImages[2 ][index]  = createPngImage (slantPng,slantWidth ,glyphHeight);
										this.widths [2 ][index]  = slantWidth;
									}
								}
								this.widths[0][index]   |= (ypos<<16);
								this.widths[1][index]   |= (ypos<<16);
								this.widths[2][index]   |= (ypos<<16);
								this.widths[3][index]   |= (ypos<<16);
							}
							else
								stream.readInt (recordSize -2);
							while ((stream.bitCount &7)!= 0) stream.readBits (1);
						}
					} while (recordSize > 0);
					stream.close ();
					this.glyphImages[1] = this.glyphImages[0 ];
					for (int i  = 0;i < this.chars.length ; i++) this.widths [1 ][i]  = this.widths[0][i] +1;
					if (this.italic  == 0)
					{
						this.widths[2 ] = this.widths[0 ];
						this.glyphImages[2 ] = this.glyphImages[0 ];
					}
					this.glyphImages[3 ] = this.glyphImages[2 ];
					for (int i  = 0;i < this.chars.length ; i++) this.widths [3 ][i]  = this.widths[2 ][i] +1;
					result  = 1;
				}
				// * not built, so the same arguments try again
				else this.fontSpec = null;
			}
			this.styleBits <<= 4;
			this.styleBits |= 0x0F;
		}
		if (result == 1)
		{
			this.minHeight = this.heights[0];
			for (int i = 1; i < this.heights.length; i++) this.minHeight =  Math.min (this.minHeight,this.heights [i]);
			this.lastStyle = -1;
		}
		return (result);
	}

	public final void drawGlyph (Graphics g,int src,int cinfo,int x,int y)
	{
		int index = src & 0x000000FF;cinfo &= styleBits;
		int style,variant;
		// determine font type
		if (useSystemFont)
		{
			// update style
			if (lastStyle != cinfo)
			   {
				// compare colors
				if (((lastStyle^cinfo)&0x000F) != 0)
				   {
					g.setColor (colors[cinfo&0x000F]);
				   }
				// compare styles
				if (((lastStyle^cinfo)&0x0030) != 0)
				   {
					g.setFont (fonts[cinfo>>>4&3]);
				   }
				lastStyle = cinfo;
			   }
			g.drawChar (chars[index],x,y,Graphics.TOP | Graphics.LEFT);
			style = cinfo >>> 4;variant = style&3;
			if ((style&1) !=0  && bold == 2)
				g.drawChar (chars[index],x+1,y,Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			style = cinfo >> 4;variant =  style&3;
			if (glyphImages[variant] [index] != null)
			   {
				g.drawImage (glyphImages[variant] [index],x,y+(widths[variant] [index] >>>16),
					Graphics.TOP | Graphics.LEFT);
				if ((style&1) != 0)
					g.drawImage (glyphImages[variant][index],x+1,y+(widths[variant][index] >>>16),
					       Graphics.TOP | Graphics.LEFT);
			   }
		}
		// * the low 16 bits of a width entry hold the width, the high bits the glyph's y offset
		if ((style&4) != 0)
			g.drawLine (x,y+baselines[variant] ,x+(widths[variant] [index]&0xFFFF),y+baselines [variant]);
		if ((style&8) != 0)
			// * strike through at two thirds of the baseline height
			g.drawLine (x,y+strikeOffsets [variant] ,x+(widths[variant] [index]&0xFFFF),y+strikeOffsets [variant]);
	}
	
	// PNG template builder
	private static byte[] createPngTemplate(int width,int height,int col)
    {
        // * signature, IHDR (1-bit palette), PLTE, tRNS, IDAT length and type, zlib header
        String pngHeader = "\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452\u0000\u0000\u0000\u0000\u0103\u0000\u0000\u0000\u0000\u0000\u0650\u4C54\u4500\u0000\u0000\u0000\u0000\u0000\u0000\u0174\u524E\u5300\u0000\u0000\u0000\u0000\u4944\u4154\u7801";
        // * IEND
        String pngFooter = "\u0000\u0000\u4945\u4E44\uAE42\u6082";
	    int scanWidth = 1+(width>>>3);
	    if ((width&7)!=0) scanWidth++;
		int dataLen = scanWidth*height;
		int len = 99+dataLen;
		byte[] png = new byte[len];
		// clear
		for (int i = 0; i < len; i++) png[i] = 0;
		// * Header
		for (int i = 0; i<37; i++)
		{
			png[(i<<1)  ] = (byte)(pngHeader.charAt(i)>>>8);
			png[(i<<1)+1] = (byte)(pngHeader.charAt(i)&0xff);
		}
		// * IHDR
		png[19] = (byte)(width);png[18] = (byte)(width>>>8);
		png[23] = (byte)(height);png[22] = (byte)(height>>>8);
		// * foreground colour
		png[44] = (byte)(col>>16);png[45] = (byte)(col>>8);
		png[46] = (byte)col;
		// * IDAT
		int idatLen = 11+dataLen;
		png[64] = (byte)((idatLen)>>>24);
		png[65] = (byte)((idatLen)>>>16);
		png[66] = (byte)((idatLen)>>>8);
		png[67] = (byte)(idatLen);
		// * deflate stored block
		png[74] = 1;
		png[75] = (byte)(dataLen);
		png[76] = (byte)(dataLen>>>8);
		png[77] = (byte)~png[75];
		png[78] = (byte)~png[76];
		// * Footer
		for (int i = 0; i<6; i++)
		{
			png[len-12+(i<<1)  ] = (byte)(pngFooter.charAt(i)>>>8);
			png[len-11+(i<<1)] = (byte)(pngFooter.charAt(i)&0xff);
		}
	    return png;
	}

	// PNG image builder
	private static Image createPngImage (byte[] png,int width,int height )
	{
		// * generate CRC table
		int[] crcTable = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int c = i;
			for (int j = 0; j < 8; j++)
				c  = (c & 1)!=0?0xedb88320^(c>>>1):(c>>>1);
			crcTable[i] = c;
		}
		// * IDAT part
	    int scanWidth = 1+(width>>>3);
	    if ((width&7)!=0) scanWidth++;
	    int adler32 = 1;
		int adler32b  = 0;
		int i = scanWidth * height + 79;
		int k = 79;
		for (; k < i; k++)
		{
			adler32   = (adler32 + (png[k] & 0xff)) %65521;
			adler32b  = (adler32b  + adler32)         %65521;
		}
		// * zlib Adler-32 checksum, big-endian
		png[k++] = (byte)(adler32b>>>8);
		png[k++] = (byte)adler32b;
		png[k++] = (byte)(adler32  >>>8);
		png[k] = (byte)adler32;
		// * compute chunk CRCs
		int len = png.length;
		i = 8;
		while (i < len)
		{
			int l = ((((((((0|(png[i++ ]&0xff))<<8)
				     |(png[i++ ]&0xff))<<8)
				 |(png[i++ ]&0xff))<<8)
				|(png[i++ ]&0xff))+(i+4));
			int c  = 0xffffffff;
			for (int j=i; j < l; j++)
				c = crcTable[(c^png[j]) & 0xff]^(c>>>8);
			c  ^= 0xffffffff;
			i = l;
			// * overwrite old CRC
			png[i++ ] = (byte)(c>>>24);
			png[i++ ] = (byte)(c>>>16);
			png[i++ ] = (byte)(c>>>8);
			png[i++ ] = (byte)(c);
		}
		// * Build image
		return Image.createImage (png,0,png.length );
	}

	// locate character
	public final int indexOfChar (char unicode)
	{
		int result = -1;
		for (int i  = 0;i < chars.length  && result < 0; i++) {if( chars[i] == unicode) result = i;}
		return (result );
	}

}
