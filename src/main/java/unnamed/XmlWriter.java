/*
 * Streams XML text to a Writer: setWriter or setOutput comes first, then startDocument and
 * startTag, attribute, text and endTag calls in document order, and endAll to close open elements
 * and flush. A start tag is left open so attributes can follow; the next startTag, text or endTag
 * closes it, and endTag on a still-open tag emits a self-closing "/>". tagNames is a stack of open
 * element names indexed by depth, and writeEscaped turns markup characters into entity or numeric
 * references.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class XmlWriter {
    private Writer out;
    private boolean tagOpen;
    private int depth;
    private boolean utf8;
    private String encoding;
    private StringBuffer numberBuffer;
    private char[] tmpCharArray;
    private String[] tagNames;

    public XmlWriter() {
        // At most 16 elements can be open at once; a deeper startTag throws
        // ArrayIndexOutOfBoundsException.
        tagNames = new String[16];
        // Eleven characters fit any int, e.g. "-2147483648".
        numberBuffer = new StringBuffer(11);
        tmpCharArray = new char[11];
    }

    /**
     * Writes '/' then '>' for a self-closing tag, just '>' otherwise, and does nothing if no start
     * tag is open.
     */
    private final void closeStartTag(boolean selfClosing)
        throws IOException {
        if (!tagOpen) {
            return;
        }
        tagOpen = false;
        if (selfClosing) {
            out.write(47);
        }
        out.write(62);
    }

    /**
     * quoteChar -1 marks element text, where tab, newline and carriage return stay literal and
     * quotes are never escaped; inside an attribute those three become references such as "&#10;",
     * and only the quote matching quoteChar is escaped, e.g. '"' as "&quot;" in a double-quoted
     * value.
     */
    private final void writeEscaped(String str, int quoteChar)
        throws IOException {
        for (int index = 0; index < str.length(); index++) {
            char ch;
            switch (ch = str.charAt(index)) {
            default:
                // Control characters, '@', and (unless the encoding starts with "utf") anything
                // from 127 up are written as numeric references, e.g. 233 becomes "&#233;".
                if ((ch >= 32 && ch != 64)
                    && (ch < 127 || utf8)) {
                    out.write(ch);
                    continue;
                }
                out.write("&#");
                out.write(String.valueOf((int)ch));
                out.write(59);
                continue;
            case '<':
                out.write("&lt;");
                continue;
            
            case '>':
                out.write("&gt;");
                continue;
            
            case '&':
                out.write("&amp;");
                continue;

            case '\'':
            case '"':
                if (ch != quoteChar) {
                    out.write(ch);
                    continue;
                }
                out.write(ch != '"' ? "&apos;" : "&quot;");
                continue;
                
            case '\t':
            case '\n':
            case '\r':
                if (quoteChar == -1) {
                    out.write(ch);
                    continue;
                }
                out.write(new StringBuffer().append("&#").
                          append((int)ch).
                          append(';').toString());
                continue;
            }
        }

    }

    /**
     * Writes the name unescaped and does not close an open start tag, so it belongs before the
     * first startTag.
     */
    public final void writeDoctype(String aDoctype) throws IOException {
        out.write("<!DOCTYPE ");
        out.write(aDoctype);
        out.write(62);
    }

    /**
     * Closes every open element, innermost first, and hands the written text on to the stream.
     */
    public final void endAll() throws IOException {
        while (depth > 0) {
            endTag();
        }
        out.flush();
    }

    /**
     * Resets the open-tag flag, depth and utf8, but keeps encoding from any earlier setOutput or
     * startDocument.
     */
    public final void setWriter(Writer writer) {
        out = writer;
        tagOpen = false;
        depth = 0;
        utf8 = false;
    }
    
    public final void setOutput(OutputStream outputStream, String encoding)
        throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException();
        }
        // A null encoding uses the platform default charset for the stream; a name such as "UTF-8"
        // or "utf-16" turns on literal output of characters from 127 up.
        setWriter(
            encoding == null
            ? new OutputStreamWriter(outputStream)
            : new OutputStreamWriter(outputStream, encoding));
        this.encoding = encoding;
        if (encoding != null
            && encoding.toLowerCase().startsWith("utf")) {
            utf8 = true;
        }
    }

    public final void startDocument(String aEncoding, Boolean standalone)
        throws IOException {
        out.write("<?xml version='1.0' ");
        // A non-null aEncoding replaces the stored name and can turn utf8 on, but does not change
        // the Writer's charset; with both null no encoding attribute is written, e.g. "<?xml
        // version='1.0' encoding='UTF-8' standalone='yes' ?>".
        if (aEncoding != null) {
            encoding = aEncoding;
            if (encoding.toLowerCase().startsWith("utf")) {
                utf8 = true;
            }
        }
        if (encoding != null) {
            out.write("encoding='");
            out.write(encoding);
            out.write("' ");
        }
        if (standalone != null) {
            out.write("standalone='");
            out.write(standalone.booleanValue() ? "yes" : "no");
            out.write("' ");
        }
        out.write("?>");
    }

    public final void startTag(String name)
        throws IOException {
        closeStartTag(false);
        // The name is pushed so endTag can write the matching close tag.
        tagNames[depth++] = name;
        out.write(60);
        out.write(name);
        tagOpen = true;
    }

    public final void attribute(String attr, String value)
        throws IOException {
        // Attributes are only accepted while a start tag is still open, before any text or child.
        if (!tagOpen) {
            throw new IllegalArgumentException();
        }
        out.write(32);
        out.write(attr);
        out.write(61);
        int quoteChar;
        // Double quotes unless the value contains one, then single quotes, with any single quote
        // inside escaped as "&apos;".
        if (value.indexOf('"') == -1)
            quoteChar = 34;
        else
            quoteChar = 39;
        out.write(quoteChar);
        writeEscaped(value, quoteChar);
        out.write(quoteChar);
    }

    public final void attribute(String attr, int value)
        throws IOException {
        if (!tagOpen) {
            throw new IllegalArgumentException();
        }
        out.write(32);
        out.write(attr);
        out.write(61);
        int quoteChar = 34;
        out.write(quoteChar);
        writeInt(value);
        out.write(quoteChar);
    }

    public final void attribute(String attr, boolean value)
        throws IOException {
        if (!tagOpen) {
            throw new IllegalArgumentException();
        }
        out.write(32);
        out.write(attr);
        out.write(61);
        int quoteChar = 34;
        out.write(quoteChar);
        out.write(String.valueOf(value));
        out.write(quoteChar);
    }

    public final void endTag()
        throws IOException {
        // An open start tag is closed as "<name/>"; otherwise the name comes off the stack for
        // "</name>".
        depth--;
        if (tagOpen) {
            closeStartTag(true);
        } else {
            out.write("</");
            out.write(tagNames[depth]);
            out.write(62);
        }
    }

    public final void endTag(String expectedName)
        throws IOException {
        // A mismatch throws before any output or depth change.
        String actualName = tagNames[depth - 1];
        if (!actualName.equals(expectedName)) {
            throw new IllegalArgumentException();
        } else {
            endTag();
            return;
        }
    }

    public final void text(String str)
        throws IOException {
        closeStartTag(false);
        writeEscaped(str, -1);
    }

    public final void text(int i)
        throws IOException {
        closeStartTag(false);
        writeInt(i);
    }

    /**
     * Formats through the reused buffers, e.g. -42 writes three characters.
     */
    private void writeInt(int i) throws IOException {
        numberBuffer.setLength(0);
        numberBuffer.append(i);
        int numberLength = numberBuffer.length();
        numberBuffer.getChars(0, numberLength, tmpCharArray, 0);
        out.write(tmpCharArray, 0, numberLength);
    }
}
