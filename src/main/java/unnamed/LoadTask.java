package unnamed;

public final class LoadTask implements Runnable {
    private Settings item;
    private UserDataStore owner;

    public LoadTask(Settings source, UserDataStore owner) {
        this.item = source;
        this.owner = owner;
    }

    public final void run() {
        // Despite the class name, run saves the settings through the owner.
        this.owner.saveSettings(this.item);
    }
}
