package unnamed;

public final class ArgContainer {

    // Parses a list of TileFeatureArg objects from the bit stream
    public final void read(BitBuffer stream) {
        // Align to byte boundary then read 16-bit arg count
        stream.alignByte();
        // The count is unsigned 16-bit, so there can be up to 65535 args.
        char count = stream.readChar16();
        args = new TileFeatureArg[count];
        for (int i = 0; i < count; i++) {
            args[i] = TileFeatureArg.load(stream);
        }
    }

    // Returns the arg at the specified index
    public final TileFeatureArg getArg(int index) {
        // Indexes past the end give null. Negative indexes still throw.
        if (index < args.length) {
            return args[index];
        } else {
            System.out.println("fel i getArg i TileArgContainer");
            return null;
        }
    }

    public TileFeatureArg args[];
}
