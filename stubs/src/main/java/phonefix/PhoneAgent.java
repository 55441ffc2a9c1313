package phonefix;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Not part of the program: a Java agent (given to the emulator's JVM with -javaagent) that corrects
 * MicroEmulator 2.0.4 where it falls short of a MIDP 2.0 phone, by rewriting its classes as they
 * load, with the ASM that microemulator-2.0.4.jar carries:
 * <ul>
 * <li>{@code Item.isFocusable()} is false for every ImageItem and StringItem, so an item with
 * commands never takes focus and FIRE never selects it: it answers true when the item has
 * commands.</li>
 * <li>{@code Item.setDefaultCommand} adds the command to the item's commands only when it is
 * already among them: it adds it when it is not.</li>
 * <li>The soft keys offer only a screen's own commands, never those of the Form item that has the
 * focus ({@code DisplayableImplUI.updateCommands}), and a move of the focus doesn't update them
 * ({@code Form.keyPressed}): they offer the focused item's commands too, and follow the focus.</li>
 * <li>A focused ImageItem or StringItem looks as it does without the focus: a frame marks it
 * ({@code Form.paintContent}).</li>
 * <li>A Form keeps the index of its focused item when its items change, so that after a deletion
 * the index names another item or none, and keys then act on it or fail ({@code Form.append},
 * {@code insert}, {@code set}, {@code delete}, {@code deleteAll}): the focus stays on its item,
 * or goes to the first item that can take it.</li>
 * <li>{@code J2SEInputMethod.buttonPressed} sends the soft keys of a full-screen Canvas as key
 * codes, never as its commands: a soft key that holds a command is that command in full-screen
 * mode too.</li>
 * <li>{@code J2SEInputMethod.buttonPressed} runs a soft key's command on the window's thread, beside
 * the event thread that shows screens and handles the other keys: the Select of the soft-key menu
 * sets the previous screen current, which the event thread may show at once, rebuilding the menu,
 * before the highlighted entry is read, so that the first entry runs or none; and a command that
 * changes a screen's commands as it shows another may leave the soft keys to the first. The command
 * is given to the screen's listener on the event thread, after the keys pressed before it.</li>
 * <li>{@code J2SEDisplayGraphics.drawRGB} copies the pixels into the image, ignoring their alpha,
 * the translation and the clip (a label over a map is an opaque box): they are drawn through the
 * Graphics, as on a phone.</li>
 * </ul>
 * The corrected classes call {@link Forms} and {@link Pixels}; this class names none of the emulator's classes, so
 * that they load after the agent is in place.
 */
public final class PhoneAgent implements ClassFileTransformer, Opcodes {

    private static final String ITEM = "javax/microedition/lcdui/Item";
    private static final String FORM = "javax/microedition/lcdui/Form";
    private static final String DISPLAYABLE_UI = "org/microemu/device/impl/ui/DisplayableImplUI";
    private static final String INPUT_METHOD = "org/microemu/device/j2se/J2SEInputMethod";
    private static final String GRAPHICS = "org/microemu/device/j2se/J2SEDisplayGraphics";

    public static void premain(String arguments, Instrumentation instrumentation) {
        instrumentation.addTransformer(new PhoneAgent());
    }

    public byte[] transform(ClassLoader loader, final String name, Class redefined, ProtectionDomain domain,
            byte[] bytes) {
        if (!ITEM.equals(name) && !FORM.equals(name) && !DISPLAYABLE_UI.equals(name) && !INPUT_METHOD.equals(name)
                && !GRAPHICS.equals(name)) {
            return null;
        }
        try {
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            new ClassReader(bytes).accept(new ClassAdapter(writer) {
                public MethodVisitor visitMethod(int access, String method, String desc, String signature,
                        String[] exceptions) {
                    return correct(name + "." + method + desc, super.visitMethod(access, method, desc, signature,
                            exceptions));
                }
            }, 0);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static MethodVisitor correct(String method, MethodVisitor code) {
        if (method.equals(ITEM + ".isFocusable()Z")) {
            // return false -> return !commands.isEmpty()
            return new MethodAdapter(code) {
                public void visitInsn(int opcode) {
                    if (opcode == ICONST_0) {
                        super.visitVarInsn(ALOAD, 0);
                        super.visitFieldInsn(GETFIELD, ITEM, "commands", "Ljava/util/Vector;");
                        super.visitMethodInsn(INVOKEVIRTUAL, "java/util/Vector", "isEmpty", "()Z");
                        super.visitInsn(ICONST_1);
                        super.visitInsn(IXOR);
                    } else {
                        super.visitInsn(opcode);
                    }
                }
            };
        }
        if (method.equals(ITEM + ".setDefaultCommand(Ljavax/microedition/lcdui/Command;)V")) {
            // if (commands.contains(cmd)) addCommand(cmd) -> if (!commands.contains(cmd)) addCommand(cmd)
            return new MethodAdapter(code) {
                public void visitJumpInsn(int opcode, org.objectweb.asm.Label label) {
                    super.visitJumpInsn(opcode == IFEQ ? IFNE : opcode, label);
                }
            };
        }
        if (method.equals(DISPLAYABLE_UI + ".updateCommands()V")) {
            // updateCommands(getCommandsUI()) -> updateCommands(menuCommands(getCommandsUI(), displayable))
            return new MethodAdapter(code) {
                public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                    super.visitMethodInsn(opcode, owner, name, desc);
                    if (name.equals("getCommandsUI")) {
                        super.visitVarInsn(ALOAD, 0);
                        super.visitFieldInsn(GETFIELD, DISPLAYABLE_UI, "displayable", "Ljavax/microedition/lcdui/Displayable;");
                        super.visitMethodInsn(INVOKESTATIC, "phonefix/Forms", "menuCommands",
                                "(Ljava/util/Vector;Ljavax/microedition/lcdui/Displayable;)Ljava/util/Vector;");
                    }
                }
            };
        }
        if (method.startsWith(FORM + ".append(Ljavax/microedition/lcdui/Item;)") || method.startsWith(FORM + ".insert(")
                || method.startsWith(FORM + ".set(") || method.startsWith(FORM + ".delete")) {
            // the items changed: the focus is set right before returning
            return new MethodAdapter(code) {
                public void visitInsn(int opcode) {
                    if (opcode == RETURN || opcode == IRETURN) {
                        super.visitVarInsn(ALOAD, 0);
                        super.visitMethodInsn(INVOKESTATIC, "phonefix/Forms", "itemsChanged",
                                "(Ljavax/microedition/lcdui/Form;)V");
                    }
                    super.visitInsn(opcode);
                }
            };
        }
        if (method.equals(FORM + ".paintContent(Ljavax/microedition/lcdui/Graphics;)I")) {
            // items[i].paint(g) -> Forms.paint(items[i], g), which marks the focused item
            return new MethodAdapter(code) {
                public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                    if (name.equals("paint")) {
                        super.visitMethodInsn(INVOKESTATIC, "phonefix/Forms", "paint",
                                "(Ljavax/microedition/lcdui/Item;Ljavax/microedition/lcdui/Graphics;)I");
                    } else {
                        super.visitMethodInsn(opcode, owner, name, desc);
                    }
                }
            };
        }
        if (method.equals(FORM + ".keyPressed(I)V")) {
            // the key may have moved the focus: the soft keys are set anew before returning
            return new MethodAdapter(code) {
                public void visitInsn(int opcode) {
                    if (opcode == RETURN) {
                        super.visitVarInsn(ALOAD, 0);
                        super.visitFieldInsn(GETFIELD, "javax/microedition/lcdui/Displayable", "ui",
                                "Lorg/microemu/device/ui/DisplayableUI;");
                        super.visitMethodInsn(INVOKEINTERFACE, "org/microemu/device/ui/DisplayableUI", "showNotify", "()V");
                    }
                    super.visitInsn(opcode);
                }
            };
        }
        if (method.equals(INPUT_METHOD + ".buttonPressed(Lorg/microemu/device/j2se/J2SEButton;C)V")) {
            // rawSoftKeys = isFullScreenMode() -> rawSoftKeys = false;
            // access.commandAction(command, current) -> Forms.commandAction(access, command, current)
            return new MethodAdapter(code) {
                public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                    if (name.equals("commandAction") && owner.equals("org/microemu/DisplayAccess")) {
                        super.visitMethodInsn(INVOKESTATIC, "phonefix/Forms", "commandAction",
                                "(L" + owner + ";" + desc.substring(1));
                        return;
                    }
                    super.visitMethodInsn(opcode, owner, name, desc);
                    if (name.equals("isFullScreenMode")) {
                        super.visitInsn(POP);
                        super.visitInsn(ICONST_0);
                    }
                }
            };
        }
        if (method.equals(GRAPHICS + ".drawRGB([IIIIIIIZ)V")) {
            // target.setRGB(...) -> Pixels.drawRGB(target, ..., g): drawn through the Graphics
            return new MethodAdapter(code) {
                public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                    if (name.equals("setRGB")) {
                        super.visitVarInsn(ALOAD, 0);
                        super.visitFieldInsn(GETFIELD, GRAPHICS, "g", "Ljava/awt/Graphics2D;");
                        super.visitMethodInsn(INVOKESTATIC, "phonefix/Pixels", "drawRGB",
                                "(Ljava/awt/image/BufferedImage;IIII[IIILjava/awt/Graphics2D;)V");
                    } else {
                        super.visitMethodInsn(opcode, owner, name, desc);
                    }
                }
            };
        }
        return code;
    }
}
