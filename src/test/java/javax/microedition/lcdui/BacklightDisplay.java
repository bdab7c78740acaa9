package javax.microedition.lcdui;

/** A display that records the backlight calls, which MicroEmulator's own ignores. */
public class BacklightDisplay extends Display
{
	public int calls;
	/**
	 * This stays -1 until the first call.
	 */
	public int duration = -1;

	public boolean flashBacklight(int duration)
	{
		this.calls++;
		this.duration = duration;
		return true;
	}
}
