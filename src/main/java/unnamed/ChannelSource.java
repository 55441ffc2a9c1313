package unnamed;

public final class ChannelSource extends ListEntry {
    /**
     * Returns a new Game on each call, bound to this entry's listener.
     */
    public final Lifecycle createNode() {
        return new Game(this.listener);
    }

    public final String getTitle() {
        return this.listener.host.getString((short) 585);
    }

    public ChannelSource(int offset, GpsReceiver listener) {
        super(offset, listener);
    }
}
