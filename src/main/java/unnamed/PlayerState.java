/*
 * Keeps the map's view of the player current. Each refresh reads the GPS receiver into a status
 * level, heading, speed and map position. It then reads the route session into a distance label, a
 * main icon and two zone badges. start also launches a NavUpdaterThread given this object. dirty
 * records that route information has been applied, and isIdle reports its inverse.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Snapshot of GPS and route data for the map. start must run before refresh, since settings, race
 * and icons are null until then.
 */
public final class PlayerState
        implements Refreshable {

    private final WorldView worldView;
    private final GpsReceiver gps;
    private RaceState race;
    private IconLoader icons;
    private Settings settings;
    /**
     * 15 means no usable status, 4 comes from receiver status 10, and 5 to 7 or 13 come from the
     * fix quality below.
     */
    public int statusLevel;
    private int heading;
    public int speed;
    public int pendingStep;
    public boolean dirty;
    public boolean stale;
    public int tileSize;
    public TextStrip labelStrip;
    private String lastLabel;
    public String labelText;
    public Image gpsIcon;
    public Image dirIcon;
    public boolean gpsFlag;
    public boolean dirFlag;
    public Image mainIcon;
    /**
     * The main icon is reloaded only when race.version differs from this.
     */
    private long lastVersion;
    public String destName;
    public String currentHopName;

    public PlayerState(WorldView worldview) {
        lastLabel = " ";
        labelText = " ";
        gpsFlag = false;
        dirFlag = false;
        worldView = worldview;
        gps = GpsReceiver.getInstance();
        statusLevel = 15;
    }

    public final void start() {
        settings = Settings.getInstance();
        race = settings.routeSession;
        icons = settings.platform;
        NavUpdaterThread updater = new NavUpdaterThread();
        updater.requestUpdate(this);
        updater.start();
    }

    public final int getHeading() {
        return heading;
    }

    /**
     * Idle until a refresh has shown route information.
     */
    public final boolean isIdle() {
        return !dirty;
    }

    public final boolean isGpsFresh() {
        // Fresh means the receiver has a fix and its last fix is under 10 seconds old.
        if (gps.hasFix() && System.currentTimeMillis() - gps.lastFixTime < 10000L) {
            return true;
        }
        return false;
    }

    public final void refresh() {
        updateGps();
        updateRace();
    }

    private void updateGps() {
        // Without a connection every field keeps its previous value.
        if (!gps.hasConnection()) {
            return;
        }
        short status = gps.getStatus();
        switch (status) {
            case 0: // '\0'
            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                statusLevel = 15;
                return;

            case 2: // '\002'
                // An active cp gives 13 whatever the accuracy.
                if (gps.isCpActive()) {
                    statusLevel = 13;
                } else {
                    short accuracy = gps.accuracy;
                    short dilution = gps.dilution;
                    // Accuracy 5 with dilution 30 gives 6, with dilution 10 gives 7, and accuracy
                    // 2 gives 5.
                    if (accuracy <= 2 || dilution > 100) {
                        statusLevel = 5;
                    } else {
                        if (dilution < 20) {
                            statusLevel = 7;
                        } else {
                            statusLevel = 6;
                        }
                    }
                }
                // Without a fix only statusLevel changes; heading, speed and position stay as they
                // were.
                if (!gps.hasFix()) {
                    break;
                }
                heading = gps.course;
                speed = gps.speed;
                pendingStep = race.speed;

                boolean hasDestination = false;
                boolean recalculating = false;
                int routeState = 0;
                // The three race fields are read under the race lock so they come from one update.
                synchronized (race) {
                    hasDestination = race.moving;
                    recalculating = race.isRecalculating;
                    routeState = race.status;
                }

                final boolean hasPoi;
                final boolean cpConnecting;
                synchronized (gps) {
                    hasPoi = gps.hasCpConnection();
                    cpConnecting = (routeState == 3) ? true : false;
                }

                // The alternative position takes the route-snapped latitude (gateLower), longitude
                // (gateUpper) and a heading from quality, all read together under the gps lock.
                boolean useExtended = !hasDestination && cpConnecting && recalculating && !hasPoi && settings.vehicleIndex != 1;
                // The route-snapped position is used only when not moving, route status is 3, a
                // recalculation is running, there is no cp connection and vehicleIndex is not 1.
                if (useExtended) {
                    int lat = 0;
                    int lon = 0;
                    synchronized (gps) {
                        heading = gps.quality;
                        lat = gps.gateLower;
                        lon = gps.gateUpper;
                    }
                    worldView.setPosition(lat, lon, heading, speed);
                } else {
                    synchronized (gps) {
                        heading = gps.course;
                    }
                    // Otherwise the receiver's own position is used with its course.
                    worldView.setPosition(gps.encodedLat, gps.encodedLon, heading, speed);
                }
                break;

            case 10: // '\n'
                statusLevel = 4;
                return;
        }
    }

    private synchronized void applyRouteInfo(String distanceText, TileInfo tile, boolean moving,
                                             long version) {
        // stale mirrors the race's moving flag on every call.
        stale = moving;
        // The strip is rebuilt only when the text changes, because building it goes through the
        // font loader.
        if (!lastLabel.equals(distanceText)) {
            lastLabel = distanceText;
            // distanceText must contain a space. The text before it goes to the strip and the
            // rest, space included, to labelText; "12 km" gives "12" and " km".
            labelText = distanceText.substring(distanceText.indexOf(' '));
            labelStrip = FontLoader.get("/mapfont.bmf").createStrip(distanceText.substring(0, distanceText.indexOf(' ')));
            labelStrip.wrap(tileSize, tileSize, 2, 4);
        }
        if (lastVersion != version) {
            lastVersion = version;
            // While moving the main icon is small icon 17; otherwise it is the map icon for the
            // current hop's tile.
            if (moving) {
                mainIcon = icons.getSmallIcon(17);
            } else {
                mainIcon = icons.getMapIcon(tile);
            }
        }
        // Badge flags drop as soon as the race clears them, but are raised only when moving is
        // false. Each badge image loads once.
        if (gpsFlag && !race.expressZone) {
            gpsFlag = false;
        }
        if (dirFlag && !race.regularZone) {
            dirFlag = false;
        }
        if (!moving) {
            if (race.expressZone && gpsFlag != race.expressZone) {
                gpsFlag = race.expressZone;
                if (gpsIcon == null) {
                    gpsIcon = icons.getAltBadgeIcon(0);
                }
            }
            if (race.regularZone && dirFlag != race.regularZone) {
                dirFlag = race.regularZone;
                if (dirIcon == null) {
                    dirIcon = icons.getAltBadgeIcon(1);
                }
            }
        }
        // Set on every call, which is what makes isIdle false after the first refresh.
        dirty = true;
    }

    private void updateRace() {
        if (settings.currentState != race.currentRoute) {
            dirty = false;
        }

        StringBuffer buffer = new StringBuffer();
        // The remaining distance is formatted for settings.localeIndex, and the result must
        // contain the space that applyRouteInfo splits on.
        UnitFormatter.appendDistance(settings.localeIndex, race.distanceRemaining, buffer);

        applyRouteInfo(buffer.toString(), race.currentHop, race.moving, race.version);

        destName = race.roadName;
        currentHopName = race.currentHopName;
    }

    public final int getTotalDistance() {
        // Bands the race speed captured at the last fix: 40 gives 4, 80 gives 20, and 95 or more
        // gives 40.
        if (pendingStep < 30) {
            return 2;
        }
        if (pendingStep < 55) {
            return 4;
        }
        if (pendingStep < 75) {
            return 10;
        }
        return pendingStep >= 95 ? 40 : 20;
    }
}
