/*
 * A Runnable that, when run, passes the Settings given at construction to the UserDataStore's
 * saveSettings.
 */
package unnamed;

public final class LoadTask implements Runnable {
    private Settings settings;
    private UserDataStore owner;

    public LoadTask(Settings settings, UserDataStore owner) {
        this.settings = settings;
        this.owner = owner;
    }

    public final void run() {
        this.owner.saveSettings(this.settings);
    }
}
