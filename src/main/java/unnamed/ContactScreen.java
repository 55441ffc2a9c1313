package unnamed;

import javax.microedition.pim.Contact;

public abstract class ContactScreen extends BasePage {

  public static int selectionMode;
  public static int lastMode;
  public static int flags;
  public static int maxItems;
  public static int sortOrder;
  public static int filterMode;
  public static Contact[] contacts;
  public static Contact currentContact;
  public static String searchText;
  public static String lastSearch;

  /**
   * Sets the static contact query parameters for the given mode. Modes 12, 14 and 16 keep the
   * previous flags, and unlisted modes change nothing but the stored mode.
   */
  public final void onRestore(int mode) {

    switch (mode) {
      case 0:
      case 20:
        ContactScreen.flags = 14;
        // Bit 1 is added to the base flags of 14 only when the receiver has a fix.
        if (GpsReceiver.getInstance().hasFix())
          ContactScreen.flags |= 1;
        ContactScreen.selectionMode = 0;
        break;

      case 3:
        ContactScreen.flags = 8;
        ContactScreen.maxItems = 4;
        ContactScreen.sortOrder = 1;
        ContactScreen.selectionMode = 2;
        break;

      case 2:
        ContactScreen.flags = 2;
        ContactScreen.maxItems = 2;
        ContactScreen.sortOrder = 1;
        ContactScreen.selectionMode = 5;
        break;

      case 1:
      case 5:
        ContactScreen.flags = 16;
        ContactScreen.maxItems = 5;
        ContactScreen.sortOrder = 1;
        ContactScreen.selectionMode = 5;
        break;

      case 12:
      case 14:
      case 16:
        ContactScreen.maxItems = 6;
        ContactScreen.sortOrder = 1;
        ContactScreen.selectionMode = 5;
        break;

      case 18:
        ContactScreen.flags = 1;
        ContactScreen.maxItems = 1;
        ContactScreen.sortOrder = 1;
        ContactScreen.selectionMode = 5;
        break;
    }
    menuState = mode;
    lastMode = mode;
  }

  /**
   * Any key leaves the screen; returning false means the key is consumed.
   */
  public final boolean handleKey(int keyCode) {
    exit();
    return false;
  }

  public void onHide() {
  }
}
