package unnamed;

/**
 * The positioning (locator) mode in force for the account: the mode the user chose, 5 when the
 * account's fleet service fixes it, 0 when the account has no locator service.
 */
public final class GpsSettingsPanel {

    private static int mode;

    private GpsSettingsPanel() {
    }

    public static final void setModes(int newMode) {
        mode = newMode;
    }
}
