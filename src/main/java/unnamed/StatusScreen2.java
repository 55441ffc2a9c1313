/*
 * Base for a page of route figures that keeps each figure as a formatted string, rebuilt by
 * updateTexts from the route session. Showing or refreshing the page rebuilds the strings. update
 * points the shared updater at this page, and canGoBack points it at nothing.
 */
package unnamed;

public abstract class StatusScreen2 extends SoftKeyHandler implements Refreshable {
    public String endTimeText = "";
    public String speedText = "";
    public String durationText = "";
    public String currentSpeedText = "";
    public String remainingDistanceText = "";
    public String distanceText = "";
    public String totalTimeText = "";

    public StatusScreen2() {
        this.keyMode = 3;
    }

    public final void refreshOnShow() {
        this.updateTexts();
    }

    public final void refresh() {
        settings.screenController.repaintCurrent();
        this.updateTexts();
    }

    /**
     * Formats the route session's distances, times and speeds into the texts the page shows.
     */
    public void updateTexts() {
        StringBuffer buffer = new StringBuffer();
        // Remaining distance comes from routeLength; the overall distance below comes from
        // totalDistance.
        UnitFormatter.appendDistance(settings.localeIndex, this.session.routeLength, buffer);
        this.remainingDistanceText = buffer.toString();

        // The buffer is emptied before each field so that every text holds only its own value.
        buffer.setLength(0);
        UnitFormatter.appendTimeHms(this.session.routeTime, buffer);
        this.durationText = buffer.toString();

        buffer.setLength(0);
        // session.routeTime counts seconds; 90 gives an end time 90000 ms from now.
        UnitFormatter.appendTime(this.session.routeTime * 1000 + System.currentTimeMillis(),
                buffer, false);
        this.endTimeText = buffer.toString();

        buffer.setLength(0);
        // Average speed goes in as text, while current speed goes in as a number.
        UnitFormatter.appendSpeedText(settings.localeIndex, Float.toString(this.session.averageSpeed), buffer);
        this.speedText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendSpeed(settings.localeIndex, this.session.speed, buffer);
        this.currentSpeedText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendDistance(settings.localeIndex, this.session.totalDistance, buffer);
        this.distanceText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendTimeHms(this.session.totalTime, buffer);
        this.totalTimeText = buffer.toString();
    }

    public final boolean canGoBack() {
        updater.requestUpdate(null);
        return true;
    }

    public final void update() {
        updater.requestUpdate(this);
    }
}
