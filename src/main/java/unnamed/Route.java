/*
 * Holds a route between two bounds. load reads maneuvers and zones from a stream, links the
 * maneuvers both ways and derives each leg's length. The first maneuver's fields then give the
 * route's position, distance and duration. Positions and cursors are built from the same parser,
 * so load must run before newPosition or newCursor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings({"WeakerAccess"})
public final class Route{
    public final Bounds start;
    public final Bounds end;
    public String startName = null;
    public String endName = null;
    public SearchItem startItem;
    public SearchItem endItem;
    public String name;
    public BoundingBox info;
    public Vector segments;
    public Vector zones;
    public RouteFileParser parser;
    public boolean loaded;

    public Route(final Bounds start, final Bounds end){
        this.start = start;
        this.end = end;
    }

    public final boolean hasEndName(){
        if (this.endName != null){
            return true;
        }
        return false;
    }

    public final void setNames(final String startName, final String endName){
        this.startName = startName;
        this.endName = endName;
    }

    // Requires load to have run, since it reads the first segment directly.
    public final int getLatitude(){
        return ((TileInfo)this.segments.elementAt(0)).latitude;
    }

    public final int getLongitude(){
        return ((TileInfo)this.segments.elementAt(0)).longitude;
    }

    // Returns 0 before load, and otherwise the first segment's distance field.
    public final int getDistance(){
        if (this.segments == null){
            return 0;
        }
        return ((TileInfo)this.segments.elementAt(0)).distance;
    }

    public final int getDuration(){
        if (this.segments == null){
            return 0;
        }
        return ((TileInfo)this.segments.elementAt(0)).time;
    }

    public final synchronized Enumeration enumerateSegments(){
        if (this.segments == null){
            return null;
        }
        return this.segments.elements();
    }

    // Assumes at least two segments; with fewer, elementAt throws.
    public final TileInfo getSecondSegment(){
        return (TileInfo)this.segments.elementAt(1);
    }

    public final synchronized void setInfo(final String name, final String distanceUnit,
                                           final String timeUnit, final String distanceStr,
                                           final SearchItem start, final SearchItem end,
                                           final BoundingBox info){
        this.name = name;
        final int nameIdx = distanceUnit.lastIndexOf(' ');
        distanceUnit.substring(nameIdx + 1);
        this.startItem = start;
        this.endItem = end;
        this.info = info;
        StringBuffer unit = new StringBuffer();
        UnitFormatter.appendSpeedText(Settings.getInstance().localeIndex, timeUnit, unit);
        unit.toString();
    }

    public final synchronized boolean load(InputStream in) throws IOException{
        this.parser = RouteFileParser.read(in);
        this.segments = this.parser.maneuvers;
        this.linkSegments();
        // each following segment's length is its predecessor's distance minus its own
        TileInfo prev = (TileInfo)this.segments.elementAt(0);
        TileInfo next = prev.next;
        // For example, distances 1000, 600 and 250 give lengths 400 and 350 to the second and
        // third segments; the first segment's length is not set here. At least one segment is
        // required.
        while (next != null){
            next.length = prev.distance - next.distance;
            prev = next;
            next = next.next;
        }
        this.zones = this.parser.zones;
        StringBuffer unit = new StringBuffer();
        UnitFormatter.appendDistance(Settings.getInstance().localeIndex, this.getDistance(), unit);
        unit.toString();
        this.loaded = true;
        return true;
    }

    public final Position newPosition() throws IOException{
        return new Position(this.parser);
    }

    public final PathCursor newCursor() throws IOException{
        return new PathCursor(this.parser);
    }

    // Links each neighbouring pair both ways; n segments get n-1 links, and the first segment's
    // prev and the last one's next are not set by this method.
    private void linkSegments(){
        final int count = this.segments.size() - 1;
        for (int i = 0; i < count; ++i){
            final TileInfo current = (TileInfo)this.segments.elementAt(i);
            final TileInfo next = (TileInfo)this.segments.elementAt(i + 1);
            current.next = next;
            next.prev = current;
        }
    }

    // Sums the absolute latitude and longitude differences, divides by 107374 and reports far
    // apart only above 10000. For example, a sum of 1,073,740,000 gives exactly 10000, which is
    // not far apart. A null on either side gives false.
    public static final boolean isFarApart(final Bounds a, final Bounds b){
        if (a == null || b == null){
            return false;
        }
        int deltaX = Math.abs(a.getLatitude() - b.getLatitude());
        int deltaY = Math.abs(a.getLongitude() - b.getLongitude());
        deltaX = (deltaX + deltaY) / 107374;
        if (deltaX > 10000){
            return true;
        }
        return false;
    }
}
