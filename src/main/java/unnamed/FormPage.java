package unnamed;

/**
 * Base for the search form: what (name), where (value) or near the current position (choice), the
 * region of settings.selectedRegion and the category of settings.selectedMode. The form is filled
 * from Settings on entry and copied back before the search runs or a picker opens.
 */
public abstract class FormPage extends BasePage {

    public abstract void setStatus(String text);

    public abstract boolean isChoiceOn();

    public abstract String getValue();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract void setValue(String value);

    public abstract void setChoice(boolean selected);

    /** The chosen category names the form; without one it is the search page's title. */
    public final String getTitleText() {
        SortableName mode = settings.selectedMode;
        if (mode != null) {
            return mode.sortKey;
        }
        return Icons.getString((short) 32);
    }

    /** "Near me" is offered only while a position source is set up. */
    public final boolean supportsChoice() {
        return !settings.gpsReceiver.isPaused();
    }

    public boolean onEnter() {
        setName(settings.startAddress);
        setValue(settings.destAddress);
        setChoice(settings.useCurrentLocation);
        NamedItem region = settings.selectedRegion;
        setStatus(region != null ? region.label : null);
        return true;
    }

    /**
     * Without this copy, text typed before opening a picker would be lost, since onEnter refills
     * the form from Settings.
     */
    private void storeFields() {
        settings.startAddress = getName();
        settings.destAddress = getValue();
        settings.useCurrentLocation = isChoiceOn();
    }

    /** Runs the search on page 13; without anything to search for nothing happens. */
    public final void runSearch() {
        storeFields();
        // A null request means there is nothing to search for, and the form then stays open.
        if (settings.createRequest() != null) {
            // Reset before the results page opens.
            settings.menuIndex = 0;
            screenManager.showPage(13, true);
        }
    }

    /** Opens the category picker (page 11). */
    public final void pickCategory() {
        storeFields();
        screenManager.showPage(11, true);
    }

    /** Opens the region picker (page 10). */
    public final void pickRegion() {
        storeFields();
        screenManager.showPage(10, true);
    }

    /** Leaves the search for the main menu. */
    public final void exit() {
        storeFields();
        screenManager.showPage(0, false);
    }
}
