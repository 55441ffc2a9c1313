/*
 * Abstract base for navigation screens that manages the route's start and destination in the
 * shared settings and reacts to the GPS receiver. settings.zoomLevel is used as the start mode: 2
 * means the GPS position is the start, 1 a chosen start point, and 0 no start. useLastFixAsStart,
 * checkConnection and showStatusMessage set that mode from the receiver's last fix.
 * restartSession, resumeIfAllowed and allowContinue rebuild the route and open page 13. Subclasses
 * supply showMessage and showWarning to display the start and destination texts.
 */
package unnamed;

public abstract class NavigationController extends SoftKeyHandler {

    /**
     * True while a destination is shown by showDefaultStatus; reset and a missing destination
     * clear it.
     */
    public boolean active;
    /**
     * Static, so shared by all instances: the last start point made from a GPS fix, used by
     * showStatusMessage to tell whether the current start is still that point.
     */
    private static Bounds lastGpsPoint;
    public GpsReceiver receiver;
    /**
     * Reused for built messages and emptied with setLength(0) before each use.
     */
    public StringBuffer messageBuffer = new StringBuffer(30);

    public NavigationController() {
        receiver = settings.gpsReceiver;
    }

    /**
     * Stops cp mode and navigation; with GPS start mode but no start point it first takes the last
     * fix. Step counter and menu index are reset and page 13 opened only if buildRouteState
     * returns a route state.
     */
    public final void restartSession() {
        receiver.exitCpMode();
        settings.navigator.stop();
        if (settings.zoomLevel == 2 && settings.fromPoint == null) {
            useLastFixAsStart();
        }
        if (settings.buildRouteState() != null) {
            settings.stepCounter = 0;
            settings.menuIndex = 3;
            screenManager.showPage(13, true);
        }
    }

    public final void showPage(int page) {
        if (settings.currentState != null) {
            // The map (2) opens in its route mode (lastCost 6).
            if (page == 2) {
                // Must be set before showPage so the map opens in that mode.
                settings.lastCost = 6;
            }
            screenManager.showPage(page, true);
        } else {
            screenManager.showError(Icons.getString((short) 66), Icons.getString((short) 67));
        }
    }

    /**
     * Returns true only when cp mode is off, the receiver is not paused and a fix has been
     * received; it then switches to GPS start mode and clears the start point. Each failing case
     * shows its own alert or error and returns false.
     */
    public final boolean checkConnection() {
        if (!receiver.isCpActive()) {
            if (receiver.isPaused()) {
                screenManager.showAlert(Icons.getString((short) 201), Icons.getString((short) 202), 4);
            } else {
                if (receiver.lastFixTime == 0L) {
                    screenManager.showError(Icons.getString((short) 145), Icons.getString((short) 146));
                } else {
                    settings.zoomLevel = 2;
                    settings.setFromPoint(null);
                    return true;
                }
            }
        } else {
            screenManager.showError(Icons.getString((short) 304), Icons.getString((short) 305));
        }
        return false;
    }

    /**
     * Acts only when settings changed; unlike restartSession it opens page 13 whatever
     * buildRouteState returns and reports true.
     */
    public final boolean resumeIfAllowed() {
        if (!settings.changed) {
            return false;
        }
        if (settings.zoomLevel == 2) {
            useLastFixAsStart();
        }
        if (receiver.isCpActive()) {
            receiver.exitCpMode();
        }
        settings.buildRouteState();
        settings.stepCounter = 0;
        settings.menuIndex = 3;
        screenManager.showPage(13, true);
        return true;
    }

    /**
     * Does nothing until a fix exists. A fix older than 60000 ms (one minute) gets its date and
     * time in the label: a fix 90 s old gives "<text 147> <time>", one 30 s old just the text. The
     * point is remembered in lastGpsPoint.
     */
    public final void useLastFixAsStart() {
        String label;
        long lastFix = receiver.lastFixTime;
        if (lastFix != 0L) {
            if (lastFix < System.currentTimeMillis() - 60000L) {
                messageBuffer.setLength(0);
                messageBuffer.append(Icons.getString((short) 147));
                messageBuffer.append(' ');
                UnitFormatter.appendDateTime(lastFix, messageBuffer);
                label = messageBuffer.toString();
            } else {
                label = Icons.getString((short) 147);
            }
            StoredRecord gpsPoint = new StoredRecord(label, Icons.getString((short) 147), receiver.encodedLat, receiver.encodedLon, receiver.course);
            settings.zoomLevel = 2;
            settings.setFromPoint(gpsPoint);
            lastGpsPoint = gpsPoint;
        }
    }

    public final void showStatusMessage() {
        Bounds fromPoint = settings.fromPoint;
        // The GPS status is shown when there is no start point, or when GPS mode is on and the
        // start is still the remembered GPS point.
        if (fromPoint == null || (settings.zoomLevel == 2 && lastGpsPoint != null && lastGpsPoint.equals(fromPoint))) {
            long lastFix;
            if ((lastFix = receiver.lastFixTime) != 0L) {
                if (lastFix < System.currentTimeMillis() - 60000L) {
                    settings.zoomLevel = 2;
                    messageBuffer.setLength(0);
                    messageBuffer.append(Icons.getString((short) 147));
                    messageBuffer.append(' ');
                    UnitFormatter.appendDateTime(receiver.lastFixTime, messageBuffer);
                    showMessage(messageBuffer.toString());
                } else {
                    settings.zoomLevel = 2;
                    showMessage(Icons.getString((short) 147));
                }
            } else {
                // Without any fix the start mode falls back to 0.
                settings.zoomLevel = 0;
                showMessage(Icons.getString((short) 61));
            }
            return;
        }
        // Any other start point is a chosen one: mode 1, shown by its name.
        settings.zoomLevel = 1;
        showMessage(fromPoint.getName());
    }

    public final void showDefaultStatus() {
        Bounds toPoint = settings.toPoint;
        if (toPoint == null) {
            active = false;
            showWarning(Icons.getString((short) 61));
            return;
        }
        showWarning(toPoint.getName());
        active = true;
    }

    public abstract void showMessage(String text);

    public abstract void showWarning(String text);

    /**
     * Returns true after showing a message when no route can be built; it checks, in order, GPS
     * mode with no fix, start and destination too far apart, and a missing start (outside GPS
     * mode) or destination. Returns false when settings are unchanged.
     */
    public final boolean shouldAlert() {
        Bounds toPoint = settings.toPoint;
        Bounds fromPoint = settings.fromPoint;
        if (!settings.changed) {
            return false;
        }
        if (settings.zoomLevel == 2) {
            long lastFix = receiver.lastFixTime;
            if (lastFix == 0L) {
                // The alert needs both a zero lastFixTime and no current fix.
                if (!receiver.hasFix()) {
                    screenManager.showAlert(Icons.getString((short) 145), Icons.getString((short) 146), 4);
                    return true;
                }
            }
        }
        if (Route.isFarApart(settings.fromPoint, settings.toPoint)) {
            screenManager.showError(Icons.getString((short) 12), Icons.getString((short) 13));
            return true;
        }
        if ((fromPoint == null && settings.zoomLevel != 2) || toPoint == null) {
            screenManager.showError(Icons.getString((short) 12), Icons.getString((short) 14));
            return true;
        }
        return false;
    }

    /**
     * Returns false when it has dealt with a changed route itself, clearing settings.changed; true
     * lets the caller go on. The check runs only with a start mode set, a destination active and a
     * new route needed.
     */
    public final boolean allowContinue() {
        if (settings.zoomLevel != 0 && active) {
            if (settings.needsNewRoute()) {
                if (shouldAlert()) {
                    settings.changed = false;
                    // After an alert the start and destination are restored from the existing
                    // route.
                    settings.syncPointsFromRoute();
                    return false;
                }
                if (resumeIfAllowed()) {
                    settings.changed = false;
                    return false;
                }
            }
        }
        return true;
    }

    public final void goBack() {
        // Reset before leaving so a later route starts from step 0.
        settings.stepCounter = 0;
        super.goBack();
    }

    public final void onForeground() {
        // Reverses onPause: cp mode comes back and navigation resumes.
        receiver.enterCpMode();
        settings.navigator.resume();
        settings.worldView.toggleHud();
    }

    public final void onPause() {
        receiver.suspendCpMode();
        settings.navigator.stop();
    }

    /**
     * Leaves cp mode, pauses navigation, removes the start and destination markers (0 and 1),
     * and clears the route and start mode.
     */
    public void reset() {
        receiver.exitCpMode();
        settings.navigator.stop();
        settings.worldView.clearMarker(0);
        settings.worldView.clearMarker(1);
        settings.clearRoute();
        settings.zoomLevel = 0;
        active = false;
    }
}
