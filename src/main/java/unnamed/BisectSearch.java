/*
 * Runs a binary search for a string over keys that a ChunkLoader fetches one index at a time, and
 * reports the matching index, or Integer.MAX_VALUE when there is none, to a Callback. The probe is
 * built with this object, and each finished load comes back through onResponse, which advances the
 * int state: 0 before any search, 1 and 2 while the first and last keys load, 4 while bisecting, 3
 * after a match and 1000 after a permanent error. The first and last keys load only once and stay
 * in lowRange and highRange for later searches.
 */
package unnamed;

public final class BisectSearch {

    private LevelLoader header;
    private FileReader file;
    private ChunkLoader probe;
    private TextKey lowRange;
    private TextKey highRange;
    private TextKey leftBound;
    private TextKey rightBound;
    private String target;
    /**
     * Once a negative status sets this to 1000, it stays there, so every later search fails at
     * once.
     */
    private int state;
    private Callback callback;

    public BisectSearch(LevelLoader header, FileReader file, Callback callback) {
        this.file = file;
        this.header = header;
        this.state = 0;
        this.probe = null;
        this.lowRange = null;
        this.highRange = null;
        this.callback = callback;
        this.initRanges();
    }

    private void initRanges() {
        this.probe = new ChunkLoader(this.file, this, this.header);
        this.lowRange = new TextKey();
        this.highRange = new TextKey();
        this.leftBound = new TextKey();
        this.rightBound = new TextKey();
    }

    public final void onResponse(ChunkLoader response, int status) {
        if (status < 0) {
            System.out.println("Permanent error");
            this.state = 1000;
            this.onNotFound();
            return;
        }
        if (this.state == 1) {
            this.state = 2;
            // The key at index 0 becomes the lower limit before the probe is pointed at the last
            // index.
            this.lowRange.swapWith(this.probe);
            this.probe.setIndex(this.header.keyCount - 1);
            this.probe.request();
            return;
        }
        if (this.state == 2) {
            this.highRange.swapWith(this.probe);
            this.state = 4;
            this.searchRange();
        } else if (this.state == 4) {
            this.probeNext();
        }
    }

    public final void searchRange() {
        // Bisection runs only when lowRange <= target <= highRange, because a key outside the
        // first and last keys cannot be present.
        if (!TextKey.isBeforeKey(this.target, this.lowRange)
                && !this.highRange.isBefore(this.target)) {
            this.leftBound.copyFrom(this.lowRange);
            this.rightBound.copyFrom(this.highRange);
            this.narrowRange();
        } else {
            System.out.println("Not found");
            this.onNotFound();
        }
    }

    public final void onFound(int value) {
        this.state = 3;
        this.callback.onLookupResult(this, value);
    }

    public final void onNotFound() {
        this.callback.onLookupResult(this, Integer.MAX_VALUE);
    }

    public final void narrowRange() {
        // When the bounds are adjacent, e.g. 6 and 7, no index lies between them, so the trimmed
        // texts are compared directly; otherwise, e.g. 0 and 9, index 4 is loaded and probeNext
        // continues.
        if (this.leftBound.index + 1 == this.rightBound.index) {
            if (this.target.equals(this.rightBound.text().trim())) {
                this.onFound(this.rightBound.index);
                return;
            } else if (this.target.equals(this.leftBound.text().trim())) {
                this.onFound(this.leftBound.index);
                return;
            } else {
                this.onNotFound();
                return;
            }
        }
        this.probe.setIndex((this.leftBound.index + this.rightBound.index) / 2);
        this.probe.request();
    }

    public final void probeNext() {
        // A probe after the target becomes the new right bound and one before it the new left
        // bound; a probe that is neither is the match.
        if (TextKey.isBeforeKey(this.target, this.probe)) {
            this.rightBound.swapWith(this.probe);
            this.narrowRange();
            return;
        } else if (this.probe.isBefore(this.target)) {
            this.leftBound.swapWith(this.probe);
            this.narrowRange();
            return;
        } else {
            this.onFound(this.probe.index);
            return;
        }
    }

    public final void search(String searchKey) {
        if (this.state == 1000) {
            System.out.println("permanent error in searchFor");
            this.onNotFound();
            this.state = 1000;
            return;
        }
        this.target = searchKey;
        if (this.state == 0) {
            this.state = 1;
            this.probe.setIndex(0);
            this.probe.request();
            return;
        }
        this.state = 4;
        this.searchRange();
    }
}
