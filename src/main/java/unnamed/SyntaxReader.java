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
        do
        {
            command = readByte();
        }
        while (command != 0);
        String[] validators = readNames();
        IndexedBundleList[] bundles = new IndexedBundleList[readShort()];
        for (int i = 0; i < bundles.length; i++)
        {
            String name = readString();
            Vector types = new Vector();
            int dialogIndex = 0;
            // Every bundle starts its count at zero, so checkIndex accepts only slots before the
            // current one, or -3 to -1.
            elementCount = 0;
            boolean dialogMarkerSeen = false;
            do
            {
                TypedSlot slot = null;
                command = readByte();
                switch (command)
                {
                    // A zero byte is the dialog index the first time it appears and ends the
                    // bundle the second time; a third zero fails.
                    case 0:
                        if (dialogMarkerSeen)
                        {
                            throw new IOException();
                        }
                        dialogMarkerSeen = true;
                        dialogIndex = readIndex();
                        break;

                    case 1:
                        slot = readChoice(validators);
                        break;

                    case 2:
                        slot = readOption();
                        break;

                    case 3:
                        slot = readEffect();
                        break;

                    case 4:
                        slot = readNumber();
                        break;

                    case 5:
                        slot = readValueAction();
                        break;

                    default:
                        throw new IOException();
                }
                if (command != 0)
                {
                    types.addElement(slot);
                    elementCount = types.size();
                }
            }
            while (command != 0);
            TypedSlot[] slots = new TypedSlot[elementCount];
            types.copyInto(slots);
            bundles[i] = new IndexedBundleList(slots, dialogIndex, name);
        }
        return new SyntaxTable(validators, bundles);
    }

    private void checkHeader()
        throws IOException
    {
        byte[] magic = new byte[headerLength];
        // One read may return fewer bytes than the header; the missing ones stay zero and the
        // header check then fails.
        input.read(magic);
        String status;
        if (!(status = new String(magic))
            .equals("WF_AUDIO_SYNTAX: 1\n"))
        {
            throw new IOException();
        }
    }

    private String[] readNames()
        throws IOException
    {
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

    private TypedSlot readChoice(String[] type)
        throws IOException
    {
        int depth = readShort();
        int index = readShort();
        checkIndex(depth);
        // Names are indexed from 0 up to their count; only -3 is allowed besides that range.
        if (index != -3
            && (index < 0 || index >= type.length))
        {
            throw new IOException();
        }
        TypedSlot slot = new TypedSlot(1, depth);
        slot.setValue1(index);
        return slot;
    }

    private TypedSlot readOption()
        throws IOException
    {
        int index = readShort();
        int value = readShort();
        checkIndex(index);
        TypedSlot slot = new TypedSlot(2, index);
        slot.setValue2(value);
        return slot;
    }

    private TypedSlot readEffect()
        throws IOException
    {
        int value1 = readByte();
        int value2 = readByte();
        int value3 = readShort();
        int value4 = readShort();
        int value5 = readShort();
        checkIndex(value5);
        checkIndex(value4);
        TypedSlot slot = new TypedSlot(3, value4);
        slot.setValue3(value1);
        slot.setValue4(value2);
        slot.setValue5(value3);
        slot.setValue6(value5);
        return slot;
    }

    private TypedSlot readNumber()
        throws IOException
    {
        int index = readShort();
        int value = readShort();
        checkIndex(value);
        checkIndex(index);
        TypedSlot slot = new TypedSlot(4, index);
        slot.setValue7(value);
        return slot;
    }

    private TypedSlot readValueAction()
        throws IOException
    {
        int index = readShort();
        int value = readByte();
        checkIndex(index);
        TypedSlot targetNode = new TypedSlot(5, index);
        targetNode.setValue8(value);
        return targetNode;
    }

    private int readByte() throws IOException
    {
        int byteValue;
        // Bytes above 127 are sign-extended, so a string length byte above 127 is negative and
        // creating the array fails.
        if ((byteValue = input.read()) > 127)
        {
            byteValue |= 0xffffff00;
        }
        return byteValue;
    }

    private int readShort() throws IOException
    {
        int low = input.read();
        int high = input.read();
        high <<= 8;
        int val;
        // Two bytes are read low first and sign-extended, so 0xFFFF becomes -1; end of stream
        // gives -1 bytes and is not caught.
        if ((val = high + low) > 32767)
        {
            val |= 0xffff0000;
        }
        return val;
    }

    private String readString() throws IOException
    {
        int length;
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
        if (index >= -3 && index < this.elementCount)
        {
            return;
        }
        throw new IOException();
    }

    private static final int headerLength
        = "WF_AUDIO_SYNTAX: 1\n".length();
}
