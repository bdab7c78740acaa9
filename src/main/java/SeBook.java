/*
 * Sets up the application: the first startApp builds one shared ReaderCanvas and shows it, and
 * destroyApp passes action 13 to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SeBook extends MIDlet
{
	public static MIDlet m_Midlet      = null;
	public static Display m_Display    = null;
	public static ReaderCanvas m_Render = null;
	
	public SeBook()
	{
	}
	
	public void startApp()
	{
		// startApp runs again whenever the MIDlet resumes, so this check keeps the first canvas
		// instead of building another.
		if (m_Midlet == null)
		{
			m_Midlet  = this;
			m_Display = Display.getDisplay (m_Midlet);
			m_Render  = new ReaderCanvas ();
			m_Display.setCurrent (m_Render);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		m_Render.handleAction(13);
	}

}
