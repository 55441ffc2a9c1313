package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Runs a check inside the started program. The MIDlet's class loader loads the check class from
 * the test classpath, so the check works on the program's own objects (its Settings, stores,
 * screens and resources), not on an unstarted copy of the classes.
 */
final class InProgram {

    static void run(Class check) throws Exception {
        run(check, null);
    }

    /**
     * The check is built with the argument when there is one. Code inside the program shares only
     * the JVM's and the javax classes with the test: it has its own copies of the emulator's.
     */
    static void run(Class check, Object argument) throws Exception {
        Emulator.start();
        load(check, argument).run();
    }

    private static Runnable load(Class c, Object argument) throws Exception {
        // The MIDlet's loader defines the check class, so its references to Settings, screens and
        // stores resolve to the running program's classes, not the test's.
        ClassLoader program = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Class inside = program.loadClass(c.getName());
        if (argument == null) {
            return (Runnable) inside.newInstance();
        }
        // The argument goes in as Object because only JVM and javax classes are shared across the
        // two loaders; the check needs a public constructor taking Object.
        return (Runnable) inside.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {argument});
    }

    /**
     * Inside the program: waits until the display shows an alert, or until it shows none (the
     * display changes on the emulator's event thread); returns what it shows.
     */
    static Displayable shown(boolean alert) throws InterruptedException {
        Display display = ((AppScreen) Settings.getInstance().screenController).display;
        // Up to 50 polls of 100 ms, about 5 s; the loop stops once "is an Alert" equals the wanted
        // value.
        for (int i = 0; i < 50 && display.getCurrent() instanceof Alert != alert; i++) {
            Thread.sleep(100);
        }
        assertEquals(Boolean.valueOf(alert), Boolean.valueOf(display.getCurrent() instanceof Alert));
        return display.getCurrent();
    }

    /** A check run inside the program, on its Settings, resources and threads; what it throws fails the test. */
    abstract static class Check implements Runnable {
        public final void run() {
            try {
                check();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        abstract void check() throws Exception;
    }
}
