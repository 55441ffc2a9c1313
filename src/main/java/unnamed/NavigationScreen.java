/*
 * Base for screens that show the shared GPS receiver taken from settings. Building one enables the
 * receiver and stopAndExit disables it. update asks the updater to refresh this screen, and
 * canGoBack hands the updater null instead. The helpers turn receiver fields into a percentage, a
 * status string, or a stored waypoint for the current fix.
 */
package unnamed;

/**
 * Base for screens that show receiver status. Building one switches the shared receiver on, and
 * stopAndExit switches it off again.
 */
public abstract class NavigationScreen
        extends SoftKeyHandler implements Refreshable {
    public final GpsReceiver receiver;
    /**
     * Reused by savePosition, which clears it before each use.
     */
    public StringBuffer textBuffer;

    public NavigationScreen() {
        this.receiver = NavigationScreen.settings.gpsReceiver;
        this.textBuffer = new StringBuffer(30);
        this.receiver.enabled = true;
    }


    public final boolean canGoBack() {
        updater.requestUpdate(null);
        return true;
    }


    public final void update() {
        updater.requestUpdate(this);
    }


    /**
     * Returns 100 minus dilution only when accuracy is above 2, dilution is at most 100 and the
     * status is 2; for example, dilution 35 gives 65. Every other case gives 0.
     */
    public final int getRemainingPercent() {
        short accuracy = this.receiver.accuracy;
        short dilution = this.receiver.dilution;
        if (accuracy > 2 && dilution <= 100) {
            return this.receiver.getStatus() == 2 ? 100 -
                    dilution : 0;
        } else {
            return 0;
        }
    }

    /**
     * Status 1 and 7 share one string, 2 and 10 share another, and every other value falls to the
     * default string.
     */
    public final String getStatusText() {
        switch (this.receiver.getStatus()) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            default:
                return Icons.getString((short) 502);
            case 1:
            case 7:
                return Icons.getString((short) 455);
            case 2:
            case 10:
                return Icons.getString((short) 503);
        }
    }


    public final void stopAndExit() {
        this.receiver.enabled = false;
        screenManager.showPage(0, false);
    }


    public final void showMenu() {
        screenManager.showPage(24, true);
    }


    /**
     * Does nothing without a fix. Otherwise it labels the waypoint with string 300, a space and
     * the last fix time, stores it as settings.originPoint, and then shows page 6.
     */
    public final void savePosition() {
        if (this.receiver.hasFix()) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(Icons.getString((short) 300));
            this.textBuffer.append(' ');
            UnitFormatter.appendDateTime(this.receiver.lastFixTime,
                    this.textBuffer);
            StoredRecord waypoint = new StoredRecord(this.textBuffer
                    .toString(), this.receiver.formatPosition(), this.receiver.encodedLat,
                    this.receiver.encodedLon, (short) 0);

            settings.originPoint = waypoint;
            screenManager.showPage(6, true);
        }
    }


    public final void showOptions() {
        screenManager.showPage(33, true);
    }


}
