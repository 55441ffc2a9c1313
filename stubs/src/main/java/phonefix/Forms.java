package phonefix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.device.ui.DisplayableUI;

/** Not part of the program: what the emulator's classes, as PhoneAgent corrects them, call. */
public final class Forms {

    private Forms() {
    }

    /**
     * The commands the soft keys offer for a screen: its own, and for a Form those of its focused
     * item too, as Form.getCommands gives them (item commands that reach the item's listener).
     */
    public static Vector menuCommands(Vector own, Displayable screen) {
        if (!(screen instanceof Form)) {
            return own;
        }
        try {
            Vector commands = (Vector) method(Displayable.class, "getCommands").invoke(screen);
            // in order of priority, as the soft keys take them (the item's after the screen's)
            Vector sorted = new Vector();
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                int at = sorted.size();
                while (at > 0 && c.getPriority() < ((Command) sorted.elementAt(at - 1)).getPriority()) {
                    at--;
                }
                sorted.insertElementAt(c, at);
            }
            Vector result = new Vector();
            for (int i = 0; i < sorted.size(); i++) {
                result.addElement(field(Command.class, "ui").get(sorted.elementAt(i)));
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * After a shown Form's items change, the focus stays on the item that has it; where that item
     * is gone, or none has it, the first item that can take it gets it, as when the Form is shown.
     * The soft keys follow. A Form not shown gets its focus when it is shown (index -2); where
     * it is being shown, its showNotify already past, the event thread sets the focus once it is.
     */
    public static void itemsChanged(final Form form) {
        try {
            final Field focus = field(Form.class, "focusItemIndex");
            if (!form.isShown()) {
                focus.setInt(form, -2);
                Display display = (Display) field(Displayable.class, "currentDisplay").get(form);
                if (display != null) {
                    display.callSerially(new Runnable() {
                        public void run() {
                            try {
                                if (form.isShown() && focus.getInt(form) == -2) {
                                    itemsChanged(form);
                                }
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    });
                }
                return;
            }
            Item[] items = (Item[]) field(Form.class, "items").get(form);
            int count = field(Form.class, "numOfItems").getInt(form);
            Method hasFocus = method(Item.class, "hasFocus");
            int focused = -1;
            for (int i = 0; i < count && focused < 0; i++) {
                if (((Boolean) hasFocus.invoke(items[i])).booleanValue()) {
                    focused = i;
                }
            }
            for (int i = 0; i < count && focused < 0; i++) {
                if (((Boolean) method(Item.class, "isFocusable").invoke(items[i])).booleanValue()) {
                    method(Item.class, "setFocus", Boolean.TYPE).invoke(items[i], Boolean.TRUE);
                    focused = i;
                }
            }
            focus.setInt(form, focused);
            // the soft keys are set on the event thread, where the emulator sets them
            final DisplayableUI ui = (DisplayableUI) field(Displayable.class, "ui").get(form);
            ((Display) field(Displayable.class, "currentDisplay").get(form)).callSerially(new Runnable() {
                public void run() {
                    if (form.isShown()) {
                        ui.showNotify();
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A soft key's command, given to the screen's listener on the event thread, after the input
     * before it, as a phone gives it; what it throws is printed, as the window's thread did.
     */
    public static void commandAction(final DisplayAccess access, final Command command, final Displayable screen) {
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    access.commandAction(command, screen);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Paints a Form's item; a focused ImageItem or StringItem gets a frame, as other items draw theirs. */
    public static int paint(Item item, Graphics g) {
        try {
            int height = ((Integer) method(Item.class, "paint", Graphics.class).invoke(item, g)).intValue();
            if ((item instanceof ImageItem || item instanceof StringItem)
                    && ((Boolean) method(Item.class, "hasFocus").invoke(item)).booleanValue()) {
                g.drawRect(0, 0, ((Displayable) field(Item.class, "owner").get(item)).getWidth() - 1, height - 1);
            }
            return height;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Method method(Class owner, String name, Class... parameters) throws NoSuchMethodException {
        Method m = owner.getDeclaredMethod(name, parameters);
        m.setAccessible(true);
        return m;
    }
}
