package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The program starts against the stand-in server; a fresh install's registration with an
 * activation code comes back with a user id and opens the main menu.
 */
public class StartupTest {
    @Test
    public void registrationWithAnActivationCodeReachesTheMainMenu() throws Exception {
        String menu = Emulator.start();
        assertTrue(menu, menu.startsWith("javax.microedition.lcdui.List title=[396]\n row 0 [219]\n row 1 [32]\n"
                + " row 2 [430]\n row 3 [35]\n row 4 [94]\n"));
        InProgram.run(UserId.class);
    }

    public static final class UserId implements Runnable {
        public void run() {
            String login = UserDataStore.getInstance().login;
            assertTrue(login, login.length() > 0 && Long.parseLong(login) > 0);
        }
    }
}
