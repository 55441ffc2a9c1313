/*
 * Each formatter helper appends into a caller's StringBuffer, so the tests build one buffer and
 * compare it whole. Distances are checked from a table of unit system, metres and expected text.
 * Speeds, altitudes and durations are chained into one buffer with '|' between them, so one
 * assertion covers several calls. Host extraction and width truncation are checked against the
 * handset's font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Distances, speeds, altitudes and durations as the guidance and status pages show them. */
public class UnitFormatterTest {

    /**
     * Gives each distance case a fresh buffer, so nothing is left over from an earlier case.
     */
    private static String distance(int system, int metres) {
        StringBuffer sb = new StringBuffer();
        UnitFormatter.appendDistance(system, metres, sb);
        return sb.toString();
    }

    @Test
    public void distancesRoundByTierInEachUnitSystem() {
        // 0 metric, 1 yards and miles, 2 feet and miles
        Object[][] cases = {
            {0, 7, "7 m"}, {0, 37, "35 m"}, {0, 994, "990 m"}, {0, 995, "1.0 km"}, {0, 1234, "1.2 km"},
            {0, 9950, "10 km"},
            {1, 40, "43 yds"}, {1, 150, "165 yds"}, {1, 500, "550 yds"}, {1, 1000, "0.6 mi"}, {1, 20000, "12 mi"},
            {2, 20, "65 ft"}, {2, 100, "330 ft"}, {2, 250, "800 ft"}, {2, 300, "0.2 mi"},
        };
        // The expected texts fix the tier edges: 994 m stays in metres as 990 m, while 995 m
        // already reads 1.0 km.
        for (int i = 0; i < cases.length; i++) {
            int system = ((Integer) cases[i][0]).intValue();
            int metres = ((Integer) cases[i][1]).intValue();
            // The message names the system and the metres, so a failure shows which row broke.
            assertEquals("system " + system + ", " + metres + " m", cases[i][2], distance(system, metres));
        }
    }

    @Test
    public void speedsInKnotsAreShownInTheSystemsUnit() {
        StringBuffer sb = new StringBuffer();
        UnitFormatter.appendSpeed(0, 10, sb);
        sb.append('|');
        UnitFormatter.appendSpeed(2, 10, sb);
        sb.append('|');
        // A negative speed is expected to read as 0 km/h.
        UnitFormatter.appendSpeed(0, -5, sb);
        assertEquals("18 km/h|11 mph|0 km/h", sb.toString());
    }

    @Test
    public void altitudeAndDurationTexts() {
        StringBuffer sb = new StringBuffer();
        UnitFormatter.appendAltitude(1, 100, sb, true);
        sb.append('|');
        // With the flag true a zero altitude reads "- m"; with it false, "0 m".
        UnitFormatter.appendAltitude(0, 0, sb, true);
        sb.append('|');
        UnitFormatter.appendAltitude(0, 0, sb, false);
        sb.append('|');
        // 3725 s is 1 h, 2 min, 5 s; the false flag drops the seconds.
        UnitFormatter.appendDuration(3725, sb, true);
        sb.append('|');
        UnitFormatter.appendDuration(3725, sb, false);
        assertEquals("328 ft|- m|0 m|1h 02m 05s|1h 02m", sb.toString());
    }

    @Test
    public void hostOfAnAddressStopsAtItsPortOrPath() {
        assertEquals("+46701234567", UnitFormatter.extractHost("sms://+46701234567:5000"));
        assertEquals("example.com", UnitFormatter.extractHost("http://example.com/maps/route"));
    }

    @Test
    public void tooWideTextIsCutToTheLongestPrefixThatFitsWithAnEllipsis() {
        Font font = Handset.font();
        String text = "Drottninggatan 12, Stockholm";
        // Half the text's full width forces a cut.
        int width = font.stringWidth(text) / 2;
        String cut = UnitFormatter.truncateToWidth(text, width, font);
        assertTrue(cut, cut.endsWith("..."));
        String kept = cut.substring(0, cut.length() - 3);
        assertTrue(cut, text.startsWith(kept));
        char[] chars = text.toCharArray();
        // The kept prefix must fit in the room left after the ellipsis, and one more character
        // must not, so the prefix is the longest that fits.
        int room = width - font.stringWidth("...");
        assertTrue(cut, font.charsWidth(chars, 0, kept.length()) <= room);
        assertTrue("one more character would fit: " + cut, font.charsWidth(chars, 0, kept.length() + 1) > room);
        // A text that fits exactly comes back as the same instance.
        assertSame(text, UnitFormatter.truncateToWidth(text, font.stringWidth(text), font));
        assertEquals("", UnitFormatter.truncateToWidth(null, width, font));
    }
}
