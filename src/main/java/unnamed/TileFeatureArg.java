/*
 * Reads one feature argument from a BitBuffer: a 3-bit type, an 8-bit size and, for type 0 only, a
 * 5-bit count. It then builds the matching subclass, which reads the rest through readArg with a
 * fresh MapLayer. Types 4 to 7 print a message and return null. A failed readArg is printed, but
 * the argument is still returned.
 */
package unnamed;

public abstract class TileFeatureArg {
    public int size;

    private static int loadType;

    public abstract boolean readArg(int featureType, BitBuffer buf, MapLayer layer, TileFeatureArg parent);

    public static final TileFeatureArg load(BitBuffer buf) {
        loadType = buf.readBits(3);
        int size = buf.readBits(8);

        TileFeatureArg arg;
        switch (loadType) {
        case 0:
            int count = buf.readBits(5);
            arg = new SimpleArg(loadType, size, count);
            break;
        case 1:
            arg = new PointArg(loadType, size);
            break;
        case 2:
            arg = new PolylineArg(loadType, null);
            break;
        case 3:
            arg = new StringArg(loadType, size);
            break;
        default:
            System.out.println(">>TileFeatureArg::loadFullArg invalid type: " + loadType);
            return null;
        }

        MapLayer layer = new MapLayer();
        boolean failed = !arg.readArg(loadType, buf, layer, null);
        if (failed)
            System.out.println("error in arg.load");

        return arg;
    }

}
