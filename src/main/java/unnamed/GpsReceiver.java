package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class GpsReceiver
{
    // GPS latitude in degrees minutes and seconds
    private int latDeg = -1;
    private int latMin = -1;
    private int latSec = -1;
    private char latHem = 'X';

    // GPS longitude in degrees minutes and seconds
    public int lonDeg = -1;
    private int lonMin = -1;
    private int lonSec = -1;
    public char lonHem = 'X';

    // GPS encoded latitude
    public int encodedLat;

    // GPS encoded longitude
    public int encodedLon;

    // The time of the last good GPS fix
    public long lastFixTime;

    // Index of the source that delivered the last fix
    public int fixType;

    // GPS course
    public short course = -1;

    // Quality passed along with the range values
    public short quality = -1;

    // Saved encoded latitude
    public int savedEncodedLat;

    // Saved encoded longitude
    public int savedEncodedLon;

    // Saved time of the last good GPS fix
    public long savedFixTime;

    // Saved GPS course
    public short savedCourse = -1;

    public int gateLower;

    public int gateUpper;

    // The speed in the last good GPS fix
    public int speed = -1;

    // GPS dilution of precision
    public short dilution = (short) 32767;

    public short accuracy = (short) -1;

    // GPS connection status
    private int status = 0;

    public short altitude;

    // GPS channels
    public TwoStateKeys[] channels;

    // Connection state names, not used
    static
    {
        String[] names
            = { "NOT_STARTED", "SEARCHING", "CONNECTED",
                "DEAD", "NOT_FOUND", "DEACTIVATED",
                "NO_RIGHTS", "POS_TRYCONNECT", "TERMINATING",
                "WAIT_COOLDOWN", "INVALID_COORDS" };
    }

    // A channel source
    public ChannelSource primarySource
        = new ChannelSource(1, this);

    private Bookmark secondarySource
        = new Bookmark(2, this);

    // The gps available sources
    public final ListEntry[] sources
        = { primarySource, secondarySource };

    // The active source
    private ListEntry activeSource;

    // The selected source
    private ListEntry selectedSource;

    // The connection with the source
    public Lifecycle connection;

    // Set when entering CP mode closed a connection, so leaving
    // it activates a source again
    private boolean resumeAfterCp = false;

    // Buffer for the formatted position
    private static StringBuffer coordBuffer
        = new StringBuffer(10);

    public RaceDriver listener;

    public boolean enabled = false;

    public static final GpsReceiver getInstance()
    {
        return Settings.getInstance().gpsReceiver;
    }

    public GpsReceiver(Settings settings,
        IconLoader host)
    {
        this.host = host;
        this.channels = new TwoStateKeys[32];
        short n = 32;
        while (n != 0)
        {
            channels[--n] = new TwoStateKeys();
        }
    }

    // Stores the range values and their quality
    public final synchronized void setRangeInfo(int upper, int lower,
        short quality)
    {
        gateLower = lower;
        gateUpper = upper;
        this.quality = quality;
    }

    // This is invoked when the connection status of
    // the gps receiver changes
    public final synchronized void setStatus(Lifecycle source, int status)
    {
        if (connection == source)
        {
            this.status = status;
        }
    }

    // This is invoked when the dilution changes; 0 means unknown
    public final void setDilution(Lifecycle source, short dilution)
    {
        if (source == connection)
        {
            if (dilution != 0)
            {
                this.dilution = dilution;
            }
            else
            {
                this.dilution = (short) 32767;
            }
        }
    }

    // This is invoked when the accuracy of the connection changes
    public final void setAccuracy(Lifecycle source, short accuracy)
    {
        if (source == connection)
        {
            this.accuracy = accuracy;
        }
    }

    public final short getStatus()
    {
        return (short) status;
    }

    // Find a source by its index
    public final ListEntry findSource(int instanceId)
    {
        for (int i = 0; i < sources.length; i++)
        {
            ListEntry source = sources[i];
            if (source.index == instanceId)
            {
                return source;
            }
        }
        return null;
    }

    public final synchronized boolean isCpActive()
    {
        return hasCpConnection();
    }

    // Test whether we have a route simulator connection
    public final synchronized boolean hasCpConnection()
    {
        if (connection != null
            && connection instanceof RouteSimulator)
        {
            return true;
        }
        return false;
    }

    // Return the active source's title
    public final synchronized String getActiveName()
    {
        if (activeSource != null)
        {
            return activeSource.getTitle();
        }
        return null;
    }

    // Return the active source's sub-title
    public final synchronized String getActiveLabel()
    {
        if (activeSource != null)
        {
            return activeSource.getSubtitle();
        }
        return null;
    }

    // True when there is neither an active source, an enabled
    // selected source nor a primary source
    public final boolean isPaused()
    {
        // Because primarySource is set when the object is built and is never cleared here, this
        // stays false unless primarySource is changed from outside.
        boolean paused = false;

        if (activeSource == null
            && (selectedSource
            == null
            || !selectedSource
            .isEnabled())
            && primarySource == null)
        {
            paused = true;
        }
        return paused;
    }

    public final synchronized void readState(int stateType, DataInput stream)
        throws IOException
    {
        int i;
        ListEntry source;

        if (stateType == 47)
        {
            int instanceId = stream.readInt();
            for (i = 0; i < sources.length; i++)
            {
                if ((source = sources[i]).index == instanceId)
                {
                    this.selectedSource = source;
                    break;
                }
            }
        }
        else
        {
            if (stateType == 44)
            {
                secondarySource.readFrom(stream);
            }
            else if (stateType == 45)
            {
                long fixTime = stream.readLong();
                int latitude = stream.readInt();
                int longitude = stream.readInt();
                encodedLat = latitude;
                encodedLon = longitude;
                this.lastFixTime = fixTime;
                splitCoordinates(latitude, longitude);
            }
        }
    }

    public final synchronized void writeState(int stateType, DataOutput stream)
        throws IOException
    {
        if (stateType == 47)
        {
            // Nothing is written when no source is active; the reader of type 47 then has nothing
            // to read.
            if (activeSource != null)
            {
                stream.writeInt(activeSource.index);
            }
        }
        else
        {
            if (stateType == 44)
            {
                secondarySource.writeTo(stream);
            }
            else if (stateType == 45)
            {
                int latitude;
                int longitude;
                long fixTime;
                // While the simulator runs, the position saved before CP mode is stored, not the
                // simulated one.
                if (hasCpConnection())
                {
                    latitude = savedEncodedLat;
                    longitude = savedEncodedLon;
                    fixTime = savedFixTime;
                }
                else
                {
                    latitude = encodedLat;
                    longitude = encodedLon;
                    fixTime = lastFixTime;
                }
                // Nothing is written for an empty time or for a fix from source index 3, so
                // readState must be told whether a record of type 45 exists.
                if (fixTime > 0L
                    && fixType != 3)
                {
                    stream.writeLong(fixTime);
                    stream.writeInt(latitude);
                    stream.writeInt(longitude);
                }
            }
        }
    }

    /**
     * Activate the active, the selected or the primary source
     */
    public final synchronized boolean activateSource()
    {
        if (activeSource != null)
        {
            activeSource.activate();
            return true;
        }
        if (selectedSource != null
            && selectedSource.isEnabled())
        {
            selectedSource.activate();
            return true;
        }
        if (primarySource != null)
        {
            primarySource.activate();
            return true;
        }
        return false;
    }

    public final synchronized void attachSource(ListEntry source)
    {
        // The simulator is shut and the saved position restored before the old connection closes,
        // so a new source starts from the real position.
        restoreSaved();
        disconnect();
        activeSource = source;
        connection = activeSource.createNode();
        connection.onStart();
    }

    /**
     * Close the current connection
     */
    public final void disconnect()
    {
        // Close the connection
        Lifecycle oldSource;
        synchronized (this)
        {
            if (connection == null)
            {
                return;
            }
            // The connection is cleared inside the lock, and onStop runs outside it so a slow or
            // failing stop does not hold the receiver; its errors are ignored.
            oldSource = connection;
            connection = null;
            // The connection is already null here, so setStatus only changes the status when the
            // source argument is also null, which it is.
            setStatus(connection, 0);
        }
        if (oldSource != null)
        {
            try
            {
                oldSource.onStop();
            }
            catch (Throwable throwable)
            {
                ;
            }
        }
        System.gc();
    }

    public final void enterCpMode()
    {
        synchronized (this)
        {
            // Only when CP mode closed a real connection does leaving it reactivate a source.
            if (connection != null)
            {
                resumeAfterCp = true;
                disconnect();
            }
            // The real position is saved before the simulator starts overwriting it; restoreSaved
            // copies it back.
            savedEncodedLat = encodedLat;
            savedEncodedLon = encodedLon;
            savedFixTime = lastFixTime;
            savedCourse = course;
            connection = RouteSimulator.getInstance();
            connection.onStart();
        }
    }

    public final synchronized void exitCpMode()
    {
        (RouteSimulator.getInstance()).setReset(true);
        restoreSaved();
        // The flag is cleared after every exit, so a later exit without a closed connection does
        // not activate a source.
        if (resumeAfterCp)
        {
            activateSource();
        }
        resumeAfterCp = false;
    }

    public final synchronized void suspendCpMode()
    {
        (RouteSimulator.getInstance()).setReset(false);
        restoreSaved();
    }

    // Turns off the simulator
    public final synchronized void restoreSaved()
    {
        if (hasCpConnection())
        {
            disconnect();
            encodedLat = savedEncodedLat;
            encodedLon = savedEncodedLon;
            lastFixTime = savedFixTime;
            course = savedCourse;
        }
    }

    public final synchronized boolean hasConnection()
    {
        if (connection != null)
        {
            return true;
        }
        return false;
    }

    public final boolean hasFix()
    {
        // A fix needs a connection, a known dilution (32767 means unknown) and a positive degree;
        // both start at -1, so no fix exists before the first position.
        if (connection != null
            && dilution != (short) 32767
            && (latDeg > 0 || lonDeg > 0))
        {
            return true;
        }
        return false;
    }

    // Encodes a GPS coordinate into an integer.
    public static final int encodeCoord(int deg, int min, int sec, char hem)
    {
        // One degree is 1.1930465E7 units, so 90 degrees is near 2^30 and 180 near 2^31; a minute
        // is a sixtieth of that and seconds are stored in ten-thousandths of a minute, e.g. 30
        // seconds arrives as 5000.
        float v = (deg * 1.1930465E7F)
            + (min * 198841.08F)
            + (sec * 60 * 3314.018F / 10000.0F);
        switch (hem)
        {
            case 'S':
            case 'W':
                v *= -1.0F;
                break;
        }
        // The float has only 24 bits of mantissa, so large values lose their low bits before the
        // cast, and an encode followed by splitCoordinates need not return the same seconds.
        return (int) v;
    }

    // Invoked by the connection with a position in degrees,
    // minutes and seconds
    public final synchronized void updatePosition(Lifecycle source,
        int degLat, int minLat, int secLat, char hemLat,
        int degLon, int minLon, int secLon, char hemLon, short speed,
        short course)
    {
        // Updates from a connection that has since been replaced are ignored.
        if (connection == null || source != connection)
        {
            return;
        }
        this.latDeg = degLat;
        this.latMin = minLat;
        this.latSec = secLat;
        this.latHem = hemLat;
        this.lonDeg = degLon;
        this.lonMin = minLon;
        this.lonSec = secLon;
        this.lonHem = hemLon;
        if (hasFix())
        {
            lastFixTime = System.currentTimeMillis();
            encodedLat = encodeCoord(
                latDeg, latMin, latSec, latHem);
            encodedLon = encodeCoord(
                lonDeg, lonMin, lonSec, lonHem);
            this.speed = speed;
            // The course is kept only while moving, so a stopped receiver keeps its last heading.
            if (this.speed > 0)
            {
                this.course = course;
            }
            fixType = activeSource.index;
            if (listener != null)
            {
                listener.onCarUpdate();
            }
        }
    }

    // Invoked by the connection with an already encoded position
    public final synchronized void updateEncodedFix(Lifecycle source,
        int latitude, int longitude, short speedMps, short course)
    {
        if (connection != source)
        {
            return;
        }
        // We got a good fix
        this.latDeg = 1;
        this.lonDeg = 1;
        encodedLat = latitude;
        encodedLon = longitude;
        // Update the fix time
        lastFixTime = System.currentTimeMillis();
        // Speed arrives in metres per second and is divided by 0.5144..., the metres per second
        // in a knot, so 1 becomes about 1.94.
        this.speed = (int) (speedMps / 0.5144456388888888);
        this.course = course;
        // Only simulator positions are split back into degrees, minutes and seconds; other
        // connections leave the fields at 1.
        if (hasCpConnection())
        {
            // Create a real coordinate from the encoded
            splitCoordinates(latitude, longitude);
            altitude = 0;
        }
        if (listener != null)
        {
            listener.onCarUpdate();
        }
    }

    // Create a real coordinate from the encoded
    private void splitCoordinates(int latitude, int longitude)
    {
        char latHem = 'N';
        if (latitude < 0)
        {
            latHem = 'S';
            latitude *= -1;
        }

        // Reverses encodeCoord: after removing whole degrees and minutes, the rest is turned back
        // into ten-thousandths of a minute, and the modulo keeps rounding from reaching 10000.
        int deg = (int) (latitude / 1.1930465E7F);
        int degRest = (int) (latitude
            - deg * 1.1930465E7F);
        int min = (int) (degRest
            / 198841.08F);

        int minRest = (int) (degRest
            - min * 198841.08F);
        int sec = (int) (minRest
            / 60
            / 3314.018F * 10000.0F) % 10000;

        // Create the real coordiante
        this.latDeg = deg;
        this.latMin = min;
        this.latSec = sec;
        this.latHem = latHem;
        char lonHem = 'E';
        if (longitude < 0)
        {
            lonHem = 'W';
            longitude *= -1;
        }
        deg = (int) (longitude / 1.1930465E7F);
        degRest = (int) (longitude
            - deg * 1.1930465E7F);
        min = (int) (degRest
            / 198841.08F);
        minRest = (int) (degRest
            - min * 198841.08F);
        sec = (int) (minRest
            / 60
            / 3314.018F * 10000.0F) % 10000;
        // Create the real coordiante
        this.lonDeg = deg;
        this.lonMin = min;
        this.lonSec = sec;
        this.lonHem = lonHem;
    }

    // Marks the channel of a satellite in view, numbered from 1 by its PRN
    public final void markChannelInView(int prn, short elevation, short azimuth, short signal)
    {
        // Channels are numbered from 1 to 32, as in markChannelInUse.
        if (prn < 1 || prn > 32)
        {
            return;
        }
        TwoStateKeys channel = channels[prn - 1];
        channel.markInView(elevation, azimuth, signal);
    }

    // Marks the channel of a satellite in use, numbered from 1 by its PRN
    public final void markChannelInUse(int prn)
    {
        if (prn <= 0 || prn > 32)
        {
            return;
        }
        channels[prn - 1].markInUse();
    }

    // Updates the in-view state of all channels
    public final void updateChannelsInView()
    {
        short channelId = 32;
        do
        {
            if (channelId == 0)
            {
                break;
            }
            channels[--channelId].updateInView();
        }
        while (true);
    }

    // Updates the in-use state of all channels
    public final void updateChannelsInUse()
    {
        short channelId = 32;
        do
        {
            if (channelId == 0)
            {
                break;
            }
            channels[--channelId].updateInUse();
        }
        while (true);
    }

    // GPS position
    public final String formatPosition()
    {
        // The buffer is static and shared, so calls from several threads at once may mix their
        // output.
        coordBuffer.setLength(0);
        coordBuffer.append(latDeg);
        coordBuffer.append('°');
        coordBuffer.append(latMin);
        coordBuffer.append('\'');
        // Seconds are kept in ten-thousandths of a minute; 5000 is shown as 30.
        coordBuffer.append((int) (latSec * 60.0 / 10000.0));
        coordBuffer.append('"');
        coordBuffer.append(latHem);
        coordBuffer.append(',');
        coordBuffer.append(' ');
        coordBuffer.append(lonDeg);
        coordBuffer.append('°');
        coordBuffer.append(lonMin);
        coordBuffer.append('\'');
        coordBuffer.append((int) (lonSec * 60.0 / 10000.0));
        coordBuffer.append('"');
        coordBuffer.append(lonHem);
        return coordBuffer.toString();
    }

    // Take a snapshot of the current gps position
    public final StoredRecord toSnapshot()
    {
        return new StoredRecord("", "", encodedLat,
            encodedLon, course);
    }

    public IconLoader host;
}
