package unnamed;

public final class EventRouter {

    /**
     * alsoOwner is accepted but not stored.
     */
    public EventRouter(Profile prof, Requester handler, boolean alsoOwner, Marker entry) {
        target = prof;
        this.handler = handler;
        context = entry;
    }

    // Dispatch response to the pre-configured target Profile
    public final void dispatch(BitBuffer bits, Callback cb) {
        handler.onReadComplete(target, bits, cb, context);
    }

    // Dispatch response to a specific Profile
    public final void dispatchTo(Profile prof, BitBuffer bits, Callback cb) {
        // Same handler and stored context as dispatch; only the Profile differs.
        handler.onReadComplete(prof, bits, cb, context);
    }

    public Profile target;
    public Requester handler;
    private Marker context;
}
