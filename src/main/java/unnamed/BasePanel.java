/*
 * Feeds a subclass's play method with what a guidance panel shows: names, distance, speed, exit
 * text, current and next hop, a distance level and zone flags. refresh reads the shared settings
 * and, under the session lock, takes these either from the route's first segments or from the live
 * session and GPS receiver, then calls play outside the lock. canGoBack and update detach this
 * panel from the updater and attach it.
 */
package unnamed;

import java.util.Enumeration;

public abstract class BasePanel extends SoftKeyHandler implements Refreshable
{
    public BasePanel() { keyMode = 3; }

    public final void refresh()
    {
        String hopName = "", roadName = "";
        TileInfo currentHop = null;
        TileInfo nextHop = null;
        String detail = null;
        boolean moving = false;
        int speed = 0;
        int distance = 0;
        int level = 0;
        boolean expressZone = false;
        boolean regularZone = false;

        Route route = settings.currentState;

        synchronized (session) {
            // Without a loaded route play still runs, with empty names, no hops, zero values and
            // moving set to true.
            if (route == null || !route.loaded) {
                play(roadName, hopName, 0, 0, null, null, null, 0, true, false, false);
                return;
            }

            // A session that is idle (status 0) or following another route gives no live figures,
            // so the route's first segment is shown as current and its second, if any, as next;
            // speed, level and moving keep their defaults. The route needs at least one segment,
            // since nextElement is called unchecked.
            if (session.status == 0 || session.currentRoute != route) {
                Enumeration en = route.enumerateSegments();
                currentHop = (TileInfo) en.nextElement();
                roadName = currentHop.label;
                hopName = currentHop.label;
                distance = currentHop.distance;
                detail = describe(currentHop);
                if (en.hasMoreElements()) {
                    nextHop = (TileInfo) en.nextElement();
                }
            } else {
                moving = session.moving;
                roadName = session.roadName;
                hopName = session.currentHopName;
                currentHop = session.currentHop;
                distance = session.distanceRemaining;
                detail = describe(currentHop);
                nextHop = session.nextHop;
                GpsReceiver gps = GpsReceiver.getInstance();
                speed = gps.speed;
                // A negative remaining distance is shown as its size.
                if (distance < 0) {
                    distance *= -1;
                }
                // Scanning from the top picks the highest threshold the distance exceeds: 300
                // passes 210 but not 510, giving level 4, while 0 exceeds none and keeps level 0.
                for (int i = thresholds.length - 1; i >= 0; i--) {
                    if (distance > (thresholds[i])) {
                        level = i;
                        break;
                    }
                }
                if (level > 8) {
                    level = 8;
                }
                expressZone = session.expressZone;
                regularZone = session.regularZone;
            }
        }

        play(roadName, hopName,
            distance, speed, detail,
            currentHop, nextHop, level,
            moving, expressZone, regularZone
        );
    }

    public final String describe(TileInfo hop)
    {
        String text = null;
        // Only kinds 4 and 5 with a positive exit number get text. Everything else returns null.
        if (hop.kind == 4 || hop.kind == 5) {
            if (hop.exitNumber > 0) {
                text = String.valueOf(hop.exitNumber);
            }
        }
        return text;
    }

    public abstract void play(String roadName, String hopName, int distance, int speed, String detail, TileInfo currentHop, TileInfo nextHop, int level, boolean moving, boolean expressZone, boolean regularZone);
    /**
     * Going back is always allowed; with voice enabled maxAlternatives is first reset to 20.
     */
    public final boolean canGoBack() {
        if (settings.voiceEnabled) {
            settings.maxAlternatives = 20;
        }
        // Leaving the updater undoes update.
        updater.requestUpdate(null);
        return true;
    }

    public final void update() { updater.requestUpdate(this); }

    public final void refreshView()
    {
        settings.navigator.route();
    }

    /**
     * distance thresholds
     */
    private short[] thresholds = new short[] {
         0,    35,   60,
         110,  210,  510,
         1010, 1510, 2010
    };
}
