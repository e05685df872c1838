package app.events;

/**
 * The main screen as seen by the talk and map fragments it hosts.
 */
public interface ActionListener
{
	/**
	 * Mode 0 shows the talk view, mode 1 the map.
	 */
	public void setMode(int mode, boolean force);

	public void setFullscreen(boolean fullscreen);

	public void lockOrientationToRotation();
}
