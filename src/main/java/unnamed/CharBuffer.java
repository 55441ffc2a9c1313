/*
 * A growable char array with a start..end window, used to collect characters and then compare or
 * parse the window without building a String. Text is appended at end, skip and setRange move the
 * window, and matches, parseInt and toString read only the chars from start up to end.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class CharBuffer{
    public char[] chars;
    private int start;
    private int end;

    public CharBuffer(int initialCapacity){
        this.chars = new char[initialCapacity];
        this.start = 0;
        this.end = 0;
    }

    public final void clear(){
        this.end = 0;
        this.start = 0;
    }

    public final void setRange(int start, int end){
        this.start = start;
        this.end = end;
    }

    public final CharBuffer skip(int amount){
        this.start += amount;
        return this;
    }

    /**
     * Grows when the next write index reaches the array length, and the new size is
     * requiredLength*4/3+4; for example, writing at index 3 of a 3-char array gives 8.
     */
    private void ensureCapacity(int requiredLength){
        if (requiredLength >= this.chars.length){
            final char[] newChars = new char[requiredLength * 4 / 3 + 4];
            System.arraycopy(this.chars, 0, newChars, 0, this.chars.length);
            this.chars = newChars;
            System.gc();
        }
    }

    public final void append(char ch){
        this.ensureCapacity(this.end);
        this.chars[this.end++] = ch;
    }

    /**
     * Equal window length is required first, so a null or different-length string is false without
     * scanning; chars are then compared from the last one backwards.
     */
    public final boolean matches(String str){
        if (str == null){
            return false;
        }
        final int length = this.end - this.start;
        if (str.length() == length){
            int index = this.end;
            int remaining = length;
            while (remaining != 0){
                if (str.charAt(--remaining) != this.chars[--index]){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final int indexOfAny(String[] strings){
        if (strings == null){
            return -1;
        }
        int i = strings.length;
        while (i != 0){
            if (this.matches(strings[--i])){
                return i;
            }
        }
        return -1;
    }

    public final boolean isTrue(){
        return this.matches("true");
    }

    /**
     * An empty buffer (end at 0) throws at once. A leading '-' is skipped and negates the result,
     * and any non-digit throws. Tracing "-12": value becomes 1, then 1*8+1*2+2 = 12, which is
     * returned as -12.
     */
    public final int parseInt() throws NumberFormatException{
        if (this.end == 0){
            throw new NumberFormatException();
        }
        int value = 0;
        boolean negative = false;
        int i = this.start;
        if (this.chars[i] == '-'){
            negative = true;
            ++i;
        }
        while (i != this.end){
            final int digit = Character.digit(this.chars[i], 10);
            if (digit < 0){
                throw new NumberFormatException();
            }
            if (value == 0){
                value = digit;
            } else{
                // value * 10 + digit
                value = ((value << 3) + (value << 1)) + digit;
            }
            ++i;
        }
        return negative ? -value : value;
    }

    public final int length(){
        return this.end - this.start;
    }

    public final String toString(){
        if (this.end != 0){
            return new String(this.chars, this.start, this.end - this.start);
        }
        return "";
    }

    /**
     * Null on either side counts as equal (0). Differing chars are compared in upper case, then as
     * lower case of those, and the lower-case difference is returned; for example, "abc" against
     * "ABD" gives 'c'-'d' = -1. When one string is a prefix of the other, the shorter one sorts
     * first.
     */
    public static final int compareIgnoreCase(String a, String b){
        if (a == null || b == null){
            return 0;
        }
        final int min = Math.min(a.length(), b.length());
        for (int i = 0; i < min; ++i){
            final char ca = a.charAt(i);
            final char cb = b.charAt(i);
            if (ca != cb){
                char ua = Character.toUpperCase(ca);
                final char ub = Character.toUpperCase(cb);
                if (ua != ub){
                    ua = Character.toLowerCase(ua);
                    final char lb = Character.toLowerCase(ub);
                    if (ua != lb){
                        return ua - lb;
                    }
                }
            }
        }
        return a.length() - b.length();
    }
}
