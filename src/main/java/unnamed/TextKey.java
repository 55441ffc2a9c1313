/*
 * Holds a key whose text is a byte array decoded with the platform default charset and trimmed,
 * plus index, text offset and capacity values and a valid flag. Keys compare by that text, and
 * copyFrom and swapWith move all state from or with another key.
 */
package unnamed;

public class TextKey {
  public byte[] bytes;
  public int index;
  public int textOffset;
  public int capacity;
  public boolean valid;

  public TextKey() {
    this.bytes = null;
    this.index = Integer.MAX_VALUE;
    this.textOffset = Integer.MAX_VALUE;
    this.capacity = 0;
    this.valid = false;
  }

  /**
   * An invalid key makes text() null, so either comparison then throws NullPointerException.
   */
  public final boolean isBefore(String text) {
    return this.text().compareTo(text) < 0;
  }

  public static final boolean isBeforeKey(String aText, TextKey key) {
    return aText.compareTo(key.text()) < 0;
  }

  public final void copyFrom(TextKey aKey) {
    this.bytes = new byte[aKey.bytes.length];
    System.arraycopy(aKey.bytes, 0, this.bytes, 0, this.bytes.length);
    this.capacity = aKey.capacity;
    this.index = aKey.index;
    this.textOffset = aKey.textOffset;
    this.valid = aKey.valid;
  }

  /**
   * When both keys have bytes, contents are swapped in place over this key's length, so aKey.bytes
   * must be at least that long and any extra tail stays with aKey; when this key has none, it gets
   * a copy and aKey keeps its own.
   */
  public final void swapWith(TextKey aKey) {
    if(this.bytes == null) {
      this.bytes = new byte[aKey.bytes.length];
      System.arraycopy(aKey.bytes, 0, this.bytes, 0, aKey.bytes.length);
    } else {
      byte[] oldBytes = new byte[this.bytes.length];
      System.arraycopy(this.bytes, 0, oldBytes, 0, this.bytes.length);
      System.arraycopy(aKey.bytes, 0, this.bytes, 0, this.bytes.length);
      System.arraycopy(oldBytes, 0, aKey.bytes, 0, oldBytes.length);
    }

    int oldIndex = this.index;
    this.index = aKey.index;
    aKey.index = oldIndex;
    int oldTextOffset = this.textOffset;
    this.textOffset = aKey.textOffset;
    aKey.textOffset = oldTextOffset;
    int oldCapacity = this.capacity;
    this.capacity = aKey.capacity;
    aKey.capacity = oldCapacity;
    boolean oldValid = this.valid;
    this.valid = aKey.valid;
    aKey.valid = oldValid;
  }

  public final String text() {
    return this.valid?new String(this.bytes).trim():null;
  }
}
