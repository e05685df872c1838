package app.events;

public interface StateListener
{
	public void onReady();
	public void onError();
	
	/**
	 * The flag carries the new connection state.
	 */
	public void onStateChanged(boolean connected);
}
