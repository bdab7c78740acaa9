import java.io.File;

import javax.microedition.lcdui.Image;

/**
 * Runs SeBook in MicroEmulator's Headless mode in the test JVM. Headless draws nothing by itself,
 * so screen() paints the canvas into an image the size of the phone's screen.
 */
public final class Phone
{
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
}
