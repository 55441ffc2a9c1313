package unnamed;

import javax.microedition.lcdui.Canvas;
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
public Command confirmCommand, cancelCommand, nightModeCommand, dayModeCommand, routeCommand, backCommand, sendCommand, guidanceCommand, closeCommand, startPointCommand, destinationCommand, savePlaceCommand, followCommand, navCommand, statusBarCommand, playCommand, pauseCommand, zoomInCommand, zoomOutCommand, pickPointCommand;

	public BaseCanvas canvas;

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
		sendCommand = Commands.helpCommand;
		routeCommand = Commands.routeCommand;
		dayModeCommand = Commands.dayModeCommand;
		nightModeCommand = Commands.nightModeCommand;
		closeCommand = Commands.closeCommand;
		destinationCommand = Commands.mapCommand;
		startPointCommand = Commands.showCommand;
		savePlaceCommand = Commands.editCommand;
		zoomInCommand = Commands.upCommand;
		zoomOutCommand = Commands.downCommand;
		navCommand = Commands.clearCommand;
		pickPointCommand = Commands.selectCommand;

		guidanceCommand = new Command(Icons.getString((short) 191), Command.SCREEN, 1);

		followCommand = new Command(Icons.getString((short) 180) + " (9)", Command.SCREEN, 3);

		statusBarCommand = new Command(Icons.getString((short) 511) + " (7)", Command.SCREEN, 6);
		final String l1 = Icons.getString((short) 520) + " (*)";
		final String l2 = Icons.getString((short) 519) + " (*)";
		playCommand = new Command(l1, Command.SCREEN, 7);
		pauseCommand = new Command(l2, Command.SCREEN, 8);

		// pausedZoom holds the zoom used while paused or idle. playingZoom holds the zoom used while
		// playing (prevCost 1). Both start at the saved map scale (a zero zoom breaks the view).
		pausedZoom = (float) settings.mapScale;
		playingZoom = pausedZoom;

		canvas = currentView.canvas;
		refreshable = currentView.playerState;

		// The canvas comes from currentView and is shared, so each screen binds the soft keys and
		// command listener to itself. onEnter binds them again in case another screen took them
		// over.
		canvas.softKeys = this;
		canvas.setCommandListener(this);
	}

	public final boolean onEnter()
	{
	  canvas.softKeys = this;
		canvas.setCommandListener(this);

		// lastCost 3, 4 and 5 always force day mode, whatever nightMode holds.
		if(settings.lastCost == 3 || settings.lastCost == 4 || settings.lastCost == 5)
		{
			currentView.setNightMode(false);
			canvas.nightMode = false;
		} else {
			currentView.setNightMode(nightMode);
			canvas.nightMode = nightMode;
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
				currentView.setScale(playingZoom);
				currentView.playback.start();
				canvas.setStatusVisible(true);
				showPlayingCommands();
			} else {
				currentView.setScale(pausedZoom);
				currentView.playback.stop();
				showPausedCommands(isActiveState());
			}
			// Only on this branch does back lead to the route planner (page 3).
			pageId = 3;

			canvas.setStatusVisible(true);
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

		// lastCost 4 becomes 3 on hide. The next onEnter then shows idle commands at pausedZoom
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
		return canvas;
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
	 * Under lastCost 6 with playback running, the zoom goes into playingZoom; in every other case it
	 * goes into pausedZoom. Callers run this before switching modes so each mode keeps its own
	 * level.
	 */
	public final void saveState()
	{
		if (settings.prevCost == 1 && settings.lastCost == 6)
			playingZoom = (float) currentView.getScale();
		else
			pausedZoom = (float) currentView.getScale();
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
			currentView.setScale(pausedZoom);
			if (settings.lastCost == 3 && settings.currentState != null)
				currentView.setTracking(true);
			else
				currentView.setTracking(false);
		}
		canvas.setStatusVisible(false);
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

        currentView.setScale(pausedZoom);
        currentView.setTracking(true);

        // prevCost records the new mode: 0 paused, 1 playing. onEnter and applyCommandState read
        // it.
        settings.prevCost = 0;
        showPausedCommands(isActiveState());
    }
    else {
        currentView.playback.start();

        currentView.setScale(playingZoom);
        currentView.setTracking(true);

        settings.prevCost = 1;
        showPlayingCommands();
    } //if
	}

	public final void updateCommands()
	{
	  addCommand(guidanceCommand);
		addCommand(backCommand);
		addCommand(followCommand);
		addCommand(destinationCommand);
		addCommand(startPointCommand);
		addCommand(savePlaceCommand);
		addCommand(confirmCommand);
		addCommand(cancelCommand);
		addCommand(navCommand);
		addCommand(closeCommand);
		addCommand(dayModeCommand);
		addCommand(nightModeCommand);
		addCommand(routeCommand);
		addCommand(statusBarCommand);
		addCommand(playCommand);
		addCommand(pauseCommand);
		addCommand(zoomInCommand);
		addCommand(zoomOutCommand);
		addCommand(sendCommand);
		addCommand(pickPointCommand);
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
		removeCommand(guidanceCommand);
		if (settings.allowAutoRoute)
			removeCommand(routeCommand);

		removeCommand(navCommand);
		updateDisplay();

		removeCommand(statusBarCommand);
		removeCommand(playCommand);
		removeCommand(zoomInCommand);
		removeCommand(zoomOutCommand);
		removeCommand(closeCommand);
		removeCommand(backCommand);
	}

	public final void showPausedCommands(boolean route)
	{
		removeCommand(guidanceCommand);

		if (settings.allowAutoRoute)
			removeCommand(routeCommand);
		updateDisplay();

		removeCommand(navCommand);
		removeCommand(pauseCommand);
		// The 9 key does what followCommand does while showMenu is set, so the command is hidden
		// then.
		if (showMenu)
			removeCommand(followCommand);

		removeCommand(zoomInCommand);
		removeCommand(zoomOutCommand);
		removeCommand(closeCommand);
		removeCommand(confirmCommand);
		// Without a route, the destination, start point and save-place commands are hidden as well.
		if (!route) {
	    removeCommand(destinationCommand);
	    removeCommand(startPointCommand);
	    removeCommand(savePlaceCommand);
		}
		removeCommand(backCommand);
	}

	public final void showIdleCommands()
	{
		removeCommand(destinationCommand);
		removeCommand(startPointCommand);
		removeCommand(savePlaceCommand);
		if (showMenu)
			removeCommand(followCommand);

		removeCommand(zoomInCommand);
		removeCommand(zoomOutCommand);
		removeCommand(confirmCommand);
		removeCommand(sendCommand);
		removeCommand(closeCommand);
		removeCommand(backCommand);
	}

	private void showLoadedCommands()
	{
		removeCommand(destinationCommand);
		if (settings.allowAutoRoute)
			removeCommand(routeCommand);

		updateDisplay();
		removeCommand(cancelCommand);
		removeCommand(savePlaceCommand);
		if (showMenu)
			removeCommand(followCommand);

		removeCommand(zoomInCommand);
		removeCommand(zoomOutCommand);
		removeCommand(backCommand);
		removeCommand(closeCommand);
	}

	private void showErrorCommands()
	{
		removeCommand(pickPointCommand);
		removeCommand(savePlaceCommand);
		removeCommand(zoomInCommand);
		removeCommand(zoomOutCommand);
		removeCommand(confirmCommand);
		removeCommand(backCommand);
		removeCommand(closeCommand);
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
		if(cmd == pickPointCommand) {
			// stepCounter 1 stores the selected point as the start and resets zoomLevel to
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

		else if(cmd == destinationCommand) {
			settings.setToPoint(currentView.getSelectedPoint());
			screenManager.showPage(3, false);
			return;
		} //if
		else if(cmd == startPointCommand) {
			settings.setFromPoint(currentView.getSelectedPoint());
			screenManager.showPage(3, false);
			return;
		} //if
		else if(cmd == followCommand) {
			currentView.setTracking(true);
			return;
		} //if
		else if(cmd == savePlaceCommand) {
			settings.originPoint = currentView.getSelectedPoint();
			screenManager.showPage(6, true);
			return;
		} //if
		else if(cmd == dayModeCommand || cmd == nightModeCommand) {
      // Both theme commands toggle night mode. The view and the canvas flag must change together.
      nightMode = !nightMode;
      currentView.setNightMode(nightMode);
      canvas.nightMode = nightMode;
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

		else if(cmd == guidanceCommand) {
			handleResume();
			return;
		} //if

		else if(cmd == closeCommand) {
			saveState();
			goBack();
			return;
		} //if

		else  if(cmd == routeCommand) {
			settings.navigator.route();
			return;
		} //if

		else  if(cmd == statusBarCommand) {
			canvas.showInfo();
			return;
		} //if
		else  if(cmd == zoomInCommand) {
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
		else  if(cmd == zoomOutCommand) {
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
		else if(cmd == playCommand || cmd == pauseCommand) {
			togglePlayback();
			return;
		} //if
		else if(cmd == sendCommand) {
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
    else if(keyCode == Canvas.KEY_STAR) { //asterisk
    	if(settings.lastCost == 6)
    		togglePlayback();
    } //if
    else if(settings.currentState != null && keyCode == Canvas.KEY_POUND) { //hash
    	if(settings.lastCost == 6) {
    		updater.requestUpdate(null);
        handleResume();
    	} //if
    } //if
    else if(showMenu && keyCode == Canvas.KEY_NUM9) { //nine
    	currentView.setTracking(true);
    } //if
    else {
      result = super.handleKey(keyCode, gameAction);
    } //if
    return result;
	}
}
