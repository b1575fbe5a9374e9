/*
 * Checks the backlight job. With microedition.profiles set to MIDP-2.0, the MIDlet picks
 * TBookN2Canvas, and the chosen mode and brightness reach light 0. Without that profile, the setup
 * form only shows a notice. apply opens the form with key 3, fills it and applies it, and light
 * reads the level back by reflection. The first test steps through mode 1 (level held), mode 2
 * (lit by input, off after 10 s, lit again by a key) and mode 0 (dark while auto-scroll turns
 * pages).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** The backlight job, which runs only on a Nokia phone. */
public class BacklightTest {

    @After
    public void plainPhone() {
        // Clearing the profile lets a later start in this JVM pick the plain canvas, which
        // otherPhonesAreToldThatOnlyNokiaPhonesHaveIt expects.
        System.clearProperty("microedition.profiles");
    }

    private static int light() throws Exception {
        Field f = DeviceControl.class.getDeclaredField("levels");
        f.setAccessible(true);
        // Index 0 is the slot that setLights(0, level) writes, so it holds the level the canvas
        // last set.
        return ((int[]) f.get(null))[0];
    }

    private static void apply(Phone phone, int mode, int brightness) throws Exception {
        phone.key('3');
        Form form = JobsTest.form(phone, "BackLight setup");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(mode, true);
        ((Gauge) form.get(1)).setValue(brightness);
        phone.command("applyCmd");
        // Waits for the page and an idle worker, so later checks see the applied settings.
        phone.page();
    }

    @Test
    public void modeAndBrightnessReachTheLightOnANokiaPhone() throws Exception {
        System.setProperty("microedition.profiles", "MIDP-2.0");
        Phone phone = Phone.start("memory");
        assertTrue(phone.get("canvas") instanceof TBookN2Canvas);

        apply(phone, 1, 60);
        phone.waitFor("always on", () -> light() == 60);

        apply(phone, 2, 40);
        phone.waitFor("lit after input", () -> light() == 40);
        // Moving the last input back by 11 s passes the 10 s limit without sleeping.
        phone.set("lastInputTime", System.currentTimeMillis() - 11000);
        phone.waitFor("off 10 s after input", () -> light() == 0);
        phone.pageKey('#');
        phone.waitFor("lit by a key", () -> light() == 40);

        // Always off stays off while auto-scroll turns the pages.
        phone.set("autoScrollDelay", 1);
        phone.set("autoScroll", true);
        apply(phone, 0, 70);
        int position = phone.integer("position");
        // The light is checked only after a page has turned by itself, so the check covers at
        // least one scroll step.
        phone.waitFor("auto-scroll", () -> phone.integer("position") != position);
        assertEquals(0, light());
    }

    @Test
    public void otherPhonesAreToldThatOnlyNokiaPhonesHaveIt() throws Exception {
        Phone phone = Phone.start("memory");
        phone.key('3');
        assertEquals("Backlight control works on Nokia phones only",
                ((StringItem) JobsTest.form(phone, "BackLight setup").get(0)).getLabel());
    }
}
