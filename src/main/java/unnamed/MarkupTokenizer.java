/*
 * Pull-style XML tokenizer that walks elements by tag name without building a tree. open resets
 * the state and gives the input to an XmlPullReader. enterChild moves into the next child start
 * tag, and nextSibling finishes the current element and moves to the one after it. depthStack
 * holds the tag index of each open level, so currentTag can be restored when an element closes.
 * Tag and attribute names are matched against the constructor arrays and kept as indices. Only
 * known attributes are stored, their values joined in attrBuf with end offsets in attrEnd.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MarkupTokenizer {

    private final String textValue;
    private final boolean strict;
    private final String[] tagNames;
    private final String[] attrNames;
    private boolean pendingLt;
    /**
     * One tag index per open element, sized for 16 levels.
     */
    private int[] depthStack = new int[16];
    private int depth;
    private int currentTag;
    private final XmlPullReader reader;
    private boolean endReached;
    private boolean inEmptyTag;
    private int attrCount;
    /**
     * attrKeyIdx[i] is the attrNames index of the i-th kept attribute, and attrEnd[i] is where its
     * value ends in attrBuf. The value starts at the previous end, or at 0 for the first. With
     * a="xy" b="z" attrBuf holds "xyz" and attrEnd holds 2, 3.
     */
    private int[] attrKeyIdx = new int[18];
    private int[] attrEnd = new int[18];
    private CharBuffer attrBuf;

    public MarkupTokenizer(String[] tagNames, String[] attrNames) {
        reader = new XmlPullReader();
        attrBuf = new CharBuffer(128);
        this.tagNames = tagNames;
        this.attrNames = attrNames;
        textValue = null;
        strict = false;
    }

    /**
     * Depth 0 means outside the root element, where only enterChild may be called.
     */
    private void resetState() {
        depth = 0;
        currentTag = -1;
        endReached = false;
        pendingLt = false;
        attrBuf.clear();
        attrCount = 0;
    }

    public final void open(InputStream in, String encoding) throws IOException {
        reader.setInput(in, encoding);
        resetState();
    }

    private void readStartTag() throws IOException {
        reader.readName();
        // Tag names not in tagNames give -1, for which getTagName returns null.
        currentTag = reader.textBuffer.indexOfAny(tagNames);
        depthStack[depth++] = currentTag;
        // readAttributes returns the token that ended the attribute list. Type 11 is treated as a
        // self-closing tag, so the element is marked both empty and ended.
        if (readAttributes() == 11) {
            inEmptyTag = true;
            endReached = true;
        } else {
            inEmptyTag = false;
            endReached = false;
        }
    }

    private void readEndTag() throws IOException {
        // A self-closing tag was already consumed by readAttributes. Otherwise this reads past the
        // '>' of the end tag.
        if (!inEmptyTag) {
            reader.skipUntil('>');
        }
        // Pops one level and restores the parent's tag index, or -1 at the top.
        depth--;
        if (depth != 0) {
            currentTag = depthStack[depth - 1];
        } else {
            currentTag = -1;
        }
        inEmptyTag = false;
        endReached = false;
    }

    // Reads the attributes of the current tag, keeping only the known ones in attrBuf.
    private int readAttributes() throws IOException {
        attrCount = 0;
        attrBuf.clear();
        int tokenType = 0;
        do {
            // The loop continues while the reader reports type 13, reading one name and value each
            // time.
            tokenType = reader.nextTokenType();
            if (tokenType != 13) {
                break;
            }
            reader.readName();
            int nameIndex = reader.textBuffer.indexOfAny(attrNames);
            if (nameIndex != -1) {
                attrKeyIdx[attrCount] = nameIndex;
                CharBuffer nameBuffer = reader.textBuffer;
                // The reader's buffer is swapped for attrBuf so the value is appended after
                // earlier kept values. The name buffer is put back afterwards.
                reader.textBuffer = attrBuf;
                reader.readValue(false);
                attrEnd[attrCount++] = attrBuf.length();
                reader.textBuffer = nameBuffer;
            } else {
                // Unknown attributes are read with readValue(true) and are not stored.
                reader.readValue(true);
            }
        } while (true);
        return tokenType;
    }

    public final boolean nextSibling()
            throws IllegalStateException, IOException {
        // Throws IllegalStateException when no element is open.
        checkInTag();
        if (pendingLt) {
            reader.skipUntil('<');
            pendingLt = false;
        } else {
            // If the current element's end tag has not been seen, skipElement consumes the rest of
            // its content first.
            if (!endReached) {
                reader.skipElement();
            }
            readEndTag();
            // Closing the root leaves endReached set, so a later enterChild throws.
            if (depth == 0) {
                endReached = true;
                return false;
            }
        }
        return enterChild();
    }

    public final boolean enterChild()
            throws IOException {
        int tagType = 0;
        boolean isBreak = false;
        // An empty element has no children.
        if (inEmptyTag || pendingLt) {
            return false;
        }
        checkNotEnded();
        // Before the root, skipToTag skips every construct that is not a start tag, up to its '>'.
        if (depth == 0) {
            tagType = skipToTag();
        } else {
            tagType = reader.nextTagType();
        }
        switch (tagType) {
            // Type 2 falls through to default. It only sets endReached, so the next nextSibling
            // skips skipElement and readEndTag closes the element.
            case 2:
                endReached = true;
            default:
                break;

            case 1:
                readStartTag();
                isBreak = true;
                break;

            case 7:
                // strict is always false as constructed, so type 7 returns false without setting
                // endReached.
                if (!strict) {
                    break;
                }
                pendingLt = true;
                endReached = false;
                inEmptyTag = false;
                attrCount = 0;
                isBreak = true;
                break;
        }
        return isBreak;
    }

    public final String getTagName()
            throws IllegalStateException {
        checkInTag();
        if (pendingLt) {
            return textValue;
        }
        // Tags not found in tagNames give null.
        if (currentTag != -1) {
            return tagNames[currentTag];
        } else {
            return null;
        }
    }

    private int skipToTag()
            throws IOException {
        int tagType = 0;
        reader.readWhitespace();
        for (tagType = reader.nextTagType(); tagType != 1; tagType = reader.nextTagType()) {
            reader.skipUntil('>');
        }

        return tagType;
    }

    public final String getText()
            throws IllegalStateException, IOException {
        CharBuffer text = getTextBuffer();
        if (text == null) {
            return null;
        }
        return text.toString();
    }

    public final CharBuffer getTextBuffer()
            throws IllegalStateException, IOException {
        // There is no text for an empty element or after the end tag.
        if (inEmptyTag) {
            return null;
        }
        if (endReached) {
            return null;
        }
        // Text is read only when the reader is not at '<'. Either way the reader's own buffer is
        // returned, not a copy.
        if (reader.isNotTagStart()) {
            reader.readTextUntil('<');
            return reader.textBuffer;
        } else {
            return reader.textBuffer;
        }
    }

    public final String getAttribute(String name)
            throws IllegalStateException, IOException {
        CharBuffer value = getAttributeBuffer(name);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    public final CharBuffer getAttributeBuffer(String name)
            throws IllegalStateException, IOException {
        checkInTag();
        int i = attrCount;

        // Searches from the last attribute, so with a repeated name the later value wins. Names
        // are compared by reference: name must be the same String object as the entry in attrNames.
        do {
            if (i == 0) {
                break;
            }
            i--;
            if (attrNames[attrKeyIdx[i]] == name) {
                // For the second attribute in the example above, start is 2 and end is 3.
                int start = i == 0 ? 0 : attrEnd[i - 1];
                int end = attrEnd[i];
                // The same attrBuf object is narrowed and returned on every call, so an earlier
                // result changes with the next call.
                attrBuf.setRange(start, end);
                return attrBuf;
            }
        } while (true);
        return null;
    }

    private void checkNotEnded()
            throws IllegalStateException {
        if (endReached) {
            throw new IllegalStateException();
        } else {
            return;
        }
    }

    private void checkInTag()
            throws IllegalStateException {
        if (depth == 0) {
            throw new IllegalStateException();
        } else {
            return;
        }
    }
}
