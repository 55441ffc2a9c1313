package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The activation page (15) as the program builds it: what it takes before it hands the entry to
 * the registration (unpaid: an activation code) or to the login (paid: a user name and a password
 * of at least five characters).
 */
public class RegistrationTest {

    @Test
    public void entriesAreCheckedBeforeRegistrationOrLogin() throws Exception {
        InProgram.run(Rules.class);
    }

    public static final class Rules extends InProgram.Check {
        private final Settings settings = Settings.getInstance();

        void check() throws Exception {
            // Saved before each failed submit so that rejected() can check nothing was assigned.
            String name = settings.contactName;
            int job = settings.menuIndex;
            // An empty activation code is refused.
            submit("", null);
            rejected(name, job);

            submit("AB12CD", null);
            assertEquals("AB12CD", settings.contactName);
            // The unpaid page has no password field, so nothing is stored in contactPhone.
            assertNull(settings.contactPhone);
            assertEquals(22, settings.menuIndex);
            cancelWork();

            // Paid mode is set only for this part and is always reset in the finally.
            Licence.setPaidForTest(true);
            try {
                name = settings.contactName;
                job = settings.menuIndex;
                // "1234" is four characters, one under the minimum, so it is refused. "12345"
                // below is accepted.
                submit("user7", "1234");
                rejected(name, job);

                submit("user7", "12345");
                assertEquals("user7", settings.contactName);
                assertEquals("12345", settings.contactPhone);
                assertEquals(21, settings.menuIndex);
                cancelWork();
            } finally {
                Licence.setPaidForTest(false);
            }
        }

        /** A new page 15 with the entries typed in (the password field only where it has one). */
        private void submit(String code, String password) {
            ActivationBase page = (ActivationBase) settings.screenController.createPage(15);
            Form form = (Form) page.getDisplayable();
            // The unpaid page has only the code field. The paid page adds the password field.
            assertEquals(password == null ? 1 : 2, form.size());
            ((TextField) form.get(0)).setString(code);
            if (password != null) {
                ((TextField) form.get(1)).setString(password);
            }
            page.submit();
        }

        /**
         * The entry went on to the work page (13): cancelled there at once, as a user may, before
         * its request starts (it waits 200 ms for that), so no server sees the test's entries.
         */
        private void cancelWork() {
            // Page 13 is the work page, where the entry goes once accepted.
            FormScreen work = (FormScreen) settings.screenController.screens[13];
            work.commandAction(Commands.cancelCommand, work.getDisplayable());
        }

        /** The entry error is shown and nothing is handed on. */
        private void rejected(String name, int job) throws InterruptedException {
            // The shown page must carry string 10 as its title, the entry error.
            assertEquals(settings.platform.getString((short) 10), InProgram.shown(true).getTitle());
            // assertSame: the very same object, so no new name was stored.
            assertSame(name, settings.contactName);
            assertEquals(job, settings.menuIndex);
            // Goes back to the page below the error before the next entry.
            settings.screenController.onPageShown(ScreenController.currentScreen);
            InProgram.shown(false);
        }
    }
}
