/*
 * Static helpers that append readable units to a caller's StringBuffer or convert raw values:
 * altitude, speed and distance in metric or imperial by a unit-type code, angle scalings, a
 * flat-earth distance, durations, clock times and dates through Calendar, text cut to fit an LCDUI
 * Font, and the host part of a URL. Distance formatting dispatches on the unit type to one of
 * three private formatters that choose a rounding step from the size of the value and share
 * roundTo.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;

public final class UnitFormatter {
    /**
     * Rounds half up to a multiple of round for non-negative values, e.g. roundTo(137, 10) is 140
     * and roundTo(492, 25) is 500.
     */
    private static int roundTo(int value, int round) {
        return ((value + (round / 2)) / round) * round;
    }

    public static final void appendAltitude(int unitType, int altitude, StringBuffer sb, boolean clamp) {
        // Unit types 1 and 2 print feet (metres times 3.2808399, truncated) and anything else
        // metres; with clamp set, an altitude of exactly 0 prints as "-".
        switch (unitType) {
            case 1:
            case 2:
                if (altitude == 0 && clamp) {
                    sb.append("-");
                } else {
                    sb.append((int) (altitude * 3.2808399d));
                }
                sb.append(" ft");
                return;
            default:
                if (altitude == 0 && clamp) {
                    sb.append("-");
                } else {
                    sb.append(altitude);
                }
                sb.append(" m");
                return;
        }
    }

    public static final void appendSpeed(int unitType, int speed, StringBuffer sb) {
        int knots;
        // Negative speeds are shown as 0.
        if (speed > 0) {
            knots = speed;
        } else {
            knots = 0;
        }
        switch (unitType) {
            // Knots times 1.8520043 give km/h, e.g. 10 knots print as "18 km/h"; types 1 and 2 use
            // miles per hour, and any other type appends nothing.
            case 0:
                sb.append((int) (knots * 1.8520043d));
                sb.append(' ');
                sb.append('k');
                sb.append('m');
                sb.append('/');
                sb.append('h');
                return;
            case 1:
            case 2:
                sb.append((int) (knots * 1.1507788d));
                sb.append(' ');
                sb.append('m');
                sb.append('p');
                sb.append('h');
                return;
            default:
                return;
        }
    }

    /**
     * Both conversions truncate toward zero and do not round.
     */
    public static final int knotsToMps(int knots) {
        return (int) (knots * 0.5144456388888888d);
    }

    public static final short mpsToKnots(float mps) {
        return (short) ((int) (mps / 0.5144456388888888d));
    }

    public static final void appendDistance(int unitType, int distance, StringBuffer sb) {
        // Type 1 uses yards below half a mile, type 2 uses feet below 0.16 mile, and every other
        // type uses metres and kilometres.
        switch (unitType) {
            case 1:
                appendYards(distance, sb);
                return;
            case 2:
                appendImperialDistance(distance, sb);
                return;
            default:
                appendMetricDistance(distance, sb);
                return;
        }
    }

    public static final void appendSpeedText(int unitType, String metersPerSecond, StringBuffer sb) {
        // The text is metres per second; Float.parseFloat throws NumberFormatException on text
        // that is not a number.
        if (unitType == 0) {
            appendKmh(metersPerSecond, sb);
        } else {
            appendMph(metersPerSecond, sb);
        }
    }

    private static void appendImperialDistance(int m, StringBuffer sb) {
        // miles is in hundredths of a mile; e.g. 5000 m gives 310, printed as "3.1 mi", and above
        // 1000 (10 miles) whole miles are printed.
        int miles = (m * 100) / 1609;
        if (miles > 1000) {
            sb.append(roundTo(miles, 100) / 100);
            sb.append(" mi");
        } else if (miles > 15) {
            int miles2 = roundTo(miles, 10);
            sb.append(miles2 / 100);
            sb.append(".");
            sb.append((miles2 % 100) / 10);
            sb.append(" mi");
        } else {
            // m * 328 / 100 is feet; e.g. 150 m gives 492 ft, which the 25 ft step turns into "500
            // ft".
            int feet = (m * 328) / 100;
            if (feet >= 600) {
                sb.append(roundTo(feet, 50));
            } else if (feet >= 400) {
                sb.append(roundTo(feet, 25));
            } else if (feet >= 200) {
                sb.append(roundTo(feet, 10));
            } else if (feet >= 100) {
                sb.append(roundTo(feet, 5));
            } else {
                sb.append(feet);
            }
            sb.append(" ft");
        }
    }

    private static void appendYards(int m, StringBuffer sb) {
        int miles = (m * 100) / 1609;
        if (miles > 1000) {
            sb.append(roundTo(miles, 100) / 100);
            sb.append(" mi");
        } else if (miles > 50) {
            int miles2 = roundTo(miles, 10);
            sb.append(miles2 / 100);
            sb.append(".");
            sb.append((miles2 % 100) / 10);
            sb.append(" mi");
        } else {
            // m * 109 / 100 is yards; e.g. 300 m gives 327 yards, printed as "330 yds".
            int yards = (m * 109) / 100;
            if (yards >= 200) {
                sb.append(roundTo(yards, 10));
            } else if (yards >= 50) {
                sb.append(roundTo(yards, 5));
            } else {
                sb.append(yards);
            }
            sb.append(" yds");
        }
    }

    private static void appendMetricDistance(int m, StringBuffer sb) {
        if (m < 10) {
            sb.append(m);
            sb.append(" m");
        } else if (m < 100) {
            sb.append(roundTo(m, 5));
            sb.append(" m");
        } else if (m + 5 < 1000) {
            sb.append(roundTo(m, 10));
            sb.append(" m");
        } else if (m + 50 < 10000) {
            // km holds tenths of a kilometre; e.g. 2345 m rounds to 2300, giving 23 and "2.3 km".
            int km = roundTo(m, 100) / 100;
            sb.append(km / 10);
            sb.append(".");
            sb.append(km % 10);
            sb.append(" km");
        } else {
            sb.append(roundTo(m, 1000) / 1000);
            sb.append(" km");
        }
    }

    private static void appendKmh(String metersPerSecond, StringBuffer sb) {
        // Multiplying by 3.6 turns m/s into km/h, e.g. "5" gives 18.
        sb.append((int) (Float.parseFloat(metersPerSecond) * 3.6d));
        sb.append(" km/h");
    }

    private static void appendMph(String metersPerSecond, StringBuffer sb) {
        sb.append((int) (Float.parseFloat(metersPerSecond) * 2.2369363d));
        sb.append(" mph");
    }

    public static final int radiansToFixed(double rad) {
        // Multiplies by the same factor that fixedToRadians divides by, so the two invert each
        // other apart from truncation.
        return (int) (rad * 1.19304647111E7d);
    }

    public static final double fixedToRadians(int fixed) {
        return fixed / 1.19304647111E7d;
    }

    public static final double binaryAngleToRadians(int value) {
        // A full turn of 2*pi corresponds to 2^32, so signed int values from -2^31 to 2^31 - 1 map
        // to about -pi to pi.
        double a = value / 4.294967296E9d;
        return 6.283185307179586d * a;
    }

    public static final int radiansToBinaryAngle(double rad) {
        return (int) ((rad * 4.294967296E9d) / 6.283185307179586d);
    }

    // Flat-earth distance; the x difference is scaled by the cosine of the mean y.
    public static final int approxDistance(int originX, int originY, int pointX, int pointY) {
        // The y values are binary angles as read by binaryAngleToRadians; the result stays in the
        // units of the inputs and is truncated to an int.
        int meanLat = (originY + pointY) / 2;
        long dx = (long) ((pointX - originX) * Math.cos(binaryAngleToRadians(meanLat)));
        long dy = pointY - originY;
        return (int) Math.sqrt((dy * dy) + (dx * dx));
    }

    public static final float approxDistanceDegrees(int originX, int originY, int pointX, int pointY) {
        return approxDistance(originX, originY, pointX, pointY) * 0.009330692f;
    }

    public static final void appendTimeHms(int totalSeconds, StringBuffer sb) {
        // e.g. 3725 seconds append "1:02:05"; hours are not padded and may exceed 23.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - (hours * 3600)) / 60;
        int seconds = (totalSeconds - (hours * 3600)) - (minutes * 60);
        sb.append(hours);
        sb.append(':');
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        sb.append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
    }

    public static final void appendDuration(int totalSeconds, StringBuffer sb, boolean withSeconds) {
        // e.g. 3725 seconds append "1h 02m", or "1h 02m 05s" with withSeconds.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - (hours * 3600)) / 60;
        int seconds = (totalSeconds - (hours * 3600)) - (minutes * 60);
        sb.append(hours);
        sb.append("h ");
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes);
        sb.append("m");
        if (withSeconds) {
            sb.append(" ");
            if (seconds < 10) {
                sb.append('0');
            }
            sb.append(seconds);
            sb.append("s");
        }
    }

    public static final void appendDateTime(long epochMillis, StringBuffer sb) {
        // Calendar.getInstance uses the default time zone, so the text follows the device's zone.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(epochMillis));
        sb.append(DateFormatter.formatDate(c));
        sb.append(' ');
        appendClock(c, sb, true);
    }

    private static void appendClock(Calendar c, StringBuffer sb, boolean includeSeconds) {
        // HOUR_OF_DAY runs from 0 to 23 and each part is padded to two digits, e.g. "07:05:09".
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        int minute = c.get(Calendar.MINUTE);
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        if (includeSeconds) {
            sb.append(':');
            int second = c.get(Calendar.SECOND);
            if (second < 10) {
                sb.append('0');
            }
            sb.append(second);
        }
    }

    public static final void appendTime(long epochMillis, StringBuffer sb, boolean includeSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(epochMillis));
        appendClock(c, sb, includeSeconds);
    }

    public static final String truncateToWidth(String text, int maxWidth, Font font) {
        if (text == null || font == null) {
            return "";
        }
        String ellipsis = "...";
        int ellipsisWidth = font.stringWidth("...");
        char[] textData = text.toCharArray();
        int len = textData.length;
        // Text that fits is returned as is; otherwise characters are dropped from the end until
        // the prefix plus "..." fits in maxWidth.
        if (font.charsWidth(textData, 0, len) > maxWidth) {
            do {
                len--;
            } while (font.charsWidth(textData, 0, len) > maxWidth - ellipsisWidth);
            StringBuffer result = new StringBuffer(len + "...".length());
            result.append(textData, 0, len);
            result.append(ellipsis);
            return result.toString();
        }
        return text;
    }

    public static final String extractHost(String url) {
        int pos = url.indexOf("/");
        if (pos != -1) {
            pos += 2;
        } else {
            pos = 0;
        }
        // Host runs up to the next colon (the port) or to the end of the string, and stops at a
        // slash that starts a path.
        String host = url.substring(pos, url.indexOf(":", pos) != -1 ? url.indexOf(":", pos) : url.length());
        return host.indexOf('/') != -1 ? host.substring(0, host.indexOf('/')) : host;
    }
}
