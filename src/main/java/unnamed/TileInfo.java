/*
 * Describes one map point with a fixed kind, position, label, exit number, visibility and group.
 * It also carries changeable zoom limits, distance, time and length values, and next/prev links.
 * toIconIndex maps a kind to an icon index, and isSpecialKind picks out kinds 0, 2, 16, 24 and 25.
 */
package unnamed;

public final class TileInfo {
  public final int kind;

  private final int category;

  public final int exitNumber;

  public final int latitude;

  public final boolean visible;

  public final int longitude;

  public final String label;

  public TileInfo next;

  public TileInfo prev;

  public int iconCode;

  public int distance;

  public int time;

  public int length;

  public final boolean isSpecialKind() {
    // Kinds 0, 2 and 16 share icon 13 in toIconIndex, while 24 and 25 have icons 26 and 27.
    if (kind != 0 && kind != 24 && kind != 25 && kind != 2 && kind != 16) {
      return false;
    }
    return true;
  }

  public int minZoom;

  public int maxZoom;

  public final int groupId;

  /**
   * Built when the class is first initialised, from the Settings singleton's platform string
   * table, so Settings.getInstance() must already work before TileInfo is first used.
   */
  private static final String suffix = new StringBuffer().append(" ").append(Settings.getInstance().platform.getString((short) 264)).toString();

  static {
    suffix.substring(2);
  }

  /**
   * The constructor takes maxZoom before minZoom, the reverse of the field order.
   */
  public TileInfo(int kind, String label, int category, int exitNumber, boolean visible, int latitude, int longitude, int maxZoom, int minZoom, int groupId) {
    this.kind = kind;
    this.category = category;
    this.exitNumber = exitNumber;
    this.visible = visible;
    this.latitude = latitude;
    this.longitude = longitude;
    this.label = label;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
    this.groupId = groupId;
  }

  /**
   * Every kind from 0 to 29 has an index, and any other kind gives -1. Several kinds share one:
   * 14, 15 and 28 all give 2, and 6 and 10 give 5.
   */
  public static final int toIconIndex(int kind) {
    switch (kind) {
      default:
        return -1;

      case 0:
      case 2:
      case 16:
        return 13;

      case 1:
      case 3:
        return 14;

      case 4:
        return 8;

      case 5:
        return 9;

      case 6:
      case 10:
        return 5;

      case 7:
        return 10;

      case 8:
        return 11;

      case 9:
        return 12;

      case 11:
        return 19;

      case 12:
      case 22:
        return 3;

      case 13:
      case 23:
        return 4;

      case 14:
      case 15:
      case 28:
        return 2;

      case 17:
        return 16;

      case 18:
        return 17;

      case 19:
        return 23;

      case 20:
        return 21;

      case 21:
        return 22;

      case 24:
        return 26;

      case 25:
        return 27;

      case 26:
        return 15;

      case 27:
        return 7;

      case 29:
        return 6;
    }
  }

}
