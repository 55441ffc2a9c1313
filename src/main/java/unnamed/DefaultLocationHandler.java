package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Reads a location provider in a thread of its own, from onProviderReady until onProviderStopped:
 * each fix it gives goes to onLocationUpdate, and when it gives none its state goes to
 * onStatusChange and the next request waits a second.
 */
public final class DefaultLocationHandler extends LocationHandler {
    private LocationProvider provider;

    public DefaultLocationHandler(GpsReceiver receiver, Game source) {
        super(receiver, source);
    }

    public final void onProviderReady(LocationProvider provider) {
        // Written under the same lock that getProvider reads with.
        synchronized (this) {
            this.provider = provider;
        }
        // Each call starts a new thread. A thread keeps looping as long as the field it reads is
        // not null.
        new Thread(this, "LocationReader").start();
    }

    /**
     * The thread ends after its pending request; Game's reset of the provider aborts that request.
     */
    public final synchronized void onProviderStopped(LocationProvider provider) {
        // Only the provider in use is cleared, so a late stop from a replaced provider leaves the
        // current one running.
        if (this.provider == provider) {
            this.provider = null;
        }
    }

    private synchronized LocationProvider getProvider() {
        return provider;
    }

    public final void run() {
        LocationProvider current;
        // The provider is read again on each pass, so the loop ends once it is cleared and picks
        // up a replacement.
        while ((current = getProvider()) != null) {
            try {
                // -1 asks for the provider's own timeout.
                Location location = current.getLocation(-1);
                // A fix that arrives after its provider was stopped or replaced is dropped.
                if (getProvider() == current) {
                    onLocationUpdate(location, 1);
                }
            } catch (LocationException e) {
                if (getProvider() == current) {
                    onStatusChange(current.getState());
                    try {
                        // The one-second pause keeps an unavailable provider from being polled in
                        // a tight loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (InterruptedException e) {
                // The provider was reset.
            }
        }
    }
}
