package unnamed;

public abstract class BaseNavigationScreen extends BasePage	{

	public int					mode;

	public boolean 				showHelp = true;
	public boolean 				showExtras = true;
	public boolean 				showDebug;


	public BaseNavigationScreen()	{
		PendingRequest userRights = settings.userRights;
		// The positioning-mode choice is offered only when a GPS status exists and is both valid
		// and enabled. A null status leaves it off.
		showDebug = userRights != null && userRights.isValid && userRights.isEnabled;
	}


	public boolean canGoBack()	{ return true; }


	public final void showSoundOptions()	{
		mode = 3;
		screenManager.showAlert( Icons.getString( (short) 245 ), Icons.getString( (short) 246 ), 4 );
	}

	/**
	 * Only mode 2 reacts to keys. Every other mode and key returns true.
	 */
	public final boolean handleInput( int key )	{
		if ( mode == 2 )	{	// route navigation options
			switch ( key )	{
				case 0:
				case 2:
					// apply the locale selected in the list; the stored regions and search categories
					// are in the old language, so they are dropped and fetched again at the next start
					settings.setLocale( settings.locales[ getSelectedIndex() ] );
					images.clearSearchCache();
					goBack();
					return false;
				case 1:
					// Key 1 moves the selection back to the current locale without applying
					// anything.
					setSelectedIndex( settings.getLocaleIndex() );
					return true;
			}
		}

		return true;
	}

	public abstract void setSelectedIndex( int i );

	public abstract int getSelectedIndex();

	/**
	 * Reverses setNavigationMode. Voice gives 0, 20 alternatives give 1, and 2 alternatives give 2
	 * or 3 depending on route cost. A value of 22 also gives 3.
	 */
	public final int getNavigationState()	{
		if ( settings.voiceEnabled )	{
			return 0;
		}
		switch ( settings.maxAlternatives )	{
			case 2:
				if ( settings.routeCost == 1 )	{
					return 2;
				} else {
					return 3;
				}
			case 20:
				return 1;
			case 22:
				return 3;
		}

		return 0;
	}

	public final void setNavigationMode( int index )	{
		// Every mode clears voice and resets alternatives to 2 first. Only 0 turns voice back on
		// and only 1 raises alternatives to 20. Unknown indices change neither cost nor voice.
		int maxAlternatives = 2;
		settings.voiceEnabled = false;

		switch ( index )	{
			case 0:
				settings.voiceEnabled = true;
				break;

			case 2:
				settings.setCost( 1 );
				break;

			case 3:
				settings.setCost( 0 );
				break;

			case 1:
				maxAlternatives = 20;
				break;
		}

		settings.maxAlternatives = maxAlternatives;
	}

	/**
	 * Show route and navigation options.
	 */
	public final void showRouteOptions()	{
		// show options dialog
		mode = 2;
		String title = Icons.getString( (short) 94 );
		String question = Icons.getString( (short) 100 );
		screenManager.showAlert( title, question, 3 );
	}

	public final void applyDisplayMode( int i )	{
		switch ( i )	{
			case 0:
				settings.setDebugMode( false );
				settings.layerMask = 63;
				settings.showSpeedCams = true;
				settings.showTraffic = true;
				break;
			
			case 1:
				settings.setDebugMode( false );
				settings.layerMask = 31;
				settings.showSpeedCams = false;
				settings.showTraffic = false;
				break;
			
			case 2:
				settings.setDebugMode( true );
				settings.layerMask = 0;
				settings.showSpeedCams = false;
				settings.showTraffic = false;
				break;
		}
	}

	public final void saveDestinationName()	{
		PendingRequest userRights = settings.userRights;
		
		String name;
		// An empty name, or one equal to the current id, does nothing. Without a GPS status (none
		// received yet) there is no current id, and the new request is not valid.
		if ( ( name = getDestinationName() ) == null || name.length() <= 0 || userRights != null && name.equals( userRights.id ) )	{	// no name or name identical to existing name
			
		}	else if ( name.length() < 5 || name.length() > 25 )	{	// invalid name length
			// Names outside 5 to 25 characters inclusive get the dialog from showSoundOptions.
			showSoundOptions();
		}	else	{	// store new name 
			// The new request carries only isValid and the name. All other fields keep their
			// defaults.
			PendingRequest newRequest = new PendingRequest();
			newRequest.isValid = userRights != null && userRights.isValid;
			newRequest.id = name;
			settings.messageQueue.enqueue( new RequestTask( 5, newRequest, 50, Icons.getString( (short) 314 ) ) );
		}
	}

	public final String getDestinationTitle()	{
		return Icons.getString( (short) 293 );
	}

	public abstract String getDestinationName();

	public final void update()	{ updateContent(); }

	public abstract void updateContent();

	public final String getCurrentRouteName()	{
		GpsReceiver gps = settings.gpsReceiver;

		String label = gps.getActiveLabel();
		// The label is preferred, with the name used when the label is null.
		if ( label != null )	{
			return label;
		}	else	{
			return gps.getActiveName();
		}
	}

}
