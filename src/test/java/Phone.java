import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Runs SeBook in MicroEmulator's Headless mode in the test JVM. Headless draws nothing by itself,
 * so screen() paints the canvas into an image the size of the phone's screen.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

	public ReaderCanvas canvas;
	public int[] splash;

	/** Starts SeBook with no saved state. */
	public static Phone fresh() throws Exception
	{
		delete(STORES);
		return start();
	}

	/** Starts SeBook as the phone does, with the record stores that earlier runs left. */
	public static Phone start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "SeBook"});
		Phone phone = new Phone();
		phone.canvas = SeBook.m_Render;
		phone.splash = phone.screen();
		phone.waitFor(1);
		return phone;
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
	}

	public void waitFor(int mode) throws InterruptedException
	{
		for (int i = 0; i < 100 && canvas.mode != mode; i++)
		{
			Thread.sleep(50);
		}
	}

	public int[] screen()
	{
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Image image = Image.createImage(width, height);
		canvas.paint(image.getGraphics());
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	/** How many of the pixels have this colour. */
	public static int count(int[] pixels, int colour)
	{
		int n = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			n += (pixels[i] & 0xFFFFFF) == colour ? 1 : 0;
		}
		return n;
	}

	/** The book's text, one char per char number. */
	public String text()
	{
		Book book = canvas.book;
		StringBuffer text = new StringBuffer();
		for (int i = book.firstChar; i < book.endChar; i++)
		{
			text.append(book.symbolCodes[book.getChar(i) & 0xFF]);
		}
		return text.toString();
	}

	/** Goes to a char number through the go-to menu. */
	public Phone goTo(int position)
	{
		canvas.handleAction(11);
		canvas.settings[38] = position;
		return select("Go to").keys(FIRE);
	}

	/** The char number of the top line. */
	public int top()
	{
		return canvas.savedPosition;
	}

	public Phone keys(int... codes)
	{
		for (int i = 0; i < codes.length; i++)
		{
			canvas.keyPressed(codes[i]);
		}
		return this;
	}

	/** The label of menu entry n, as the menu shows it. */
	public String label(int n)
	{
		ReaderCanvas c = canvas;
		switch (c.nodeTypes[n])
		{
			case 0: return c.strings[c.stringIndices[c.nodeValues[n]]];
			case 1: return (c.itemTypes[c.nodeValues[n]] & 0x3F) == 5 ? c.itemStrings[c.nodeValues[n]][0] : c.strings[c.itemExtra[c.nodeValues[n]]];
			case 2: return c.strings[c.menuNodes[c.nodeValues[n]]];
			case 3: return c.strings[c.nodeValues[n]];
			default: return c.dynamicLabels[n - c.dynamicCount];
		}
	}

	/** Moves down the open menu to the entry with this label. */
	public Phone select(String label)
	{
		for (int i = 0; i < 40 && !label.equals(label(canvas.selectedIndex)); i++)
		{
			keys(DOWN);
		}
		if (!label.equals(label(canvas.selectedIndex)))
		{
			throw new AssertionError("no menu entry " + label);
		}
		return this;
	}

	/** Opens the menu and walks down the path: RIGHT on each submenu but the last entry. */
	public Phone menu(String... path)
	{
		keys(FIRE);
		for (int i = 0; i < path.length; i++)
		{
			select(path[i]);
			if (i < path.length - 1)
			{
				keys(RIGHT);
			}
		}
		return this;
	}

	/** Answers the text box that a text item opened, with Ok. */
	public Phone type(String text) throws InterruptedException
	{
		for (int i = 0; i < 100 && !(SeBook.m_Display.getCurrent() instanceof TextBox); i++)
		{
			Thread.sleep(20);
		}
		TextBox box = (TextBox) SeBook.m_Display.getCurrent();
		box.setString(text);
		canvas.commandAction(new Command("Ok", Command.OK, 1), box);
		return this;
	}
}
