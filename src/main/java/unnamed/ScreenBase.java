package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base for the map screen. updateCommands puts every soft-key command on the shared canvas, and
 * each show*Commands method then removes the ones its state hides. The state comes from
 * settings.lastCost and settings.prevCost.
 */
public abstract class ScreenBase  extends StateScreen implements CommandListener
{
public Command confirmCommand, cancelCommand, detailsCommand, mapCommand, routeCommand, backCommand, helpCommand, resumeCommand, soundCommand, prevCommand, playCommand, placeCommand, muteCommand, navCommand, skipCommand, nextCommand, prevStepCommand, volUpCommand, volDownCommand, settingsCommand;

	public BaseCanvas form;

	public Refreshable refreshable;

	private boolean saveOnHide;

	public boolean showMenu;

	public abstract void addCommand(Command cmd);

	public abstract void removeCommand(Command cmd);

	public abstract void updateDisplay();

	public ScreenBase()
	{
		// saveOnHide is set back to true at the end of every canGoBack, so a back press from lastCost
		// 2 skips the zoom save for that one hide only.
		saveOnHide = true;
		showMenu = true;

		confirmCommand = Commands.startCommand;
		cancelCommand = Commands.cancelCommand;
		backCommand = Commands.backCommand;
		helpCommand = Commands.helpCommand;
		routeCommand = Commands.routeCommand;
		mapCommand = Commands.enableGpsCommand;
		detailsCommand = Commands.disableGpsCommand;
		soundCommand = Commands.closeCommand;
		playCommand = Commands.mapCommand;
		prevCommand = Commands.showCommand;
		placeCommand = Commands.editCommand;
		volUpCommand = Commands.upCommand;
		volDownCommand = Commands.downCommand;
		navCommand = Commands.clearCommand;
		settingsCommand = Commands.selectCommand;

		resumeCommand = new Command(Icons.getString((short) 191), Command.SCREEN, 1);

		muteCommand = new Command(Icons.getString((short) 180) + " (9)", Command.SCREEN, 3);

		skipCommand = new Command(Icons.getString((short) 511) + " (7)", Command.SCREEN, 6);
		final String l1 = Icons.getString((short) 520) + " (*)";
		final String l2 = Icons.getString((short) 519) + " (*)";
		nextCommand = new Command(l1, Command.SCREEN, 7);
		prevStepCommand = new Command(l2, Command.SCREEN, 8);

		// cellHeight holds the zoom used while paused or idle. cellWidth holds the zoom used while
		// playing (prevCost 1). Both start at the saved map scale (a zero zoom breaks the view).
		cellHeight = (float) settings.mapScale;
		cellWidth = cellHeight;

		form = currentView.canvas;
		refreshable = currentView.playerState;

		// The canvas comes from currentView and is shared, so each screen binds the soft keys and
		// command listener to itself. onEnter binds them again in case another screen took them
		// over.
		form.softKeys = this;
		form.setCommandListener(this);
	}

	public final boolean onEnter()
	{
	  form.softKeys = this;
		form.setCommandListener(this);

		// lastCost 3, 4 and 5 always force day mode, whatever superBlackMode holds.
		if(settings.lastCost == 3 || settings.lastCost == 4 || settings.lastCost == 5)
		{
			currentView.setNightMode(false);
			form.nightMode = false;
		} else {
			currentView.setNightMode(superBlackMode);
			form.nightMode = superBlackMode;
		}
		currentView.playback.setUnitSystem(settings.localeIndex);
		// This must run before any show*Commands call, because those methods only remove commands
		// from the full set.
		updateCommands();
		if(settings.lastCost == 2)
		{
			if(settings.currentState != null)
				currentView.playback.setSource(settings.currentState);
			playAndShow();
		} else if(settings.lastCost == 3 || settings.lastCost == 4 || settings.lastCost == 5) {
			showStopped();
		} else {
			if(settings.currentState != null)
			{
				currentView.playback.setSource(settings.currentState);
				currentView.setTracking(true);
				if(!currentView.playerState.isGpsFresh())
				{
					// When the GPS fix is not fresh, the current position is applied again.
					// Tracking stays on only if playback was running (prevCost 1).
					currentView.moveCursor(currentView.getCursorX(), currentView.getCursorY());
					if(settings.prevCost != 1)
						currentView.setTracking(false);
				} //if
				currentView.playback.setActive(true);
			}
			if(settings.prevCost == 1)
			{
				currentView.setScale(cellWidth);
				currentView.playback.start();
				form.setStatusVisible(true);
				showPlayingCommands();
			} else {
				currentView.setScale(cellHeight);
				currentView.playback.stop();
				showPausedCommands(isActiveState());
			}
			// Only on this branch does back lead to the route planner (page 3).
			pageId = 3;

			form.setStatusVisible(true);
		} //if
		return true;
	}

	public final boolean canGoBack()
	{
		currentView.playback.setActive(false);
		updater.requestUpdate(null);

		if(saveOnHide)
			saveState();

		if(settings.lastCost == 6)
		{
			// With voice enabled, leaving lastCost 6 restores the previous cost and sets
			// maxAlternatives to 2.
			if(settings.voiceEnabled)
			{
				settings.maxAlternatives = 2;
				settings.setCost(settings.prevCost);
			}
		}

		// lastCost 4 becomes 3 on hide. The next onEnter then shows idle commands at cellHeight
		// zoom instead of the fixed 4.0 zoom.
		if(settings.lastCost == 4)
		{
			settings.lastCost = 3;
			currentView.canvas.setMode(2);
		}
		updateCommands();
		saveOnHide = true;
		return false;
	}

	public final Displayable getDisplayable()
	{
		// The updater refreshes whichever page last handed its canvas to the display.
		// canGoBack clears it.
		updater.requestUpdate(this);
		return form;
	}

	public final void refresh()
	{
		// The menu is shown when the GPS fix is fresh or GPS status is 2, and there is no route. The
		// XOR means commands are rebuilt only when this value changes.
		boolean newMenuState = (currentView.playerState.isGpsFresh() || GpsReceiver.getInstance().getStatus() == 2) && !isActiveState();

		if (newMenuState ^ showMenu) {
        showMenu = newMenuState;
        updateCommands();
        applyCommandState();
    } //if

		refreshable.refresh();
	}

	/**
	 * Under lastCost 6 with playback running, the zoom goes into cellWidth; in every other case it
	 * goes into cellHeight. Callers run this before switching modes so each mode keeps its own
	 * level.
	 */
	public final void saveState()
	{
		if (settings.prevCost == 1 && settings.lastCost == 6)
			cellWidth = (float) currentView.getScale();
		else
			cellHeight = (float) currentView.getScale();
	}

	private void playAndShow()
	{
		saveState();
		currentView.playback.prepare();
		showLoadedCommands();
	}

	private void showStopped()
	{
		currentView.playback.setSource(null);
		currentView.playback.stop();
		if (settings.lastCost == 4) {
			currentView.setScale(4.0);
			currentView.setTracking(false);
		} else {
			currentView.setScale(cellHeight);
			if (settings.lastCost == 3 && settings.currentState != null)
				currentView.setTracking(true);
			else
				currentView.setTracking(false);
		}
		form.setStatusVisible(false);
		if (settings.lastCost == 5)
			showErrorCommands();
		else
			showIdleCommands();
	}

	private void togglePlayback()
	{
		// This must run before prevCost flips, since prevCost picks which zoom slot is written.
		saveState();
		updateCommands();
		if (currentView.playback.isPlaying()) {
        currentView.playback.stop();

        currentView.setScale(cellHeight);
        currentView.setTracking(true);

        // prevCost records the new mode: 0 paused, 1 playing. onEnter and applyCommandState read
        // it.
        settings.prevCost = 0;
        showPausedCommands(isActiveState());
    }
    else {
        currentView.playback.start();

        currentView.setScale(cellWidth);
        currentView.setTracking(true);

        settings.prevCost = 1;
        showPlayingCommands();
    } //if
	}

	public final void updateCommands()
	{
	  addCommand(resumeCommand);
		addCommand(backCommand);
		addCommand(muteCommand);
		addCommand(playCommand);
		addCommand(prevCommand);
		addCommand(placeCommand);
		addCommand(confirmCommand);
		addCommand(cancelCommand);
		addCommand(navCommand);
		addCommand(soundCommand);
		addCommand(mapCommand);
		addCommand(detailsCommand);
		addCommand(routeCommand);
		addCommand(skipCommand);
		addCommand(nextCommand);
		addCommand(prevStepCommand);
		addCommand(volUpCommand);
		addCommand(volDownCommand);
		addCommand(helpCommand);
		addCommand(settingsCommand);
	}

	/**
	 * Uses the same state mapping as onEnter but leaves playback and zoom alone. lastCost 2 is
	 * loaded, 5 is error, 3 and 4 are idle, and any other value is playing or paused depending on
	 * prevCost.
	 */
	public final void applyCommandState()
	{
		if (settings.lastCost == 2) {
        showLoadedCommands();
    } else if (settings.lastCost != 3 && settings.lastCost != 4 && settings.lastCost != 5) {
        if (settings.prevCost == 1)
            showPlayingCommands();
        else
            showPausedCommands(isActiveState());
    } else if (settings.lastCost == 5) {
        showErrorCommands();
    } else {
        showIdleCommands();
    }//if
	}

	public final void showPlayingCommands()
	{
		removeCommand(resumeCommand);
		if (settings.allowAutoRoute)
			removeCommand(routeCommand);

		removeCommand(navCommand);
		updateDisplay();

		removeCommand(skipCommand);
		removeCommand(nextCommand);
		removeCommand(volUpCommand);
		removeCommand(volDownCommand);
		removeCommand(soundCommand);
		removeCommand(backCommand);
	}

	public final void showPausedCommands(boolean route)
	{
		removeCommand(resumeCommand);

		if (settings.allowAutoRoute)
			removeCommand(routeCommand);
		updateDisplay();

		removeCommand(navCommand);
		removeCommand(prevStepCommand);
		// The 9 key does what muteCommand does while showMenu is set, so the command is hidden
		// then.
		if (showMenu)
			removeCommand(muteCommand);

		removeCommand(volUpCommand);
		removeCommand(volDownCommand);
		removeCommand(soundCommand);
		removeCommand(confirmCommand);
		// Without a route, the play, prev and place commands are hidden as well.
		if (!route) {
	    removeCommand(playCommand);
	    removeCommand(prevCommand);
	    removeCommand(placeCommand);
		}
		removeCommand(backCommand);
	}

	public final void showIdleCommands()
	{
		removeCommand(playCommand);
		removeCommand(prevCommand);
		removeCommand(placeCommand);
		if (showMenu)
			removeCommand(muteCommand);

		removeCommand(volUpCommand);
		removeCommand(volDownCommand);
		removeCommand(confirmCommand);
		removeCommand(helpCommand);
		removeCommand(soundCommand);
		removeCommand(backCommand);
	}

	private void showLoadedCommands()
	{
		removeCommand(playCommand);
		if (settings.allowAutoRoute)
			removeCommand(routeCommand);

		updateDisplay();
		removeCommand(cancelCommand);
		removeCommand(placeCommand);
		if (showMenu)
			removeCommand(muteCommand);

		removeCommand(volUpCommand);
		removeCommand(volDownCommand);
		removeCommand(backCommand);
		removeCommand(soundCommand);
	}

	private void showErrorCommands()
	{
		removeCommand(settingsCommand);
		removeCommand(placeCommand);
		removeCommand(volUpCommand);
		removeCommand(volDownCommand);
		removeCommand(confirmCommand);
		removeCommand(backCommand);
		removeCommand(soundCommand);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if(cmd == backCommand)
		{
	    // Back from lastCost 2 switches to 6 and skips the next zoom save in canGoBack.
	    if (settings.lastCost == 2) {
          saveOnHide = false;
			    settings.lastCost = 6;
      } //if
	    
	    goBack();
	    return;
		} //if
		if(cmd == settingsCommand) {
			// stepCounter 1 stores the selected point as the account name and resets zoomLevel to
			// 1. stepCounter 2 stores it as the destination. Any other value does nothing.
			if(settings.stepCounter == 1) {
			  settings.zoomLevel = 1;
        settings.setFromPoint(currentView.getSelectedPoint());
				screenManager.showPage(3, false);
			} else if(settings.stepCounter == 2) {
        settings.setToPoint(currentView.getSelectedPoint());
        screenManager.showPage(3, false);
			}
			return;
		} //if

		else if(cmd == playCommand) {
			settings.setToPoint(currentView.getSelectedPoint());
			screenManager.showPage(3, false);
			return;
		} //if
		else if(cmd == prevCommand) {
			settings.setFromPoint(currentView.getSelectedPoint());
			screenManager.showPage(3, false);
			return;
		} //if
		else if(cmd == muteCommand) {
			currentView.setTracking(true);
			return;
		} //if
		else if(cmd == placeCommand) {
			settings.originPoint = currentView.getSelectedPoint();
			screenManager.showPage(6, true);
			return;
		} //if
		else if(cmd == mapCommand || cmd == detailsCommand) {
      // Map and details both toggle night mode. The view and the canvas flag must change together.
      superBlackMode = !superBlackMode;
      currentView.setNightMode(superBlackMode);
      form.nightMode = superBlackMode;
      updateDisplay();
      return;
		} //if

		else if(cmd == confirmCommand || cmd == cancelCommand) {
			// No state shows back; start (route overview) and cancel leave as back does.
			commandAction(backCommand, d);
			return;
		} //if

		else if(cmd == navCommand) {
			settings.lastCost = 2;
			screenManager.showPage(2, true);
			return;
		} //if

		else if(cmd == resumeCommand) {
			handleResume();
			return;
		} //if

		else if(cmd == soundCommand) {
			saveState();
			goBack();
			return;
		} //if

		else  if(cmd == routeCommand) {
			settings.navigator.route();
			return;
		} //if

		else  if(cmd == skipCommand) {
			form.showInfo();
			return;
		} //if
		else  if(cmd == volUpCommand) {
			// While playing, the zoom commands move the drive view's camera instead.
			if(currentView.playback.isPlaying()) {
			  currentView.playback.moveCameraCloser();
				return;
			} //if
			// zooming is limited to the range 2.0 .. 23997.0
			if(currentView.getScale() > 2.0) {
				currentView.playback.zoom(true);
				currentView.setLocked(false);
			} //if
			return;
		} //if
		else  if(cmd == volDownCommand) {
			if(currentView.playback.isPlaying()) {
				currentView.playback.moveCameraFurther();
				return;
			} //if
			// Zooming out stops at 23997.0, the upper end of the range stated above.
			if(currentView.getScale() < 23997.0) {
				currentView.playback.zoom(false);
				currentView.setLocked(false);
			} //if
			return;
		} //if
		else if(cmd == nextCommand || cmd == prevStepCommand) {
			togglePlayback();
			return;
		} //if
		else if(cmd == helpCommand) {
		  screenManager.showPage(24, true);
		  return;
		} //if
	}

	/**
	 * Returns true when the key is handled here. Keys not matched below go to the superclass.
	 */
	public final boolean handleKey(int keyCode, int gameAction) {

		boolean result = true;
		if(keyCode == -7) { //right soft key
			// The right soft key rebuilds the paused command set only under lastCost 6 while
			// paused (prevCost 0).
			if(settings.lastCost == 6 && settings.prevCost == 0) {
				updateCommands();
				showPausedCommands(isActiveState());
			} //if
		} //if
    else if(keyCode == 42) { //asterisk
    	if(settings.lastCost == 6)
    		togglePlayback();
    } //if
    else if(settings.currentState != null && keyCode == 35) { //hash
    	if(settings.lastCost == 6) {
    		updater.requestUpdate(null);
        handleResume();
    	} //if
    } //if
    else if(showMenu && keyCode == 57) { //nine
    	currentView.setTracking(true);
    } //if
    else {
      result = super.handleKey(keyCode, gameAction);
    } //if
    return result;
	}
}
