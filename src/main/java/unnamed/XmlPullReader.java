/*
 * Scans XML by hand over a character stream, keeping one lookahead character in current that every
 * skip, expect and read method inspects and advances. setInput sniffs the byte stream's encoding
 * and wraps it in an InputStreamReader. nextChar then pulls characters through an 8192-char
 * buffer, folds CR and CRLF into one newline and counts lines and columns. Callers classify markup
 * with nextTagType and nextTokenType, then read names, quoted values, entities and text into
 * textBuffer, or skip whole elements. Running out of input surfaces as an IOException rather than
 * a returned -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class XmlPullReader extends Reader {

    /** Character encoded data */
    private char[] buffer;

    /** Pointer in input buffer */
    private int bufferPos;
    /**
     * Number of valid chars in buffer; bufferPos is the next one to hand out.
     */
    private int bufferLen;
    
    private Reader source;
    
    /**
     * Lookahead character. It starts as 0, which skipWhitespace treats as whitespace and so
     * advances past.
     */
    public char current;
    /**
     * Set after a '\r' so that a '\n' directly behind it is dropped.
     */
    private boolean pendingCr;
    
    private int line;
    private int column;
    
    /**
     * Collects the output of readName, readWhitespace and readTextUntil; only the first two clear
     * it.
     */
    public CharBuffer textBuffer;

    public XmlPullReader() {
	buffer = new char[8192];
	textBuffer = new CharBuffer(128);
    }
    
    /**
     * Resets the buffer window, CR state, text and counters for a new source; a null source only
     * drops the reference and leaves the rest as it was.
     */
    public final void setSource(Reader source) throws IOException{
	this.source =  source;
	if(source == null){
	    return;
	}
	bufferPos = 0;
	bufferLen = 0;
	pendingCr = false;
	textBuffer.clear();
	line = 0;
	column = 0;
    }

    
    public final void setInput(InputStream is, String encoding) throws IOException{ 
	int ch;
	bufferPos = bufferLen = 0;
	if (is == null)
	    throw new IllegalArgumentException();
	// Exceptions from here on are rethrown as a bare IOException without the cause, such as an
	// unsupported encoding name.
	try{
	    detect: if (encoding == null) {
	        ch = 0;
	        int read;
	        // Sniff the first four bytes for a byte order mark or an XML declaration
	        while (bufferLen < 4 && (read = is.read()) != -1) {
	            // ch packs the bytes big-endian while each byte is also kept as a char, e.g. bytes
	            // 3C 3F 78 6D give 0x3c3f786d.
	            ch = ch << 8 | read;
	            buffer[bufferLen++] = (char) read;
	        }
	        if (bufferLen == 4) {
	            header: switch (ch) {
	                // Bytes 00 00 00 3C mean UTF-32 big-endian; the sniffed bytes are replaced by
	                // one '<' so it is not read twice.
	                case 0x3c: // '<'
	                    encoding = "UTF-32BE";
	                    bufferLen = 1;
	                    buffer[0] = '<';
	                    break detect;

	                case 0x3c000000:
	                    encoding = "UTF-32LE";
	                    bufferLen = 1;
	                    buffer[0] = '<';
	                    break detect;

	                case 0x003c003f:
	                    encoding = "UTF-16BE";
	                    bufferLen = 2;
	                    buffer[0] = '<';
	                    buffer[1] = '?';
	                    break detect;

	                case 0x3c003f00:
	                    encoding = "UTF-16LE";
	                    bufferLen = 2;
	                    buffer[0] = '<';
	                    buffer[1] = '?';
	                    break detect;

	                case 0x3c3f786d:
	                    // Reads on up to the first '>' so the whole declaration sits in buffer. If
	                    // the stream ends first, detection falls through with encoding still null.
	                    do {
	                        if ((read = is.read()) == -1)
	                            break header;
	                        buffer[bufferLen++] = (char) read;
	                    } while (read != '>');

	                    String s = new String(buffer, 0, bufferLen);
	                    int i = s.indexOf("encoding");
	                    if (i != -1) {
	                        // Steps to the quote after "encoding" and takes the text up to the
	                        // same quote character, so encoding='ISO-8859-1' yields ISO-8859-1.
	                        for (; s.charAt(i) != '"' && s.charAt(i) != '\''; i++);
	                        int j = s.indexOf(s.charAt(i++), i);
	                        encoding = s.substring(i, j);
	                    }
	                    break;

	                case 0x0000feff:
	                    encoding = "UTF-32BE";
	                    bufferLen = 0;
	                    break detect;

	                case 0xfffe0000:
	                    encoding = "UTF-32LE";
	                    bufferLen = 0;
	                    break detect;

	            }
	            // Two-byte order marks: the mark is dropped and bytes 2 and 3 are combined into
	            // the first character, in the byte order the mark gives.
	            if ((ch & 0xffff0000) == 0xfeff0000) {
	                encoding = "UTF-16BE";
	                bufferLen = 1;
	                buffer[0] = (char) ((buffer[2] << 8) | buffer[3]);
	            }
	            else if ((ch & 0xffff0000) == 0xfffe0000) {
	                encoding = "UTF-16LE";
	                bufferLen = 1;
	                buffer[0] = (char) ((buffer[3] << 8) | buffer[2]);
	            }
	            else if ((ch & 0xffffff00) == 0xefbbbf00) {
	                encoding = "UTF-8";
	                bufferLen = 1;
	                buffer[0] = buffer[3];
	            }
	        }
	    }

	    if (encoding == null)
	        encoding = "UTF-8";

	    // setSource resets bufferLen, so the count of sniffed chars is saved here and restored
	    // after it. Those chars are then handed out before anything from the reader.
	    ch = bufferLen;

	    encoding = normalizeEncoding(encoding);

	    Reader reader = new InputStreamReader(is, encoding);
	    setSource(reader);
	    bufferLen = ch;
	}
	catch(Exception e){
	    throw new IOException();
	}
    }

    public final void nextChar() throws IOException {
        // Refills when the window is used up; a read returning -1 or 0 throws, so the end of input
        // ends parsing with an IOException.
        if (bufferPos >= bufferLen) {
            if ((bufferLen = source.read(buffer, 0, buffer.length)) > buffer.length) {
            throw new IOException();
            } else if (bufferLen <= 0) {
            throw new IOException();
            }
            bufferPos = 1;
            current = buffer[0];
        } else {
            current = buffer[bufferPos++];
        }
        // CR becomes '\n', and a '\n' right after it is skipped by reading on recursively, so CRLF
        // counts as one line break.
        if (current == '\r') {
            pendingCr = true;
            current = '\n';
        } else if (pendingCr) {
            pendingCr = false;
            if (current == '\n')
                nextChar();
        }
        if (current == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
    }

    /* Skippers and assertions */

    public final void skipWhitespace() throws IOException {
        // Any char up to ' ', control characters included, counts as whitespace.
        while (current <= ' ')
            nextChar();
    }

    public final void readWhitespace() throws IOException {
        textBuffer.clear();
        while (current <= ' ') {
            textBuffer.append(current);
            nextChar();
        }
    }

    public final void skipUntil(char c) throws IOException {
        while (current != c)
            nextChar();
    }

    public final void skipUntil(String s) throws IOException {
        int length = s.length();
        int matched = 0;
        // nextChar runs before each comparison, so the char current holds on entry is never part
        // of a match; on return current is the last char of s.
        while (matched != length) {
            nextChar();
            if (current == s.charAt(matched)) {
                matched++;
            } else {
                matched = 0;
            }
        }
    }

    /**
     * Expect a literal char in parameter
     * 
     * @throws IOException
     *                 on any error
     */
    public final void expect(char c) throws IOException {
        nextChar();
        if (current != c)
            throw new IOException();
    }

    /** Expect a literal string in parameter */
    public final void expect(String s) throws IOException {
        for (int i = 0, j = s.length(); i != j; i++) {
            nextChar();
            if (current != s.charAt(i))
                throw new IOException();
        }
    }

    public final int readHexRef() throws IOException {
        int value = 0;
        // Stops on ';', leaving current there; e.g. "1F;" gives 1, then 16 + 15 = 31. Any non-hex
        // char throws.
        while (current != ';') {
            int digit = Character.digit(current, 16);
            if (digit < 0) {
                throw new IOException();
            }
            if (value == 0) {
                value = digit;
            } else {
                value = value << 4;
                value += digit;
            }
            nextChar();
        }
        return value;
    }

    public final int readDecRef() throws IOException {
        int value = 0;
        // For example "65;" gives 6, then 60 + 5 = 65.
        while (current != ';') {
            int digit = Character.digit(current, 10);
            if (digit < 0)
                throw new IOException();
            if (value == 0) {
                value = digit;
            } else {
                // Multiplies by ten with shifts: value*8 + value*2.
                value = (value << 3) + (value << 1);
                value += digit;
            }
            nextChar();
        }
        return value;
    }

    /**
     * Called with current on '&'. Numeric references return their value cast to char, and names
     * are matched letter by letter, e.g. &amp; gives '&', &lt; '<', &quot; '"'. Every named case
     * checks for a closing ';' and leaves current on it for readTextUntil to step past.
     */
    private char readEntity() throws IOException {
        nextChar();
        boolean needsSemicolon = true;
        if (current == '#') {
            nextChar();
            if (current == 'x') {
                nextChar();
                return (char) readHexRef();
            } else {
                return (char) readDecRef();
            }
        }
        int decoded = 0;
        switch (current) {
            case 'a':
                nextChar();
                if (current == 'm') {
                    expect('p');
                    decoded = 38;
                } else if (current == 'p') {
                    expect('o');
                    expect('s');
                    decoded = 39;
                }
                break;

            case 'g':
                expect('t');
                decoded = 62;
                break;

            case 'l':
                nextChar();
                if (current == 't') {
                    decoded = 60;
                } else if (current == 'a') {
                    expect("quo");
                    decoded = 65533;
                }
                break;

            case 'q':
                expect('u');
                expect('o');
                expect('t');
                decoded = 34;
                break;

            case 'n':
                nextChar();
                if (current == 'b') {
                    expect('s');
                    expect('p');
                    decoded = 32;
                } else if (current == 'd') {
                    expect('a');
                    expect('s');
                    expect('h');
                    decoded = 45;
                }
                break;

            case 'r':
                nextChar();
                if (current == 'e') {
                    expect('a');
                    expect('l');
                    decoded = 33910;
                } else if (current == 'a') {
                    expect("quo");
                    decoded = 65533;
                }
                break;

            case 'A':
                nextChar();
                if (current == 't') {
                    expect("ilde");
                    decoded = 65533;
                } else {
                    decoded = 65;
                }
                break;

            case 'c':
                expect('o');
                expect('p');
                expect('y');
                decoded = 65533;
                break;

            case 'd':
                expect('e');
                expect('g');
                decoded = 65533;
                break;

            // An unrecognised first letter yields '&' and no ';' is checked.
            default:
                decoded = 38;
                needsSemicolon = false;
                break;
        }
        if (needsSemicolon)
            expect(';');
        return (char) decoded;
    }

    /**
     * Clears textBuffer and always takes current, then stops before whitespace or any of > / = ?,
     * which stays in current.
     */
    public final void readName() throws IOException {
        textBuffer.clear();
        do {
            textBuffer.append(current);
            nextChar();
        } while (current > 32 && current != '>' && current != '/'
                && current != '=' && current != '?');
    }

    /**
     * Needs an '=' token, whose handling also skips whitespace up to the quote. The value is
     * appended to textBuffer without clearing it, and current ends just past the closing quote;
     * skipOnly passes over the value without collecting it.
     */
    public final void readValue(boolean skipOnly) throws IOException {
        if(nextTokenType() != 14) {
            throw new IOException();
        }
        char quoteChar = current;
        if (quoteChar != '\'' && quoteChar != '"') {
            throw new IOException();
        }
        nextChar();
        if (skipOnly)
            skipUntil(quoteChar);
        else
            readTextUntil(quoteChar);
        nextChar();
    }

    public final void readTextUntil(char c) throws IOException {
        // Entities are decoded as they are met; stops with current on c, which is not appended.
        while (current != c) {
            if (current == '&') {
                textBuffer.append(readEntity());
            } else {
                textBuffer.append(current);
            }
            nextChar();
        }
    }

    /**
     * Skips the rest of a start tag. A "/>" ends the element at once. Otherwise nested content is
     * skipped and the closing tag's '>' is consumed. When the text has been read, current is
     * already on the '<' that follows it.
     */
    public final void skipElement() throws IOException {
        if (current != '<') {
            while (current != '>') {
                if (current == '/') {
                    nextChar();
                    if (current == '>') {
                        return;
                    }
                }
                nextChar();
            }
        }
        skipMisc();
        skipUntil('>');
    }

    public final void skipMisc() throws IOException {
        // Each pass moves to the next '<' and classifies it. Start tags are skipped whole and
        // CDATA up to "]]>", while nextTagType itself passes over comments and processing
        // instructions. An end tag or DOCTYPE ends the loop with current inside that tag.
        for (;;) {
            skipUntil('<');
            switch (nextTagType()) {
                case 1:
                    skipElement();
                    break;

                case 5:
                    skipUntil("]]>");
                    break;

                case 6:
                default:
                    return;
            }
        }
    }

    public final boolean isNotTagStart() throws IOException {
        // When current is the '>' of the previous tag, steps past it and gathers the following
        // whitespace into textBuffer; returns true if text comes next.
        if (current == '>') {
            nextChar();
            readWhitespace();
        }
        if (current != '<') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 1 for a start tag with current on the name's first char, or 2 for an end tag with
     * current on '/'. It returns 5 after "<![CDATA[", 6 after "<!DOCTYPE", and 7 when no '<' is
     * next, consuming only a pending '>' and whitespace. Processing instructions and comments are
     * skipped and the next tag is classified instead; any other "<!" throws.
     */
    public final int nextTagType() throws IOException {
        if (current == '>') {
            nextChar();
            readWhitespace();
        }
        if (current == '<') {
            nextChar();
        } else {
            return 7;
        }
        switch (current) {
            case '/':
                return 2;

            case '?':
                skipUntil("?>");
                return nextTagType();

            case '!':
                nextChar();
                switch (current) {
                    case '-':
                        expect('-');
                        skipUntil("-->");
                        return nextTagType();

                    case '[':
                        expect("CDATA[");
                        return 5;

                    case 'D':
                        expect("OCTYPE");
                        return 6;
                }
                throw new IOException();
        }
        return 1;
    }

    /**
     * Used inside a tag after a name. 10 leaves current on '>', while 11 and 12 consume "/>" and
     * "?>" up to their '>'. 14 steps past '=' and the whitespace after it, and 13 means anything
     * else, with current unchanged.
     */
    public final int nextTokenType() throws IOException {
        skipWhitespace();
        switch (current) {
            case '/':
                expect('>');
                return 11;

            case '?':
                expect('>');
                return 12;

            case '>':
                return 10;

            case '=':
                nextChar();
                skipWhitespace();
                return 14;
        }
        return 13;
    }

    private static String normalizeEncoding(String s) {
        // Upper-cases the name and folds common spellings of UTF-8 and ISO-8859-1 to one form,
        // e.g. "utf8" gives "UTF-8"; other names come back upper-cased.
        s = s.toUpperCase();
        if (s.equals("UTF-8") || s.equals("UTF8")) {
            s = "UTF-8";
        } else if (s.equals("ISO-8859-1") || s.equals("ISO_8859-1")
                || s.equals("ISO8859_1")) {
            s = "ISO-8859-1";
        } else {
            return s;
        }
        return s;
    }

    /**
     * Reads one character of text; returns -1 when the next tag starts.
     */
    public final int read() throws IOException {
        int result = -1;
        if (current != '<') {
            result = current;
            nextChar();
        }
        return result;
    }

    /**
     * Reads text up to the next tag start into the given array.
     */
    public final int read(char[] cbuf, int start, int length) throws IOException {
        int pos = start;
        // Copies until length chars are taken or current is '<'; returns 0, not -1, when current
        // is already '<'.
        for (int i = start + length; pos < i & current != '<'; pos++) {
            cbuf[pos] = current;
            nextChar();
        }
        return pos - start;
    }

    /**
     * Implements Reader closing by consuming the rest of parsed data,
     * advancing up to next token
     */
    public final void close() throws IOException {
        while (current != '<')
            nextChar();
    }

}
