import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs SeBook in MicroEmulator's Headless mode in the test JVM. shown() is what the emulator last
 * painted on the phone's screen; screen() paints the canvas afresh into an image of that size.
 */
public final class Phone
{
	/**
	 * Keypad keys go through keys() as their character codes, for example 50 for '2'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * MicroEmulator's file record stores. fresh() deletes them to give a start with no saved
	 * state.
	 */
	private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

	public ReaderCanvas canvas;
	public int[] splash;
	private NoUiDisplayComponent display;

	/** Starts SeBook with no saved state. */
	public static Phone fresh() throws Exception
	{
		delete(STORES);
		return start();
	}

	/**
	 * Starts SeBook as the phone does, with the record stores that earlier runs left: the steps of
	 * Headless.main, with a listener that keeps the frame of the new canvas's first paint. All
	 * paints run on the emulator's event thread, and that one gives the canvas its size, which its
	 * worker thread waits for before it leaves the splash.
	 */
	public static Phone start() throws Exception
	{
		final Phone phone = new Phone();
		// SeBook.m_Render is static and still holds the previous run's canvas, so the listener
		// waits until a new one appears.
		final ReaderCanvas old = SeBook.m_Render;
		// Headless keeps its emulator in a private field, and the device display keeps its context
		// the same way. Both are reached by reflection.
		Common emulator = (Common) field(new Headless(), "emulator");
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "file", "--usesystemclassloader", "SeBook")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		phone.display = (NoUiDisplayComponent) ((EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent();
		phone.display.addDisplayRepaintListener(new DisplayRepaintListener()
		{
			public void repaintInvoked(MutableImage image)
			{
				// This fires only once the new canvas has a size, so the frame kept is its first
				// real paint.
				if (phone.splash == null && SeBook.m_Render != old && SeBook.m_Render.viewWidth >= 0)
				{
					phone.splash = pixels(image);
				}
			}
		});
		emulator.initMIDlet(true);
		phone.canvas = SeBook.m_Render;
		// Waits until the canvas is showing the text.
		phone.waitFor(1);
		return phone;
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static int[] pixels(Image image)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	/** What the emulator last painted on the phone's screen. */
	public int[] shown()
	{
		return pixels(display.getDisplayImage());
	}

	/** Waits until the worker thread has ticked n times more (100 ms each, at least). */
	public Phone ticks(int n) throws InterruptedException
	{
		// At most 3000 polls of 10 ms. If the ticks never come, it returns without failing. A
		// change is counted once even if several ticks passed between two polls.
		for (int last = canvas.tickCounter, i = 0; n > 0 && i < 3000; i++, Thread.sleep(10))
		{
			if (canvas.tickCounter != last)
			{
				last = canvas.tickCounter;
				n--;
			}
		}
		return this;
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		// Deletes the children first, because a directory that still has entries is not deleted.
		file.delete();
	}

	public void waitFor(int mode) throws InterruptedException
	{
		// Gives up after 600 waits of 50 ms and leaves it to the asserts to fail.
		for (int i = 0; i < 600 && canvas.mode != mode; i++)
		{
			Thread.sleep(50);
		}
	}

	public int[] screen()
	{
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Paints on the test thread, apart from the emulator's own paints.
		canvas.paint(image.getGraphics());
		return pixels(image);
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
			// getChar gives a signed byte, so it is masked before it indexes symbolCodes.
			text.append(book.symbolCodes[book.getChar(i) & 0xFF]);
		}
		return text.toString();
	}

	/** Goes to a char number through the go-to menu. */
	public Phone goTo(int position)
	{
		canvas.handleAction(11);
		// The position goes into the setting directly instead of through the number editor.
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
		// Gives up after 40 DOWNs, because the menu wraps and a missing label would otherwise
		// cycle forever.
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
		// The text box is shown asynchronously, so this polls for up to 30 s.
		for (int i = 0; i < 1500 && !(SeBook.m_Display.getCurrent() instanceof TextBox); i++)
		{
			Thread.sleep(20);
		}
		TextBox box = (TextBox) SeBook.m_Display.getCurrent();
		box.setString(text);
		canvas.commandAction(new Command("Ok", Command.OK, 1), box);
		return this;
	}
}
