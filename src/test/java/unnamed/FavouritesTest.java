/*
 * Checks, inside the started program, that favourites created in the record list are kept in name
 * order and read back from the record store with their fields. It also checks that calling a
 * favourite's phone number yields a tel: request with the spaces taken out. Both checks run as
 * InProgram.Check classes, so they work on the program's own UserDataStore and Settings. The call
 * test collects every emulator message and looks for the tel: text there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The favourites the program keeps in the phone's record store: kept in name order, each read back
 * from its record; and the call to a favourite's phone number.
 */
public class FavouritesTest {

    @Test
    public void favouritesStayInNameOrderAndReadBackFromTheirRecords() throws Exception {
        InProgram.run(Order.class);
    }

    /** The number on a favourite's phone row is called with its spaces removed. */
    @Test
    public void favouritePhoneNumberIsCalledWithoutSpaces() throws Exception {
        // Each message text goes in on its own line. The append is locked because the listener can
        // be called while the test thread is reading the buffer.
        final StringBuffer requests = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                synchronized (requests) {
                    requests.append(text).append('\n');
                }
            }
        });
        InProgram.run(Call.class);
        // Polls up to 50 × 100 ms, about 5 s, because the request may arrive after run has
        // returned.
        for (int i = 0; i < 50 && requests.indexOf("tel:") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(requests.toString(), requests.indexOf("tel:") >= 0);
        // Takes the text from the first "tel:" to the end of its line, so later messages cannot
        // join the compared value.
        String call = requests.substring(requests.indexOf("tel:"));
        assertEquals("tel:07012345", call.substring(0, call.indexOf('\n')));
    }

    public static final class Order extends InProgram.Check {
        void check() throws Exception {
            UserDataStore store = UserDataStore.getInstance();
            RecordList list = store.loadFavorites();
            String[][] rows = {
                {"Phone", "+46 8 123", "phone_number"},
                {"Picture", "http://pictures/7", "image_url"},
                {"Hidden", "", "special_flag"},
            };
            // The expected order holds only if names compare without regard to case. In plain
            // String order "TP BETA" would come before "tp beta", and "TP Alpha" before both. The
            // two names that tie keep their creation order.
            ContactItem beta = list.createRecord("tp beta", "Second", 11, 22, null);
            // 1 << 30 is 1073741824 and -(1 << 29) is -536870912, so large and negative
            // coordinates must come back unchanged.
            ContactItem alpha = list.createRecord("TP Alpha", "First", 1 << 30, -(1 << 29), rows);
            ContactItem beta2 = list.createRecord("TP BETA", "Third", 33, 44, null);
            int first = list.items.indexOf(alpha);
            assertEquals(first + 1, list.items.indexOf(beta));
            assertEquals(first + 2, list.items.indexOf(beta2));
            assertTrue(list.removeRecord(beta));

            // A second load gives the favourites as read back from the store, not the objects
            // created above.
            RecordList read = store.loadFavorites();
            assertNull(find(read, "tp beta"));
            ContactItem a = find(read, "TP Alpha");
            assertEquals("First", a.getDescription());
            assertEquals(1 << 30, a.getLatitude());
            assertEquals(-(1 << 29), a.getLongitude());
            // The title is the value of the phone_number row and the label is the value of the
            // image_url row.
            assertEquals("+46 8 123", a.getTitle());
            assertEquals("http://pictures/7", a.getLabel());
            assertFalse(a.isSelected());
            // A favourite created with null rows reads back with null rows, not with an empty
            // array.
            assertNull(find(read, "TP BETA").getRows());
            // Removes the remaining test favourites so later loads do not see them. The return
            // values are not checked here.
            list.removeRecord(alpha);
            list.removeRecord(beta2);
        }
    }

    public static final class Call extends InProgram.Check {
        void check() {
            ContactItem shop = new ContactItem((byte) 1, 7, "Shop", "", 0, 0,
                    new String[][] {{"Phone", "070 12  34 5", "phone_number"}});
            // getTitle yields the phone row's value "070 12  34 5", which has a double space. The
            // call must turn it into 07012345.
            Settings.getInstance().screenController.callNumber(shop.getTitle());
        }
    }

    /**
     * Finds an item by its exact, case-sensitive name, so "tp beta" and "TP BETA" are told apart.
     * Returns null when no item matches.
     */
    static ContactItem find(RecordList list, String name) {
        for (int i = 0; i < list.count(); i++) {
            ContactItem item = (ContactItem) list.get(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
