import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TBookMIDlet in MicroEmulator's headless runner and drives it as a phone user does: keys
 * on the canvas, commands of the screen on show.
 */
public class Phone {

    public final TBookMIDlet midlet;

    private Phone(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits until it shows a page of the book. */
    public static Phone start(String rms) throws Exception {
        // The MIDlet running before is remembered, so one left by an earlier test is not taken for
        // the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The system class loader makes the MIDlet's class the same TBookMIDlet that the test
        // casts to and reflects on.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "TBookMIDlet"});
        // Polls every 50 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != before && m instanceof TBookMIDlet) {
                Phone phone = new Phone((TBookMIDlet) m);
                phone.page();
                return phone;
            }
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        // Polls every 20 ms for up to 20 s. On a timeout, the message names the screen on show.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (check.ok()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what + "; showing " + shown());
    }

    public Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public void key(int keyCode) throws Exception {
        // keyPressed is protected, so it is called by reflection. invoke dispatches virtually, so
        // the canvas subclass's override runs on the test thread.
        Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(get("canvas"), keyCode);
    }

    /** Presses a key on the page and waits for the page to be shown again. */
    public void pageKey(int keyCode) throws Exception {
        key(keyCode);
        page();
    }

    /** Waits until the page is shown and the worker has done every action posted. */
    public void page() throws Exception {
        waitFor("page", () -> {
            // The three checks are made under the MIDlet's monitor, so code holding that lock
            // cannot change them between reads.
            synchronized (midlet) {
                return shown() instanceof Canvas && bool("canvasShown") && idle();
            }
        });
    }

    /** Whether the worker has done every action posted. */
    public boolean idle() throws Exception {
        synchronized (midlet) {
            // Both the posted action and the one being run must be 0.
            return integer("pendingAction") == 0 && integer("action") == 0;
        }
    }

    /** Waits for the screen with this title and returns it. */
    public Displayable screen(String title) throws Exception {
        waitFor(title, () -> title.equals(shown().getTitle()));
        return shown();
    }

    /** Opens the menu with the Menu command of a MIDP 1.0 phone and selects an item. */
    public void menu(int item) throws Exception {
        // Calls commandAction directly, as a press of Menu would.
        midlet.commandAction((Command) get("menuCmd"), shown());
        waitFor("menu", () -> shown() instanceof List);
        ((List) shown()).setSelectedIndex(item, true);
        command("selectCmd");
    }

    public void command(String field) throws Exception {
        // The menu ignores commands for 400 ms after it opens.
        waitFor("menu", () -> System.currentTimeMillis() > (Long) get("menuOpenedTime") + 400);
        midlet.commandAction((Command) get(field), shown());
    }

    public Object get(String field) throws Exception {
        Field f = TBookMIDlet.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(midlet);
    }

    public void set(String field, Object value) throws Exception {
        Field f = TBookMIDlet.class.getDeclaredField(field);
        f.setAccessible(true);
        // Field.set unboxes the value, so it must suit the field's type, for example a Long for a
        // long field.
        f.set(midlet, value);
    }

    public int integer(String field) throws Exception {
        // Throws ClassCastException if the field does not hold an Integer.
        return (Integer) get(field);
    }

    public boolean bool(String field) throws Exception {
        return (Boolean) get(field);
    }

    public Object call(String method, Object... args) throws Exception {
        for (Method m : TBookMIDlet.class.getDeclaredMethods()) {
            // Takes the first method with this name and argument count, so overloads of the same
            // arity are not told apart.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
