package unnamed;

/**
 * Told the positioning (locator) mode in force for the account: the mode the user chose, 5 when
 * the account's fleet service fixes it, 0 when the account has no locator service. The mode is not
 * kept: nothing reads it.
 */
public final class GpsSettingsPanel {

    /**
     * No instances; the class is used only through its static method.
     */
    private GpsSettingsPanel() {
    }

    public static final void setModes(int newMode) {
    }
}
