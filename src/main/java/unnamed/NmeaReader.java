/*
 * Reads NMEA sentences from a stream connection on its own thread and feeds the parsed values into
 * a GpsReceiver. run opens the connection, writes INIT_SEQUENCE, and waits for input. It then
 * loops: it finds each '$', reads the five-character identifier, skips proprietary 'P' sentences
 * and dispatches GSA, RMC, GGA and GSV to their parsers. All parsers consume fields in place from
 * one shared Reader, so each must read exactly as far as its sentence layout expects. Any
 * exception ends the loop, and the finally block stops reading, closes the streams and reports the
 * end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.bluetooth.BluetoothConnectionException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NmeaReader extends TimedTask implements Runnable {
    private final GpsReceiver receiver;
    private final String url;
    private StreamConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Volatile because stop, possibly on another thread, closes this reader and sets it to null.
     * The next read then throws, and run's catch blocks end the loop.
     */
    private volatile Reader reader;
    private boolean running;
    /**
     * Always null here; it is only passed to ReadAheadStream.
     */
    private final String encoding;
    /**
     * readDecimal sets lineEnded on '*' or CR, which tells parseGsvSentence that no satellite
     * blocks remain. dataValid records whether the last RMC had status 'A', and while it is false
     * the loop stops setting status 2.
     */
    private boolean lineEnded, dataValid = true;
    /**
     * Scratch buffer reused by readDecimal on every call; only the parser thread uses it.
     */
    private StringBuffer buffer = new StringBuffer(20);
    
    /**
     * Written to the receiver once per run, before any reading starts.
     */
    public static int[] INIT_SEQUENCE = {0xA0, 0xA2, 0x0, 0x18, 0x81, 0x02, 0x00, 0x01, 0x00, 0x01, 0x01, 0x01, 0x05, 0x01, 0x01, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x25, 0x80, 0x01, 0x39, 0xB0, 0xB3};
    public NmeaReader(String url, GpsReceiver receiver, TaskScheduler scheduler) {
        super(scheduler);
        
        this.receiver = receiver;
        this.url = url;
        running = true;
        encoding = null;
    }
    
    public final void run() {
        // Holds the five characters after '$': two talker characters and then the three-letter
        // sentence type, so for $GPGSA, header[2..4] is 'G', 'S', 'A'.
        char[] header = new char[5];
        int delayCount = 0;
        
        try {
            // Status 7 is set before connecting. Later the code sets 2 while data is valid, 10 for
            // an invalid RMC, 6 on a SecurityException, and 8 when stop closes the reader.
            receiver.setStatus(scheduler, 7);     
            
            reader = openReader();
            // writeInitSequence writes through the outputStream field, and the passed stream,
            // which is that same stream, is then closed. Nothing more is sent after this point.
            initialize(outputStream, reader);
            
            // Sleeps one second per check and gives up after 22 checks with no input, about 22
            // seconds. The return still passes through finally.
            while (!reader.ready() && running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    
                }
                
                if (delayCount++ <= 20) {
                    continue;
                } else {
                    return;
                }
            }
            
            reportReceiving();

            while (running) {
                if (dataValid) {
                    receiver.setStatus(scheduler, 2);  
                }
                markTime();
                
                // skip to the start of the next sentence
                int ch;
                // ch starts at 0 so that at least one character is read. End of stream becomes an
                // IOException, which ends run.
                for (ch = 0; ch != '$';) {
                    ch = reader.read();
                    if (ch == -1) {
                        throw new IOException();
                    }
                }
                
                reader.read(header, 0, 5);            
                
                // Note that sentence identifiers may also include a talker ID (0-2 
                // characters) before the 3-character sentence ID. Proprietary sentences
                // start with a 3-letter address code preceded by the letter "P", e.g.
                // $PMGPnnn*CC<CR><LF>  $PGRMnnn*CC<CR><LF> 
                
                if (header[0] == 'P') {
                    continue;
                }
                
                // skip the comma after the sentence identifier
                
                reader.skip(1);
                
                // A NumberFormatException from a parser drops only the current sentence, and the
                // next iteration scans for the next '$'.
                try {
                    //                G            S            A
                    if (header[2] == 71 && header[3] == 83 && header[4] == 65) {
                        parseGsaSentence();
                    //                 R            M            C
                    } else if (header[2] == 82 && header[3] == 77 && header[4] == 67) {
                        parseRmcSentence();
                    //                 G            G            A
                    } else if (header[2] == 71 && header[3] == 71 && header[4] == 65) {
                        parseGgaSentence();
                    //                 G            S            V
                    } else if (header[2] == 71 && header[3] == 83 && header[4] == 86) {
                        // While receiver.enabled is false, GSV bodies are not parsed, and the '$'
                        // scan simply passes over them.
                        if (receiver.enabled) {
                            parseGsvSentence();
                        }
                    }
                } catch (NumberFormatException e) {
                    // skip obviously invalid data
                }                
            }
        } catch (BluetoothConnectionException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } catch (NullPointerException e) {
            // ignore
        } catch (SecurityException e) {
            // A refused connection is the only error reported separately; every other exception
            // ends run without any report.
            receiver.setStatus(scheduler, 6);
            reportRefused();
        } catch (Exception e) {
            // ignore
        } finally {
            // stop runs first so running is false and the reader closed before the streams under
            // it.
            stop();
            closeStreams();
            System.gc();
            reportEnded();
        }
    }

    public final Reader openReader() throws IOException {
        // Opens the connection for reading and writing with timeouts enabled. Input is buffered
        // through a 512-byte ReadAheadStream and decoded as US-ASCII.
        connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
        inputStream = new ReadAheadStream(connection.openInputStream(), 512, encoding);
        Reader reader = new InputStreamReader(inputStream, "US-ASCII");            

        outputStream = connection.openOutputStream();
        return reader;
    }

    /**
     * Each resource is closed on its own and set to null even if close throws, so a second call
     * does nothing.
     */
    public final void closeStreams() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                // ignore
            }            

            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                // ignore
            }            

            outputStream = null;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // ignore
            }            

            connection = null;
        }
    }

    public final void start() {
        // Each call starts another thread named NMEAParser running run.
        new Thread(this, "NMEAParser").start();
    }
    
    /**
     * Synchronized so that concurrent calls close the reader once. A repeat call finds the reader
     * null and returns, and status 8 is set only when a reader was open.
     */
    public final synchronized void stop() {
        running = false;
        
        if (reader == null) {
            return;
        }
        
        try {
            receiver.setStatus(scheduler, 8);
            reader.close();
        } catch (Exception e) {
            // ignore
        } finally {
            reader = null;
        }
    }
    
    private void parseGgaSentence() throws IOException {
        // Altitude is the ninth GGA field, so eight commas are skipped. readShort keeps the
        // integer part, so "545.4" gives 545, and the rest of the field is consumed.
        if (receiver.enabled) {
            skipFields(8);
            receiver.altitude = readShort();
        }
    }
    
    private void parseGsaSentence() throws IOException {     
        // Skips the first field and reads the second as the accuracy value; in the NMEA GSA layout
        // this field is the fix type.
        skipFields(1);
        short accuracy = readShort();
        receiver.setAccuracy(scheduler, accuracy);
         
        if (receiver.enabled) {
            // Exactly twelve satellite slots follow. An empty slot reads as 0 because readShort
            // returns 0 on an immediate comma.
            for (int i = 12; i != 0; --i) {
                short prn = readShort();
                receiver.markChannelInUse(prn);
            }
            
            receiver.updateChannelsInUse();
        } else {
            skipFields(12);
        }
        
        // The field after the twelve slots is returned in tenths, so "1.8" becomes 18.
        short dilution = readDecimal();
        receiver.setDilution(scheduler, dilution);
    }
    
    private void parseGsvSentence() throws IOException {
        // Cleared for each GSV sentence so that the block loop stops at this sentence's end, not
        // at an earlier one.
        lineEnded = false; // reset
        
        boolean complete = false;
        short linesTotal = readShort();
        short linesCurrent = readShort();
        short satellites = readShort();
        
        // Satellites in view are committed only after the last sentence of a group, such as
        // message 3 of 3.
        if (linesCurrent == linesTotal) {
            complete = true;
        }
        
        // Reads four-field blocks until readDecimal meets '*' or CR after a signal value, so a
        // sentence with fewer than four blocks ends early.
        if (satellites > 0) {
            do {
                short prn = readShort();
                short elevation = readShort();
                short azimuth = readShort();
                // Dividing by 10 undoes readDecimal's scaling: "42" becomes 420 and then 42 again.
                short signal = (short) (readDecimal() / 10);
                
                receiver.markChannelInView(prn, elevation, azimuth, signal);
            } while (!lineEnded);
        }
        
        if (complete) {
            receiver.updateChannelsInView();
        }
    }
    
    private void parseRmcSentence() throws IOException {
        // After the time field, the status character is read directly. 'A' means a valid fix, and
        // any other character marks the data invalid without reading the position.
        skipFields(1); // time fix
        char valid = (char) reader.read();
        
        if (valid == 'A') {
            dataValid = true;
            reader.skip(1); // ,
            // Latitude ddmm.mmmm is read as 2-digit degrees, 2-digit minutes, the '.', and then up
            // to four fraction digits scaled to four places. For example, "4807.038" gives 48, 7
            // and 380.
            int latDegrees = readNumber(2, false);
            int latMinutes = readNumber(2, false);
            reader.skip(1); // ,
            int latSeconds = readNumber(4, true);
            char latHemisphere = readFlag();
            // Longitude uses the same layout with three degree digits, so "01131.000" gives 11, 31
            // and 0.
            int lonDegrees = readNumber(3, false);
            int lonMinutes = readNumber(2, false);
            reader.skip(1); // ,
            int lonSeconds = readNumber(4, true);
            char lonHemisphere = readFlag();
            // Only the integer parts are kept, so a speed of "022.4" becomes 22.
            short speed = readShort();
            short course = readShort();
            
            receiver.updatePosition(scheduler, latDegrees, latMinutes, latSeconds, latHemisphere, lonDegrees, lonMinutes, lonSeconds, lonHemisphere, speed, course);
        } else {
            receiver.setStatus(scheduler, 10);
            dataValid = false;
        }
    }

    /**
     * Counts commas. End of stream raises IOException. Reaching '$', LF, CR or '!' first raises
     * NumberFormatException, so a short sentence is dropped instead of running into the next one.
     */
    private void skipFields(int count) throws IOException {        
        for (int i = 0; i < count;) {
            int ch = reader.read();

            if (ch == ',') {
                ++i;
            } else if (ch == -1) {
                throw new IOException();
            } else if (isSentenceDelimiter(ch)) {
                throw new NumberFormatException();
            }
        }
    }

    /**
     * Returns 'X' for an empty field. Otherwise it returns the character and skips the comma that
     * follows it.
     */
    private char readFlag() throws IOException {
        char ch = (char) reader.read();

        if (ch == ',') {
            return 'X';
        }

        reader.skip(1);
        return ch;
    }

    /**
     * Reads up to length digits, and a comma ends the read early. With skipAfter, a full read
     * skips the rest of the field, and a short read is padded with zeros to length digits. Without
     * skipAfter, the reader is left just after the digits.
     */
    private int readNumber(int length, boolean skipAfter) throws IOException {
        int value = 0;
        int i;
        char ch;

        for (i = 0; i < length; ++i) {
            ch = (char) reader.read();

            if (ch == ',') {
                break;
            } else if (!Character.isDigit(ch)) {
                throw new NumberFormatException();
            } else {
                value = value * 10 + Character.digit(ch, 10);
            }
        }

        if (skipAfter && i == length) {
            skipFields(1);  // skip field
        } else if (skipAfter) {
            // skipped digits
            for (; i < length; ++i) {
                value *= 10;
            }
        }

        return value;
    }

    /**
     * Stops at ',' or '*', or at '.', which also discards the fractional part. End of stream casts
     * to a non-digit character and raises NumberFormatException here. A value that wraps to
     * negative, such as 40000, is rejected.
     */
    private short readShortUpTo(int max) throws IOException, NumberFormatException {
        short value = 0;

        for (int i = 0; i < max; ++i) {
            char ch = (char) reader.read();

            if (ch == ',') {
                return value;
            } else if (ch == '.') {
                skipFields(1);
                return value;
            } else if (ch == '*') {
                return value;
            } else if (!Character.isDigit(ch)) {
                throw new NumberFormatException();
            } else {
                value = (short) (value * 10 + Character.digit(ch, 10));

                if (value < 0) {
                    throw new NumberFormatException();
                }
            }
        }

        return value;
    }

    private short readShort() throws IOException, NumberFormatException {
        // Integer.MAX_VALUE gives no practical length limit; the field ends only at a terminator.
        return readShortUpTo(Integer.MAX_VALUE);
    }

    /**
     * Returns the field scaled to one decimal place, truncating any further digits: "1.85" gives
     * 18, "12" gives 120, "1." gives 10, and an empty field gives 0.
     */
    private short readDecimal() throws IOException {
        int ch;
        buffer.setLength(0);

        for (;;) {
            ch = reader.read();

            if (ch == -1) {
                throw new IOException();
            } else if (ch == '*' || ch == 0x0D) {
                lineEnded = true;
                break;
            } else if (ch == ',') {
                break;
            } else if (isSentenceDelimiter(ch)) {
                throw new NumberFormatException();
            } else {
                buffer.append((char) ch);
            }
        }

        // empty?
        if (buffer.length() == 0) {
            return 0;
        }

        int decimal = 0;

        // search for decimal
        for (; decimal < buffer.length(); ++decimal) {
            if (buffer.charAt(decimal) == '.') {
                break; // for
            }
        }

        if (decimal == buffer.length()) {
            // no match
            buffer.append('0');
        } else if (decimal == buffer.length() - 1) {
            // token '1.'
            buffer.setCharAt(decimal, '0');
        } else {
            // token '1.00'
            char next = buffer.charAt(decimal + 1);
            // The first fraction digit overwrites the '.', and truncation drops the rest: "1.85"
            // becomes "18".
            buffer.setCharAt(decimal, next);
            buffer.setLength(decimal + 1);
        }
        
        // one decimal
        return Short.parseShort(buffer.toString());
    }

    public final void initialize(OutputStream stream, Reader reader) throws IOException {
        writeInitSequence(stream);
        stream.close();
    }
    
    public final void writeInitSequence(OutputStream stream) throws IOException {
        writeBytes(INIT_SEQUENCE);
    }
    
    /**
     * Writes each int as one byte through the outputStream field, not a parameter, and flushes
     * once at the end. OutputStream.write keeps only the low 8 bits.
     */
    public final void writeBytes(int[] bytes) throws IOException {
        for (int i=0; i < bytes.length; ++i) {
            outputStream.write(bytes[i]);
        }
        
        outputStream.flush();
    }
    
    private boolean isSentenceDelimiter(int c) {
        return (c == '$' || c == 0x0A || c == 0x0D || c == '!');
    }
}
