package unnamed;

public abstract class StatusScreen2 extends SoftKeyHandler {
    public String endTimeText = "";
    public String speedText = "";
    public String durationText = "";
    public String sourceText = "";
    public String startTimeText = "";
    public String distanceText = "";
    public String extraText = "";

    public StatusScreen2() {
        this.keyMode = 3;
    }

    public final void refreshOnShow() {
        this.updateTexts();
    }

    public final void refreshAndUpdate() {
        App.renderer.refresh();
        this.updateTexts();
    }

    /**
     * Field names do not match their contents: startTimeText gets the session distance and
     * sourceText the current speed, so readers must go by what is written here.
     */
    public void updateTexts() {
        StringBuffer buffer = new StringBuffer();
        UnitFormatter.appendDistance(App.unitSystem, this.session.distance, buffer);
        this.startTimeText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendTimeHms(this.session.time, buffer);
        this.durationText = buffer.toString();

        buffer.setLength(0);
        // session.time counts seconds; 90 gives an end time 90000 ms from now.
        long endTime;
        UnitFormatter.appendTime(endTime = this.session.time * 1000 + System.currentTimeMillis(),
                buffer, false);
        this.endTimeText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendSpeedText(App.unitSystem, Float.toString(this.session.averageSpeed), buffer);
        this.speedText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendSpeed(App.unitSystem, this.session.speed, buffer);
        this.sourceText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendDistance(App.unitSystem, this.session.totalDistance, buffer);
        this.distanceText = buffer.toString();

        buffer.setLength(0);
        UnitFormatter.appendTimeHms(this.session.totalTime, buffer);
        this.extraText = buffer.toString();

        Route route;
        // The route end is refreshed only when a route exists.
        if ((route = App.route) != null) {
            route.end.refresh();
        }
    }

    public final boolean goBack() {
        screenManager.wake(null);
        return true;
    }

    public final void showCurrent() {
        screenManager.wake(this);
    }
}
