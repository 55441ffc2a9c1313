/*
 * Identifies a map tile by longitude, latitude, layer and detail level and keeps its loading state
 * per source type in bitmasks, where bit n stands for source type n. Request, receive, pending and
 * failed bits are set and cleared one type at a time. cancelMask lists types that must not serve
 * the tile, and a value of -1 turns the cancellation check off. isNeeded combines the cancel and
 * request bits to decide whether a type should still be asked.
 */
package unnamed;

public final class TileKey {

    public int lon;
    public int lat;
    public int layerId;
    public int detailLevel;
    // flags
    public int requestFlags;      // one bit per source type for which the tile was requested
    public int receivedFlags;     // one bit per source type from which the tile was received
    public int pendingFlags;      // one bit per source type marked as pending
    public int failedFlags;       // one bit per source type marked as failed
    public int cancelMask;        // one bit per source type that must not be used; -1 disables the check
    public Marker tileData;

    public boolean queued = false;

    public TileKey(int lon, int lat, int layerId, int zoom) {
        this.lon = lon;
        this.lat = lat;
        this.layerId = layerId;
        this.detailLevel = zoom;
        // Zero masks mean no type is cancelled, requested, received, pending or failed.
        cancelMask = 0;
        requestFlags = 0;
        receivedFlags = 0;
        pendingFlags = 0;
        failedFlags = 0;
        tileData = null;
    }

    /**
     * Compares only the four identifying fields; state bits and tile data are ignored.
     */
    public final boolean matchesKey(TileKey other) {
        if (other.layerId != layerId || other.detailLevel != detailLevel || other.lon != lon || other.lat != lat) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Parameter order is lon, lat, zoom, layerId, unlike the constructor's lon, lat, layerId,
     * zoom.
     */
    public final boolean matchesKey(int lon, int lat, int zoom, int layerId) {
        if (layerId != this.layerId || zoom != detailLevel || lon != this.lon || lat != this.lat) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final String toString() {
        // OR-ing in bit 19 pads each binary string to 20 digits for type bits below 19, so columns
        // line up: request mask 5 prints as 10000000000000000101.
        final int offset = 0x80000;

        try {
            // Cancelled types are left out of the request bits unless the check is off (-1).
            int effectiveRequests = cancelMask != -1
                    ? (requestFlags & ~cancelMask)
                    : requestFlags;

            return new StringBuffer()
                    .append(" Lon: ")
                    .append(lon)
                    .append(" Lat: ")
                    .append(lat)
                    .append(" LayerID: ")
                    .append(layerId)
                    .append(" Detail Level: ")
                    .append(detailLevel)
                    .append(" \tReq: ")
                    .append(Integer.toBinaryString(effectiveRequests | offset))
                    .append(" \tRec: ")
                    .append(Integer.toBinaryString(receivedFlags | offset))
                    .append(" \tRender: ")
                    .append(Integer.toBinaryString(tileData.visibleMask | offset))
                    .toString();
        } catch (NullPointerException e) {
            // Reached when tileData is null, since its visibleMask is read above.
            return new StringBuffer()
                    .append("Error in toString: ")
                    .append(tileData)
                    .toString();
        }
    }

    // Replaces the whole mask of source types that are not allowed for this tile.
    public final void setCancelMask(int mask) {
        final int NBR_STATUS_BITS = 0;
        // With NBR_STATUS_BITS at 0 the mask is stored unchanged, so passing -1 turns the
        // cancellation check off.
        mask &= ~NBR_STATUS_BITS;
        cancelMask = mask;
    }

    // Sets the type bit so that this type is NOT allowed as source for this tile.
    public final void cancel(int typeToCancel) {
        // On a mask of -1 this leaves it at -1, keeping the check off.
        cancelMask |= (1 << typeToCancel);
    }

    public final boolean isCancelled(int typeToCancel) {
        if (cancelMask == -1) {
            return false;
        }

        if ((cancelMask & (1 << typeToCancel)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * True only when the type is neither cancelled nor already requested; received, pending and
     * failed bits play no part.
     */
    public final boolean isNeeded(int typeToNeed) {
        if (isCancelled(typeToNeed) || isRequested(typeToNeed)) {
            return false;
        }
        return true;
    }

    public final boolean isRequested(int type) {
        if ((requestFlags & (1 << type)) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isReceived(int typeToCheck) {
        if ((receivedFlags & (1 << typeToCheck)) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void markRequested(int typeToMark) {
        requestFlags |= (1 << typeToMark);
    }

    public final void clearRequested(int type) {
        requestFlags &= ~(1 << type);
    }

    public final void markReceived(int typeBit) {
        receivedFlags |= (1 << typeBit);
    }

    public final boolean isPending(int type) {
        if ((pendingFlags & (1 << type)) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFailed(int type) {
        if ((failedFlags & (1 << type)) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void markPending(int typeToMark) {
        pendingFlags |= (1 << typeToMark);
    }

    public final void clearPending(int type) {
        pendingFlags &= ~(1 << type);
    }

    public final void markFailed(int typeToMark) {
        failedFlags |= (1 << typeToMark);
    }

    /**
     * Request and received bits are kept.
     */
    public final void clearPendingAndFailed() {
        failedFlags = 0;
        pendingFlags = 0;
    }

    /**
     * Clears every state mask but leaves cancelMask and tileData as they are.
     */
    public final void reset() {
        clearPendingAndFailed();
        receivedFlags = 0;
        requestFlags = 0;
    }
}
