package unnamed;

public final class ChannelSource extends ListEntry {
    /**
     * Returns a new Game on each call, bound to this entry's receiver.
     */
    public final Lifecycle createNode() {
        return new Game(this.receiver);
    }

    public final String getTitle() {
        return this.receiver.host.getString((short) 585);
    }

    public ChannelSource(int index, GpsReceiver receiver) {
        super(index, receiver);
    }
}
