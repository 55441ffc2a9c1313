/*
 * Starts and stops location tracking and reports progress to a GpsReceiver as numeric status
 * codes. onStart first asks the MIDlet to resolve permission 3; a result of 0 reports 6 and stops
 * there. Otherwise it reports 1, gets a LocationProvider for default Criteria and passes it to a
 * DefaultLocationHandler. A null provider or a LocationException reports 4, and a
 * SecurityException reports 6. onStop has the handler release the provider, resets the provider
 * and reports 0.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import wmmg.MIDletBoot;

public final class Game
        implements Lifecycle {

    private LocationHandler handler;
    private GpsReceiver receiver;
    private LocationProvider provider;

    public Game(GpsReceiver receiver) {
        this.receiver = receiver;
    }

    public final void onStart() {
        MIDletBoot boot = Settings.getInstance().getMidlet();
        if (boot.resolvePermission((short) 3) == 0) {
            receiver.setStatus(this, 6);
            return;
        }
        try {
            receiver.setStatus(this, 1);
            provider = LocationProvider.getInstance(createCriteria());
            if (provider != null) {
                handler = createHandler(receiver, this);
                // The handler gets the provider's current state before it is told the provider is
                // ready.
                handler.onStatusChange(provider.getState());
                handler.onProviderReady(provider);
            } else {
                receiver.setStatus(this, 4);
            }
            return;
        } catch (LocationException e) {
            receiver.setStatus(this, 4);
            return;
        } catch (SecurityException e) {
            receiver.setStatus(this, 6);
            return;
        }
    }

    public final void onStop() {
        // With no provider, as after a failed start or an earlier stop, onStop does nothing and
        // reports no status.
        if (provider != null) {
            handler.onProviderStopped(provider);
            handler = null;
            provider.reset();
            provider = null;
            receiver.setStatus(this, 0);
        }
    }

    private static Criteria createCriteria() {
        return newCriteria();
    }

    private static LocationHandler createHandler(GpsReceiver receiver, Game owner) {
        return new DefaultLocationHandler(receiver, owner);
    }

    /**
     * A Criteria with nothing set places no requirements, so LocationProvider.getInstance may
     * return any available provider.
     */
    private static Criteria newCriteria() {
        return new Criteria();
    }
}
