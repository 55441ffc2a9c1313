package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The program starts against the stand-in server; a fresh install's registration with an
 * activation code comes back with a user id and a token and opens the main menu. The work threads
 * the start sets up take urgent work first.
 */
public class StartupTest {
    @Test
    public void registrationWithAnActivationCodeReachesTheMainMenu() throws Exception {
        String menu = Emulator.start();
        // Rows past the fifth are not checked.
        assertTrue(menu, menu.startsWith("javax.microedition.lcdui.List title=[396]\n row 0 [219]\n row 1 [32]\n"
                + " row 2 [430]\n row 3 [35]\n row 4 [94]\n"));
        InProgram.run(UserId.class);
    }

    /** The activation reply's uin and auth_token are the stored login. */
    public static final class UserId extends InProgram.Check {
        void check() {
            UserDataStore user = UserDataStore.getInstance();
            // The login must be a positive decimal number; anything else fails in parseLong.
            assertTrue(user.login, user.login.length() > 0 && Long.parseLong(user.login) > 0);
            assertTrue(user.password, user.password.length() >= 2);
        }
    }

    /** The work threads take an urgent task before the normal ones queued ahead of it. */
    @Test
    public void urgentWorkGoesBeforeQueuedNormalWork() throws Exception {
        // With one thread, tasks run strictly in the order they leave the queue.
        WorkScheduler scheduler = new WorkScheduler(1, Integer.MAX_VALUE);
        CountDownLatch busy = new CountDownLatch(1);
        StringBuffer order = new StringBuffer();
        // This task holds the only thread until the latch opens, so the next two queue up behind
        // it.
        scheduler.schedule(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        }, (byte) 0);
        scheduler.schedule(() -> order.append("normal "), (byte) 0);
        scheduler.schedule(() -> order.append("urgent "), (byte) 1);
        busy.countDown();
        // Waits up to 50 x 100 ms for both appends; "urgent normal " is 14 characters.
        for (int i = 0; i < 50 && order.length() < 14; i++) {
            Thread.sleep(100);
        }
        scheduler.shutdown();
        assertEquals("urgent normal ", order.toString());
    }
}
