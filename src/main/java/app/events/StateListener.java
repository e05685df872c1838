package app.events;

public interface StateListener
{
	public void onSettingsNotReady();
	public void onSwitchMode();
	
	/**
	 * Function key 6: opens the accessory settings; true when the key came from the dual headset.
	 */
	public void onStateChanged(boolean fromDualHeadset);
}
