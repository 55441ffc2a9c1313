package unnamed;

/**
 * Base of the page shown at start without a login: it can always be closed, and onShowHelp logs
 * in with the device's data (request 21 on the work page 13).
 */
public abstract class MenuScreen6 extends BasePage	{

	public final boolean canGoBack()	{ return true; }

	public final void onShowHelp()	{
		// The menu index is set before the screen switch.
		settings.menuIndex = 21;
		screenManager.showPage( 13, false );
	}
}
