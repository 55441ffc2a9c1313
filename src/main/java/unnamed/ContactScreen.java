/*
 * Keeps the contact-selection state in static fields shared by every instance. onRestore fills
 * them from a mode code, then records that mode as pageId and lastMode. Any key passed to
 * handleInput leaves the page through goBack.
 */
package unnamed;

import javax.microedition.pim.Contact;

public abstract class ContactScreen extends BasePage {

  public static int state;
  public static int lastMode;
  public static int flags;
  public static int kind;
  public static int phase;
  public static int propertyKey;
  public static Contact[] contacts;
  public static Contact currentContact;
  public static String searchText;
  public static String lastSearch;

  public final void onRestore(int mode) {

    // Modes 0 and 20 set state 0 and flags 14, or 15 when the GPS has a fix. The other listed
    // modes set state 2 or 5 with fixed flags, kind and phase; modes 12, 14 and 16 keep the
    // earlier flags. An unlisted mode changes none of these statics.
    switch (mode) {
      case 0:
      case 20:
        ContactScreen.flags = 14;
        if (GpsReceiver.getInstance().hasFix())
          ContactScreen.flags |= 1;
        ContactScreen.state = 0;
        break;

      case 3:
        ContactScreen.flags = 8;
        ContactScreen.kind = 4;
        ContactScreen.phase = 1;
        ContactScreen.state = 2;
        break;

      case 2:
        ContactScreen.flags = 2;
        ContactScreen.kind = 2;
        ContactScreen.phase = 1;
        ContactScreen.state = 5;
        break;

      case 1:
      case 5:
        ContactScreen.flags = 16;
        ContactScreen.kind = 5;
        ContactScreen.phase = 1;
        ContactScreen.state = 5;
        break;

      case 12:
      case 14:
      case 16:
        ContactScreen.kind = 6;
        ContactScreen.phase = 1;
        ContactScreen.state = 5;
        break;

      case 18:
        ContactScreen.flags = 1;
        ContactScreen.kind = 1;
        ContactScreen.phase = 1;
        ContactScreen.state = 5;
        break;
    }
    pageId = mode;
    lastMode = mode;
  }

  public final boolean handleInput(int keyCode) {
    goBack();
    return false;
  }

  public void onHide() {
  }
}
