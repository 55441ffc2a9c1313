/*
 * Parses the binary syntax resource of the current locale into a SyntaxTable of sound names and
 * bundles of typed slots. loadSyntax opens the stream and closes it in every case. parse checks a
 * fixed text header, discards bytes up to a zero byte, reads the name table, then reads each
 * bundle as a name followed by one-byte-typed slot records. The elementCount field is reset for
 * each bundle and bounds checkIndex, so a slot can only refer to slots already read in its bundle
 * or to -3..-1. An unknown type byte, a bad header or an index out of range raises IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Reads the syntax table from a .syn resource
public final class SyntaxReader
{
    private InputStream input;

    private int elementCount;

    // Load the syntax table of the current locale
    public static final SyntaxTable loadSyntax(Settings settings) throws IOException
    {
        SyntaxReader reader = null;
        InputStream stream = null;
        try
        {
            stream = IconLoader.openResourceOrFail(
                "/" + settings.locale.code +
                ".syn");
            reader = new SyntaxReader(stream);
            return reader.parse();
        }
        finally
        {
            // The stream is closed whether parse returns or throws, and a failing close is ignored
            // so that it cannot replace the parse result or its exception.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    ;
                }
            }
        }
    }

    private SyntaxReader(InputStream stream)
    {
        this.input = stream;
    }

    private SyntaxTable parse()
        throws IOException
    {
        checkHeader();
        int command;
        // Discards every byte after the header up to and including the first zero byte.
        do
        {
            command = readByte();
        }
        while (command != 0);
        String[] soundNames = readNames();
        IndexedBundleList[] bundles = new IndexedBundleList[readShort()];
        for (int i = 0; i < bundles.length; i++)
        {
            String name = readString();
            Vector slotList = new Vector();
            int startIndex = 0;
            // Resets the bound for this bundle, so its indexes are checked only against its own
            // slots.
            elementCount = 0;
            boolean startIndexSeen = false;
            do
            {
                TypedSlot slot = null;
                command = readByte();
                switch (command)
                {
                    // A zero byte is the start index the first time it appears and ends the
                    // bundle the second time; a third zero fails.
                    case 0:
                        if (startIndexSeen)
                        {
                            throw new IOException();
                        }
                        startIndexSeen = true;
                        // The start index may refer to any slot read so far. Because command is 0,
                        // the loop ends right after this, which closes the bundle.
                        startIndex = readIndex();
                        break;

                    case 1:
                        slot = readSound(soundNames);
                        break;

                    case 2:
                        slot = readSublistCall();
                        break;

                    case 3:
                        slot = readCondition();
                        break;

                    case 4:
                        slot = readResumePoint();
                        break;

                    case 5:
                        slot = readTileChange();
                        break;

                    default:
                        throw new IOException();
                }
                // A zero record adds no slot. elementCount is updated after each added slot, so
                // the next record may refer to the slot just read.
                if (command != 0)
                {
                    slotList.addElement(slot);
                    elementCount = slotList.size();
                }
            }
            while (command != 0);
            TypedSlot[] slots = new TypedSlot[elementCount];
            slotList.copyInto(slots);
            bundles[i] = new IndexedBundleList(slots, startIndex, name);
        }
        return new SyntaxTable(soundNames, bundles);
    }

    private void checkHeader()
        throws IOException
    {
        byte[] magic = new byte[headerLength];
        input.read(magic);
        if (!new String(magic)
            .equals("WF_AUDIO_SYNTAX: 1\n"))
        {
            throw new IOException();
        }
    }

    private String[] readNames()
        throws IOException
    {
        // Each entry is a length-prefixed block that is skipped, followed by the length-prefixed
        // name that is kept.
        int count = readShort();
        String[] names = new String[count];
        for (int i = 0; i < count; i++)
        {
            skipBlock();
            names[i] = readString();
        }
        return names;
    }

    private int readIndex()
        throws IOException
    {
        int index = readShort();
        checkIndex(index);
        return index;
    }

    private TypedSlot readSound(String[] soundNames)
        throws IOException
    {
        int slotIndex = readShort();
        int soundIndex = readShort();
        checkIndex(slotIndex);
        // -3 is accepted as it stands; any other sound index must fall inside the name table.
        if (soundIndex != -3
            && (soundIndex < 0 || soundIndex >= soundNames.length))
        {
            throw new IOException();
        }
        TypedSlot slot = new TypedSlot(1, slotIndex);
        slot.setSoundIndex(soundIndex);
        return slot;
    }

    private TypedSlot readSublistCall()
        throws IOException
    {
        int slotIndex = readShort();
        int listIndex = readShort();
        checkIndex(slotIndex);
        TypedSlot slot = new TypedSlot(2, slotIndex);
        slot.setListIndex(listIndex);
        return slot;
    }

    private TypedSlot readCondition()
        throws IOException
    {
        // Record layout: source byte, operator byte, then little-endian shorts for the compare
        // value, slot index and else index.
        int conditionSource = readByte();
        int operator = readByte();
        int compareValue = readShort();
        int slotIndex = readShort();
        int elseIndex = readShort();
        checkIndex(elseIndex);
        checkIndex(slotIndex);
        TypedSlot slot = new TypedSlot(3, slotIndex);
        slot.setConditionSource(conditionSource);
        slot.setOperator(operator);
        slot.setCompareValue(compareValue);
        slot.setElseIndex(elseIndex);
        return slot;
    }

    private TypedSlot readResumePoint()
        throws IOException
    {
        int slotIndex = readShort();
        int resumeIndex = readShort();
        checkIndex(resumeIndex);
        checkIndex(slotIndex);
        TypedSlot slot = new TypedSlot(4, slotIndex);
        slot.setResumeIndex(resumeIndex);
        return slot;
    }

    private TypedSlot readTileChange()
        throws IOException
    {
        int slotIndex = readShort();
        int tileSelector = readByte();
        checkIndex(slotIndex);
        TypedSlot slot = new TypedSlot(5, slotIndex);
        slot.setTileSelector(tileSelector);
        return slot;
    }

    private int readByte() throws IOException
    {
        int byteValue;
        // Sign-extends the unsigned byte, so 0xFF (255) becomes -1 and 0x80 (128) becomes -128.
        if ((byteValue = input.read()) > 127)
        {
            byteValue |= 0xffffff00;
        }
        return byteValue;
    }

    private int readShort() throws IOException
    {
        // Little-endian 16-bit value, sign-extended. The bytes 0xFD 0xFF give 0xFFFD = 65533,
        // which is above 32767 and becomes -3.
        int low = input.read();
        int high = input.read();
        high <<= 8;
        int val;
        if ((val = high + low) > 32767)
        {
            val |= 0xffff0000;
        }
        return val;
    }

    private String readString() throws IOException
    {
        int length;
        // The length is a single signed byte, so a string holds at most 127 bytes. The bytes are
        // decoded with the platform default charset.
        byte[] bytes = new byte[length = readByte()];
        input.read(bytes, 0, length);
        return new String(bytes);
    }

    private void skipBlock() throws IOException
    {
        int length = readByte();
        input.skip(length);
    }

    private void checkIndex(int index) throws IOException
    {
        // For example, with two slots read, the accepted indexes are -3 through 1.
        if (index >= -3 && index < this.elementCount)
        {
            return;
        }
        throw new IOException();
    }

    /**
     * The length comes from the same literal that checkHeader compares against, so the header read
     * is exactly that many bytes.
     */
    private static final int headerLength
        = "WF_AUDIO_SYNTAX: 1\n".length();
}
