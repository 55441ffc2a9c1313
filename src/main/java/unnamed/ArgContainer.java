package unnamed;

public final class ArgContainer {

    // Parses a list of TileFeatureArg objects from the bit stream
    public final void read(BitBuffer tl) {
        // Align to byte boundary then read 16-bit arg count
        tl.alignByte();
        // The count is unsigned 16-bit, so there can be up to 65535 args.
        char n = tl.readChar16();
        args = new TileFeatureArg[n];
        for (int i = 0; i < n; i++) {
            TileFeatureArg arg = TileFeatureArg.load(tl);
            args[i] = arg;
        }
    }

    // Returns the arg at the specified index
    public final TileFeatureArg getArg(int n) {
        // Indexes past the end give null. Negative indexes still throw.
        if (n < args.length) {
            return args[n];
        } else {
            System.out.println("fel i getArg i TileArgContainer");
            return null;
        }
    }

    public TileFeatureArg args[];
}
