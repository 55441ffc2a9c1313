/*
 * Round-trips documents through XmlWriter and MarkupTokenizer, and reads a hand-written document
 * with the tokenizer. The first test writes nested elements, escaped text, typed attributes and an
 * empty element to a byte buffer, then walks them back with enterChild and nextSibling. The second
 * test feeds raw UTF-8 with a declaration, comments, CRLF line ends, an unlisted tag and entity
 * references, and checks that stepping skips whole subtrees. Both tests read through open, which
 * builds a tokenizer over the bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The XML writer and the pull tokenizer the requests and replies go through. */
public class XmlTest {

    /**
     * The tokenizer knows only the names in these two lists, tags first and attributes second. The
     * second test shows that an element outside the list, zz, reads back with a null tag name.
     */
    private static MarkupTokenizer open(byte[] document) throws Exception {
        MarkupTokenizer in = new MarkupTokenizer(
                new String[] {"isab-mc2", "auth", "name", "empty", "next", "r", "a", "b", "c", "e"},
                new String[] {"uin", "crc", "flag", "x", "y"});
        in.open(new ByteArrayInputStream(document), null);
        return in;
    }

    /** Nesting, escaped text and attributes (either quote), numbers and empty elements come back as written. */
    @Test
    public void writtenDocumentReadsBack() throws Exception {
        // The value holds both quote characters plus <, & and >, so it reads back intact only if
        // the writer escapes what its chosen quote and the markup need.
        String attr = "a\"b'c<&>\t@";
        String text = "Caf\u00e9 & <Bar> \"1\" 'x' @";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlWriter out = new XmlWriter();
        out.setOutput(bytes, "UTF-8");
        out.startDocument(null, null);
        out.writeDoctype("isab-mc2");
        out.startTag("isab-mc2");
        out.startTag("auth");
        out.attribute("uin", attr);
        // Numbers and booleans are written as their text, so -42 reads back as "-42" and false as
        // "false".
        out.attribute("crc", -42);
        out.attribute("flag", false);
        out.startTag("name");
        out.text(text);
        out.endTag("name");
        out.startTag("empty");
        out.endTag();
        out.endTag("auth");
        out.startTag("next");
        out.text(7);
        // endAll closes the open elements and must hand everything on to the stream.
        out.endAll();

        MarkupTokenizer in = open(bytes.toByteArray());
        assertTrue(in.enterChild());
        assertEquals("isab-mc2", in.getTagName());
        assertTrue(in.enterChild());
        assertEquals("auth", in.getTagName());
        assertEquals(attr, in.getAttribute("uin"));
        assertEquals("-42", in.getAttribute("crc"));
        assertEquals("false", in.getAttribute("flag"));
        // Entering auth lands on name, its first child.
        assertTrue(in.enterChild());
        assertEquals(text, in.getText());
        assertTrue(in.nextSibling());
        assertEquals("empty", in.getTagName());
        assertNull(in.getText());
        // A false nextSibling ends the children of auth, and the next call steps on among auth's
        // own siblings to reach next.
        assertFalse(in.nextSibling());
        assertTrue(in.nextSibling());
        assertEquals("next", in.getTagName());
        assertEquals("7", in.getText());
        assertFalse(in.nextSibling());
    }

    /**
     * Stepping over an element skips its text or its whole subtree (comments and self-closed
     * children included) and lands on the next sibling; entities decode in text and attributes.
     */
    @Test
    public void skipsElementsWithTextAndChildren() throws Exception {
        String doc = "<?xml version=\"1.0\"?>\r\n<!-- head --><r>\r\n <a>text &amp; more</a>\r\n"
                + " <b x=\"1\"><c>deep<!-- note --></c><c/><zz><c>x</c></zz></b>\r\n"
                + " <zz/><e y='&#x41;&#66;&quot;&apos;'>&lt;&#233;&gt;</e>\r\n</r>";
        MarkupTokenizer in = open(doc.getBytes("UTF-8"));
        assertTrue(in.enterChild());
        assertTrue(in.enterChild());
        assertEquals("a", in.getTagName());
        assertTrue(in.nextSibling());
        assertEquals("b", in.getTagName());
        assertEquals("1", in.getAttribute("x"));
        assertTrue(in.enterChild());
        // enterChild landed on the first c, and this step skips its text and comment to reach the
        // self-closed c.
        assertTrue(in.nextSibling());
        assertEquals("c", in.getTagName());
        assertTrue(in.nextSibling());
        // zz is not among the known tags, so its name reads as null, yet the element is still
        // stepped over together with its child.
        assertNull(in.getTagName());
        assertFalse(in.nextSibling());
        // Back at the level of b, this step lands on the self-closed zz.
        assertTrue(in.nextSibling());
        assertNull(in.getTagName());
        assertTrue(in.nextSibling());
        assertEquals("e", in.getTagName());
        // The numeric references &#x41; and &#66; decode to A and B, and &quot; and &apos; decode
        // to the quotes.
        assertEquals("AB\"'", in.getAttribute("y"));
        assertEquals("<\u00e9>", in.getText());
        assertFalse(in.nextSibling());
    }
}
