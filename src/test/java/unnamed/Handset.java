package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** What tests outside the started program need of the phone: its fonts. */
final class Handset {

    private Handset() {
    }

    /**
     * A font measured as on the emulator's J2SE device (its device, once one is set up). The
     * device gets the context Headless gives its own, so a program started later runs on it.
     */
    static synchronized Font font() {
        // Only builds a device when none is set. An existing device is kept, and one set here is
        // used by a program started later.
        if (DeviceFactory.getDevice() == null) {
            final FontManager fonts = new J2SEFontManager();
            J2SEDevice device = new J2SEDevice();
            device.init(new EmulatorContext() {
                private DeviceDisplay display;
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                // The display is created once, on first request, with this context. The lock keeps
                // two threads from each creating one.
                public synchronized DeviceDisplay getDeviceDisplay() {
                    if (display == null) {
                        display = new J2SEDeviceDisplay(this);
                    }
                    return display;
                }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources come from the test classpath.
                public InputStream getResourceAsStream(String name) { return Handset.class.getResourceAsStream(name); }
                // Platform requests are declined.
                public boolean platformRequest(String url) { return false; }
            });
            DeviceFactory.setDevice(device);
        }
        // The small plain system font, as measured on the J2SE device.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
