package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the stand-in server and the MIDlet (headless MicroEmulator, a fresh in-memory record
 * store, the JAD's properties, the 240x320 phone) in this JVM, once, registers it, and works its
 * screens as a user does, by the phone's keys (the emulator as the agent corrects it), each handled
 * on the emulator's event thread before the next. Labels and titles are the string
 * table's texts, "[id]". The MIDlet's classes live in the emulator's class loader: this class
 * sees the program through lcdui (InProgram runs checks inside it).
 */
public final class Emulator {
    /**
     * The server and MIDlet threads are launched once per JVM. This is set before launching, so a
     * call after a failed start does not launch again.
     */
    private static boolean started;
    /**
     * Set only after the main menu was reached; later calls return it at once.
     */
    private static String mainMenu;

    /**
     * Starts the program once and, where it starts without a login, registers it as a fresh install
     * does (page 17, the activation code form 15, the registration on page 13); returns the main
     * menu it then shows.
     */
    public static synchronized String start() throws InterruptedException {
        if (mainMenu != null) {
            return mainMenu;
        }
        if (!started) {
            started = true;
            // Maven names the hosts file in surefire's argLine; other runs get it here, before any lookup.
            if (System.getProperty("jdk.net.hosts.file") == null) {
                System.setProperty("jdk.net.hosts.file", "../stubs/hosts");
            }
            // The phone's own number on the stand-in SMS network.
            if (System.getProperty("wmmg.sms.number") == null) {
                System.setProperty("wmmg.sms.number", "+46701234567");
            }
            // A server failure is only printed. Later waits fail if nothing answers.
            daemon(() -> {
                try {
                    navserver.NavServer.main(new String[0]);
                } catch (Exception e) {
                    System.out.println("stand-in server not started here: " + e);
                }
            });
            // A head start for the server before the MIDlet's first request.
            Thread.sleep(500);
            daemon(() -> org.microemu.app.Headless.main(new String[] {"--device", "phonefix/device.xml", "--impl", "smsnet.SmsNetwork", "--propertiesjad", "../src/main/jad/wmmg.jad", "wmmg.MIDletBoot"}));
        }
        // Either the registration prompt or the main menu, whichever the program shows first.
        if (waitFor("[302]", "title=[396]").indexOf("[302]") >= 0) {
            command("[5]");
            waitFor("title=[5]");
            type(0, "ABC123");
            command("[132]");
        }
        mainMenu = waitFor("title=[396]");
        // The settings batch sent after the registration brings the user capabilities, whose
        // arrival shows the main menu once more (RequestTask type 4 -> ScreenController.retryConnect),
        // and the search descriptor: wait for both, so that the first page a test opens stays and
        // searches work.
        for (int i = 0; settings("userRights") == null || settings("searchDescriptor") == null; i++) {
            if (i == 300) {
                throw new AssertionError("no user capabilities or search descriptor from the server");
            }
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return mainMenu;
    }

    /** A field of the program's Settings. */
    private static Object settings(String field) {
        try {
            // Loaded through the MIDlet's class loader. The test's own loader would give another
            // Settings class with another instance.
            Class settings = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.Settings");
            return settings.getField(field).get(settings.getMethod("getInstance").invoke(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // Null until the MIDlet has a display.
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /**
     * The current screen as text: class, title, Alert text, Form items, List rows, commands; read on
     * the event thread, which changes them.
     */
    public static String describe() throws InterruptedException {
        if (display() == null) {
            return "none";
        }
        String[] shown = new String[1];
        onEventThread(() -> shown[0] = shownNow());
        return shown[0];
    }

    private static String shownNow() {
        Displayable d = current();
        if (d == null) {
            return "none";
        }
        StringBuffer sb = new StringBuffer(d.getClass().getName() + " title=" + d.getTitle());
        if (d instanceof Alert) {
            sb.append(" text=" + ((Alert) d).getString());
        }
        if (d instanceof TextBox) {
            sb.append(" =" + ((TextBox) d).getString());
        }
        // The instanceof in the condition makes the loop run only on a Form.
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
            Item it = ((Form) d).get(i);
            sb.append("\n item " + i + " " + it.getClass().getSimpleName() + " " + it.getLabel());
            if (it instanceof StringItem) {
                sb.append(": " + ((StringItem) it).getText());
            }
            if (it instanceof TextField) {
                sb.append(" =" + ((TextField) it).getString());
            }
            // Item's commands are private in the emulator's lcdui, so they are read by reflection
            // by field name.
            Vector ic = (Vector) field(Item.class, "commands", it);
            for (int j = 0; j < ic.size(); j++) {
                sb.append(" {" + ((Command) ic.elementAt(j)).getLabel() + "}");
            }
        }
        for (int i = 0; d instanceof List && i < ((List) d).size(); i++) {
            sb.append("\n row " + i + " " + ((List) d).getString(i));
        }
        Vector cs = commands(d);
        for (int i = 0; i < cs.size(); i++) {
            sb.append("\n command " + i + " " + ((Command) cs.elementAt(i)).getLabel());
        }
        return sb.toString();
    }

    /** Waits up to 30 s for the screen's description to contain one of the texts; returns it. */
    public static String waitFor(String... texts) throws InterruptedException {
        for (int i = 0; ; i++) {
            String s = describe();
            for (String text : texts) {
                if (s.indexOf(text) >= 0) {
                    return s;
                }
            }
            // About 30 s in 100 ms polls before giving up with the last screen seen.
            if (i == 300) {
                throw new AssertionError("no \"" + String.join("\" or \"", texts) + "\" on " + s);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Chooses the current screen's command with this label as a user does: the soft key that holds
     * it, or else the soft key that opens the menu, then the menu's row.
     */
    public static void command(String label) throws InterruptedException {
        // An empty run on the event thread lets pending screen changes land before the soft keys
        // are read.
        onEventThread(() -> { });   // the soft keys are set
        String menu = null;
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++) {
            SoftButton b = (SoftButton) buttons.elementAt(i);
            Command c = b.getType() == SoftButton.TYPE_COMMAND ? b.getCommand() : null;
            // Compared by identity with the emulator's own menu command.
            if (c == CommandManager.CMD_MENU) {
                menu = b.getName();
            } else if (c != null && label.equals(c.getLabel())) {
                key(b.getName());
                return;
            }
        }
        if (menu == null) {
            throw new AssertionError("no command " + label + " on " + describe());
        }
        // Taken before the menu opens, so a failure names the screen the command was sought on.
        String shown = describe();
        key(menu);
        // The newline makes the title exactly "Menu".
        waitFor("List title=Menu\n");
        List rows = (List) current();
        for (int i = 0; i < rows.size(); i++) {
            if (label.equals(rows.getString(i))) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /**
     * Moves the focus to the current Form's item at this index by the arrow keys, then chooses its
     * command with this label, or with none the item's default command by the select key.
     */
    public static void item(int index, String label) throws InterruptedException {
        Form form = (Form) current();
        // The focus index is private to Form. Fifty presses is the limit for an item that never
        // takes focus.
        for (int i = 0; ((Integer) field(Form.class, "focusItemIndex", form)).intValue() != index; i++) {
            if (i == 50) {
                throw new AssertionError("item " + index + " takes no focus on " + describe());
            }
            key(((Integer) field(Form.class, "focusItemIndex", form)).intValue() < index ? "DOWN" : "UP");
        }
        if (label == null) {
            key("SELECT");
        } else {
            command(label);
        }
    }

    /** Highlights a row of the current List by the arrow keys and presses the select key. */
    public static void select(int row) throws InterruptedException {
        List l = (List) current();
        Object rows = field(List.class, "choiceGroup", l);
        // Up to 100 presses before the row counts as unreachable.
        for (int i = 0; ((Integer) field(ChoiceGroup.class, "highlightedItemIndex", rows)).intValue() != row; i++) {
            if (i == 100) {
                throw new AssertionError("row " + row + " not reached on " + describe());
            }
            key(((Integer) field(ChoiceGroup.class, "highlightedItemIndex", rows)).intValue() < row ? "DOWN" : "UP");
        }
        key("SELECT");
    }

    /**
     * Presses and releases the phone's key with this name ("SOFT1", "SOFT2", "SELECT", "UP", "DOWN",
     * ...) as the emulator's keyboard does, and waits until the emulator has handled it.
     */
    public static void key(String name) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                // Press and release are in one run, so no other event falls between them.
                onEventThread(() -> {
                    input.buttonPressed(b, '\0');
                    input.buttonReleased(b, '\0');
                });
                onEventThread(() -> { });   // a soft key's command, posted by the key
                onEventThread(() -> { });   // the screen it shows
                return;
            }
        }
        throw new AssertionError("no key " + name);
    }

    /** Types the text into the current TextBox, or into the Form's item at this index. */
    public static void type(int item, String text) throws InterruptedException {
        Displayable d = current();
        // Text is set on the event thread, which also reads it. With a TextBox the item index is
        // not used.
        onEventThread(() -> {
            if (d instanceof TextBox) {
                ((TextBox) d).setString(text);
            } else {
                ((TextField) ((Form) d).get(item)).setString(text);
            }
        });
    }

    /**
     * Holds a key (a digit's char code, or a negative soft/arrow key code) down for this long (the
     * map pans and zooms while a key is held), then releases it.
     */
    public static void hold(int code, long millis) throws InterruptedException {
        onEventThread(() -> display().keyPressed(code));
        // The sleep is off the event thread, so the emulator keeps handling the held key
        // meanwhile.
        Thread.sleep(millis);
        onEventThread(() -> display().keyReleased(code));
    }

    /** Runs the action where the emulator delivers a user's input, waits for it, rethrows its failure. */
    private static void onEventThread(Runnable action) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        boolean[] done = new boolean[1];
        // callSerially runs the action after the events already posted. The arrays carry the
        // result out of the lambda.
        display().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            // Up to 30 waits of 1 s. The flag is checked again after each wait, so an early wakeup
            // does not end it.
            for (int i = 0; !done[0]; i++) {
                if (i == 30) {
                    throw new AssertionError("the emulator's event thread handles nothing");
                }
                done.wait(1000);
            }
        }
        if (thrown[0] != null) {
            // The action's failure surfaces on the calling thread, wrapped because Runnable cannot
            // throw checked exceptions.
            throw new RuntimeException(thrown[0]);
        }
    }

    private static Vector commands(Displayable d) {
        try {
            // getCommands is not public in the emulator's Displayable.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Class c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
