package unnamed;

public final class PathCost {

    /**
     * The three tables share slot indexes. The locale picks the table, and layerMask bit i enables
     * slot i.
     */
    public static final int DISTANCE_STEPS_0[] = {
        0, 100, 200, 500, 1000, 2000
    };

    public static final int DISTANCE_STEPS_1[] = {
        0, 91, 182, 402, 803, 1609
    };

    public static final int DISTANCE_STEPS_2[] = {
        0, 61, 152, 402, 803, 1609
    };

    /**
     * Shared by all callers and rewritten on every lookupStep call.
     */
    private static int activeSteps[] = new int[DISTANCE_STEPS_0.length];

    public IndexedBundleList list;
    public int resumeIndex;
    public int phraseLength;

    // Rebuild activeSteps: select table based on locale, mask steps by layerMask bits
    private static void updateSteps() {
        int locale = Settings.getInstance().localeIndex;
        int[] source = null;

        if (locale == 0) {
            source = DISTANCE_STEPS_0;
        } else if (locale == 1) {
            source = DISTANCE_STEPS_1;
        } else {
            source = DISTANCE_STEPS_2;
        }

        int layerMask = Settings.getInstance().layerMask;
        for (int i = 0; i < source.length; i++) {
            // For example, layerMask 0b000101 keeps slots 0 and 2 and sets the others to -1.
            if ((layerMask >> i & 1) == 1) {
                activeSteps[i] = source[i];
            } else {
                activeSteps[i] = -1;
            }
        }
    }

    // Find the highest valid step <= 'distance' from activeSteps
    public static final int lookupStep(int distance) {
        updateSteps();
        if (activeSteps == null) {
            return -1;
        }
        // Scans from the largest slot down. With locale 0 and all bits set, a distance of 750
        // gives 500, and any distance of 0 or more hits at least slot 0.
        for (int i = activeSteps.length - 1; i >= 0; i--) {
            if (distance >= activeSteps[i] && activeSteps[i] != -1) {
                return activeSteps[i];
            }
        }
        return -1;
    }

    // Compute path cost based on tile info and speed
    public static final int computeCost(TileInfo tile, int clipCount, int speed) {
        if (tile == null) {
            return 0;
        }
        int mps = UnitFormatter.knotsToMps(speed);
        int baseCost;
        switch (tile.kind) {
            case 0:
            case 24:
            case 25:
                baseCost = 100;
                break;
            default:
                // For example, mps 5 and clipCount 3 give 5*2+10 + 3*5 = 35. Kinds 0, 24 and 25
                // use a fixed 100 instead.
                baseCost = mps * 2 + 10;
                break;
        }
        return baseCost + clipCount * mps;
    }
}
