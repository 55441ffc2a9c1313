package unnamed;

/**
 * Base class for menu screens that can always be closed and that open the help page layer.
 */
public abstract class MenuScreen6 extends BasePage	{

	public final boolean canGoBack()	{ return true; }

	public final void onShowHelp()	{
		// The menu index is set before the screen switch.
		settings.menuIndex = 21;
		screenManager.showPage( 13, false );	// set help page layer
	}
}
