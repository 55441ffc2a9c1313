package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import wmmg.MIDletBoot;

/** What tests outside the started program need of the phone. */
final class Handset {

    private Handset() {
    }

    /**
     * Settings outside the started program, built from a MIDlet as BootSequence builds it, with its
     * strings table: a MIDlet bridge with in-memory record stores, the JAD's properties and every
     * permission granted (an emulator already set up in this JVM is kept). IconLoader finds the
     * MIDlet's resources through the class "if" (MicroEmulator redirects the lookup as it loads the
     * MIDlet); if.class in the test resources is that empty class, so they resolve from the
     * classpath here too. The MIDlet is made on a thread of its own, so that this thread's MIDlet
     * context stays the started program's.
     */
    static synchronized Settings settings() throws Exception {
        if (Settings.getInstance() == null) {
            if (MIDletBridge.getMicroEmulator() == null) {
                final Properties jad = new Properties();
                InputStream in = new FileInputStream("../src/main/jad/wmmg.jad");
                try {
                    jad.load(in);
                } finally {
                    in.close();
                }
                final RecordStoreManager stores = new MemoryRecordStoreManager();
                MIDletBridge.setMicroEmulator(new MicroEmulator() {
                    public RecordStoreManager getRecordStoreManager() { return stores; }
                    public Launcher getLauncher() { return null; }
                    public String getAppProperty(String key) { return jad.getProperty(key); }
                    public InputStream getResourceAsStream(String name) { return Handset.class.getResourceAsStream(name); }
                    public void notifyDestroyed(MIDletContext context) { }
                    public void destroyMIDletContext(MIDletContext context) { }
                    public int checkPermission(String permission) { return 1; }
                    public boolean platformRequest(String url) { return false; }
                });
            }
            final MIDletBoot[] midlet = new MIDletBoot[1];
            Thread maker = new Thread() {
                public void run() {
                    midlet[0] = new MIDletBoot();
                }
            };
            maker.start();
            maker.join();
            ServerConnector connector = midlet[0].createUtils();
            IconLoader strings = new ImageBank();
            Settings.create(strings, connector, midlet[0],
                    new WorkScheduler(midlet[0].getRetryCount(), midlet[0].getMaxRetries()), UserDataStore.create(connector));
            strings.loadStrings();
        }
        return Settings.getInstance();
    }

    /**
     * A font measured as on the emulator's J2SE device (its device, once one is set up). The
     * device gets the context Headless gives its own, so a program started later runs on it.
     */
    static synchronized Font font() {
        if (DeviceFactory.getDevice() == null) {
            final FontManager fonts = new J2SEFontManager();
            J2SEDevice device = new J2SEDevice();
            device.init(new EmulatorContext() {
                private DeviceDisplay display;
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public synchronized DeviceDisplay getDeviceDisplay() {
                    if (display == null) {
                        display = new J2SEDeviceDisplay(this);
                    }
                    return display;
                }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Handset.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
            DeviceFactory.setDevice(device);
        }
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * A check that InProgram runs inside the started program, on its Settings, resources and
     * threads; what it throws fails the test.
     */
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
