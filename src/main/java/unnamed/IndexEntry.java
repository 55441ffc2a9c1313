/*
 * Reads one index record from a bit buffer: a 32-bit time, two 16-bit counts and a delay byte, and
 * prints them in one line.
 */
package unnamed;

public final class IndexEntry {
    public long time;
    public char hops;
    public char transfers;
    public float delay;

    public final void read(BitBuffer bb) {
        time = bb.readUInt32();
        hops = bb.readChar16();
        transfers = bb.readChar16();
        // The delay byte counts twentieths, so a stored 30 reads as 1.5.
        delay = (float)((double)bb.readUByte() / 20D);
    }

    public final String toString() {
        return (new StringBuffer())
            .append("th: ")
            .append(time)
            .append(" ms: ")
            .append((int)hops)
            .append(" tp: ")
            .append((int)transfers)
            .append(" dl: ")
            .append(delay)
            .append("\t\t")
            .toString();
    }
}
