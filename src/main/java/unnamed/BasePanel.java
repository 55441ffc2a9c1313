package unnamed;

import java.util.Enumeration;

public abstract class BasePanel extends SoftKeyHandler implements Refreshable
{
    public BasePanel() { keyMode = 3; }

    public final void refresh()
    {
        String label1 = "", label2 = "";
        TileInfo info1 = null;
        TileInfo info2 = null;
        String label3 = null;
        boolean flag1 = false;
        int speed = 0;
        int distance = 0;
        int level = 0;
        boolean flag2 = false;
        boolean flag3 = false;

        Route route = settings.currentState;

        // Session fields are read under its lock so they all come from one update. play runs after
        // the lock is released, except for the empty-route call.
        synchronized (session) {
            if (route == null || !route.loaded) {
                play(label2, label1, 0, 0, null, null, null, 0, true, false, false);
                return;
            }

            if (session.status == 0 || session.currentRoute != route) {
                // A loaded route must have at least one segment, or nextElement throws.
                Enumeration en = route.enumerateSegments();
                info1 = (TileInfo) en.nextElement();
                label2 = info1.label;
                label1 = info1.label;
                distance = info1.distance;
                label3 = describe(info1);
                if (en.hasMoreElements()) {
                    info2 = (TileInfo) en.nextElement();
                }
            } else {
                flag1 = session.moving;
                label2 = session.roadName;
                label1 = session.currentHopName;
                info1 = session.currentHop;
                distance = session.distanceRemaining;
                label3 = describe(info1);
                info2 = session.nextHop;
                GpsReceiver gps = GpsReceiver.getInstance();
                speed = gps.speed;
                // A negative distance counts by its size.
                if (distance < 0) {
                    distance *= -1;
                }
                // The level is the highest index whose threshold the distance exceeds. For
                // example, 300 passes 210 at index 4, giving level 4; a distance of 0 stays at
                // level 0.
                for (int i = thresholds.length - 1; i >= 0; i--) {
                    if (distance > (thresholds[i])) {
                        level = i;
                        break;
                    }
                }
                if (level > 8) {
                    level = 8;
                }
                flag2 = session.changed;
                flag3 = session.avoidHighways;
            }
        }

        play(label2, label1,
            distance, speed, label3,
            info1, info2, level,
            flag1, flag2, flag3
        );
    }

    public final String describe(TileInfo tri)
    {
        String descr = null;
        // Only kinds 4 and 5 with a positive color get text. Everything else returns null.
        if (tri.kind == 4 || tri.kind == 5) {
            if (tri.color > 0) {
                descr = String.valueOf(tri.color);
            }
        }
        return descr;
    }

    public abstract void play(String label1, String label2, int distance, int speed, String detail, TileInfo info1, TileInfo info2, int level, boolean forward, boolean toggle, boolean enabled);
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
