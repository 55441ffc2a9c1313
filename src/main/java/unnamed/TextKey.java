package unnamed;

/**
 * Byte-backed text key; its text is only available while valid is set.
 */
public class TextKey {
  public byte[] bytes;
  public int first;
  public int last;
  public int offset;
  public boolean valid;

  public TextKey() {
    this.bytes = null;
    this.first = Integer.MAX_VALUE;
    this.last = Integer.MAX_VALUE;
    this.offset = 0;
    this.valid = false;
  }

  public final boolean isBefore(String tc) {
    return this.text().compareTo(tc) < 0;
  }

  public static final boolean isBeforeKey(String aText, TextKey key) {
    return aText.compareTo(key.text()) < 0;
  }

  /**
   * Deep copy: the bytes are copied so later changes to either key stay separate.
   */
  public final void copyFrom(TextKey aKey) {
    this.bytes = new byte[aKey.bytes.length];
    System.arraycopy(aKey.bytes, 0, this.bytes, 0, this.bytes.length);
    this.offset = aKey.offset;
    this.first = aKey.first;
    this.last = aKey.last;
    this.valid = aKey.valid;
  }

  /**
   * Swaps contents; when both have bytes, only this key's length is copied both ways, so both
   * arrays must be at least that long.
   */
  public final void swapWith(TextKey aKey) {
    if(this.bytes == null) {
      this.bytes = new byte[aKey.bytes.length];
      System.arraycopy(aKey.bytes, 0, this.bytes, 0, aKey.bytes.length);
    } else {
      byte[] t = new byte[this.bytes.length];
      System.arraycopy(this.bytes, 0, t, 0, this.bytes.length);
      System.arraycopy(aKey.bytes, 0, this.bytes, 0, this.bytes.length);
      System.arraycopy(t, 0, aKey.bytes, 0, t.length);
    }

    int tf = this.first;
    this.first = aKey.first;
    aKey.first = tf;
    int tl = this.last;
    this.last = aKey.last;
    aKey.last = tl;
    int to = this.offset;
    this.offset = aKey.offset;
    aKey.offset = to;
    boolean tv = this.valid;
    this.valid = aKey.valid;
    aKey.valid = tv;
  }

  public final String text() {
    // Bytes are decoded with the platform default charset and trimmed, so padding spaces do not
    // affect comparisons.
    return this.valid?new String(this.bytes).trim():null;
  }
}
