package unnamed;

/**
 * Base for the list of position sources (page 33): receiver is the GPS receiver whose sources are
 * listed.
 */
public abstract class CommandScreen2 extends BasePage {

    public String title;
    public GpsReceiver receiver;

    public CommandScreen2() {
        title = Icons.getString((short) 652);
        // Read once here, so a later change to settings.gpsReceiver is not seen by this page.
        receiver = settings.gpsReceiver;
    }

    /**
     * The Bluetooth source first needs a device, which page 19 searches for; any other source is
     * switched on at once.
     */
    public final void openItem(ListEntry item) {
        // In this list a Bookmark stands for the Bluetooth source. It is not activated here, only
        // page 19 is opened.
        if (item instanceof Bookmark) {
            screenManager.showPage(19, true);
            return;
        }
        item.activate();
        // Returns from the list once the chosen source is on.
        goBack();
    }

    /** The list is built again each time it opens. */
    public final boolean canGoBack() {
        return true;
    }
}
