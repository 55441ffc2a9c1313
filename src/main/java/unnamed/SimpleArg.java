package unnamed;

// A collection of packed integers
public final class SimpleArg extends TileFeatureArg
{
    // The packed integers
    private int[] values;

    // The length in bits of the integers
    private int bitWidth;

    /**
     * featureType is not used. values stays null until readArg runs, and getValue before then
     * throws NullPointerException.
     */
    public SimpleArg(int featureType, int size, int bitWidth)
    {
        this.size = size;
        this.bitWidth = bitWidth;
    }

    public final boolean readArg(int featureType,
        BitBuffer bitBuffer, MapLayer layer, TileFeatureArg parent)
    {
        // Copy the first value of the previous argument
        boolean useLastState = bitBuffer.readBits(1) != 0;
        if (useLastState)
        {
            // With no previous argument the values stay as they were; an argument never read
            // before gets room for the copied value.
            if (parent != null)
            {
                if (this.values == null)
                {
                    this.values = new int[1];
                }
                // The parent must be a SimpleArg, or the cast throws. Only slot 0 is overwritten;
                // an array that held more values keeps the rest.
                this.setValue(((SimpleArg) parent).getValue(0));
            }
            return true;
        }
        // Either several values preceded by a 5 bit count, or a single value
        boolean hasCount = bitBuffer.readBits(1) != 0;
        int value;
        if (hasCount)
        {
            // A 5 bit count allows 0 to 31 values; a count of 0 leaves an empty array, and
            // getValue then fails.
            int length = bitBuffer.readBits(5);
            this.values = new int[length];
            for (int i = 0; i < length; i++)
            {
                // Each value is bitWidth bits wide. The count bits and the values follow each
                // other with no byte alignment.
                value = bitBuffer.readBits(this.bitWidth);
                this.values[i] = value;
            }
        }
        else
        {
            value = bitBuffer.readBits(this.bitWidth);
            this.values = new int[1];
            this.values[0] = value;
        }
        return true;
    }

    public final void setValue(int value)
    {
        values[0] = value;
    }

    /**
     * With several values, an index past the end throws ArrayIndexOutOfBoundsException.
     */
    public final int getValue(int index)
    {
        // A single value answers every index.
        if (values.length == 1)
        {
            index = 0;
        }
        return values[index];
    }
}
