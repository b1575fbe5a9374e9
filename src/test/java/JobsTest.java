/*
 * Drives each job of the MIDlet end to end through Phone, as a user would. Keys and menu items
 * open screens, form items are filled by index, and commands are sent by the name of their MIDlet
 * field. page then waits for the canvas and an idle worker. Results come from MIDlet fields and
 * the record store, read by reflection. The navigate, search and autoscroll helpers are shared
 * with RulesTest. Each test starts its own MIDlet with a memory store, except the exit test, which
 * uses a file store so that a second start can read what the first saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One short test a job of the MIDlet, driven as a phone user does. */
public class JobsTest {

    /**
     * The character count the loaded book must report as bookSize. Tests derive positions from it,
     * such as the 50% page, 8845 / 2 = 4422, and the end of the book.
     */
    static final int BOOK_SIZE = 8845;

    static Form form(Phone phone, String title) throws Exception {
        return (Form) phone.screen(title);
    }

    static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void startOpensTheFirstPageInTheBitmapFont() throws Exception {
        Phone phone = Phone.start("memory");
        // The canvas is the first thing shown, not a form or list.
        assertSame(phone.get("canvas"), phone.shown());
        assertEquals(0, phone.integer("position"));
        assertTrue(phone.integer("pageChars") > 0);
        assertEquals(BOOK_SIZE, phone.integer("bookSize"));
        // readChar(0) must give the Character 'T', the book's first letter.
        assertEquals('T', phone.call("readChar", 0));
        assertFalse(phone.bool("useSystemFont"));
    }

    @Test
    public void pagesTurnForwardAcrossTheBlocksAndBack() throws Exception {
        Phone phone = Phone.start("memory");
        // Runs on past 8192 + 100 so that forward paging crosses the 8192 mark. Each '#' must
        // advance by exactly the pageChars of the page it leaves.
        while (phone.integer("position") < 8192 + 100) {
            int next = phone.integer("position") + phone.integer("pageChars");
            phone.pageKey('#');
            assertEquals(next, phone.integer("position"));
        }
        // Going back, only a strict decrease is required, and the loop ends only at 0, so paging
        // back must reach the start.
        while (phone.integer("position") > 0) {
            int before = phone.integer("position");
            phone.pageKey('*');
            assertTrue(phone.integer("position") < before);
        }
    }

    @Test
    public void theMenuOpensEachJobAndCancelReturnsToThePage() throws Exception {
        Phone phone = Phone.start("memory");
        phone.pageKey('#');
        // Menu order matters: item i must open the screen titled titles[i].
        String[] titles = {"BookMark", "BookMarks", "Navigator", "Search", "Display setup", "BackLight setup",
            "Autoscrolling", "Date and Time", "Information", "Help", "About"};
        for (int i = 0; i < titles.length; i++) {
            phone.menu(i);
            phone.screen(titles[i]);
            phone.command("cancelCmd");
            phone.page();
        }
        // Key -6 opens the same menu. Its 12 items are the 11 jobs above plus the one at index 11,
        // which the exit test uses to quit.
        phone.key(-6);
        assertEquals(12, ((List) phone.screen("Menu")).size());
        phone.command("cancelCmd");
        phone.page();
    }

    @Test
    public void saveBookmarkLabelsItWithTheTextAtItsPlace() throws Exception {
        Phone phone = Phone.start("memory");
        // Seven pages forward, the saved position is expected to be 2093.
        for (int i = 0; i < 7; i++) {
            phone.pageKey('#');
        }
        phone.key('5');
        assertEquals("BookMark saved", ((StringItem) form(phone, "BookMark").get(1)).getLabel());
        assertEquals(2093, ((int[]) phone.get("bookmarkPos"))[0]);
        // The page starts at a newline, and a blank line follows the chapter's title.
        assertTrue(((String[]) phone.get("bookmarkText"))[0].startsWith("Chapter Three. The Log On the desk "));
        // The stored label is expected to be exactly 40 characters long.
        assertEquals(40, ((String[]) phone.get("bookmarkText"))[0].length());

        // Saved from the menu, the form stays after the worker has done all it was given.
        phone.command("okCmd");
        phone.page();
        phone.pageKey('#');
        phone.menu(0);
        phone.screen("BookMark");
        // The title is checked only after the worker is idle, so a late switch back to the page
        // would fail the test.
        phone.waitFor("worker", phone::idle);
        assertEquals("BookMark", phone.shown().getTitle());
        // The save from the menu records the current page as the newest bookmark, at index 0.
        assertEquals(phone.integer("position"), ((int[]) phone.get("bookmarkPos"))[0]);
    }

    @Test
    public void loadBookmarkGoesToTheSavedPage() throws Exception {
        Phone phone = Phone.start("memory");
        phone.pageKey('#');
        phone.key('5');
        phone.screen("BookMark");
        phone.command("okCmd");
        phone.page();
        phone.pageKey('*');
        phone.key('6');
        ChoiceGroup saved = (ChoiceGroup) form(phone, "BookMarks").get(0);
        // Each entry shows the share read and then the text. 256 of 8845 is 2.89%, shown as 2%.
        assertTrue(saved.getString(0).startsWith("2%, before she understood it. Her uncle"));
        phone.command("gotoCmd");
        phone.page();
        // After one page forward the bookmark holds 256, which is the first page's pageChars.
        assertEquals(256, phone.integer("position"));
    }

    /**
     * choice picks the Navigator option by index, and index 2 moves to a percentage of the book.
     * percent is typed into the text field as given.
     */
    static void navigate(Phone phone, int choice, String percent) throws Exception {
        phone.key('4');
        Form form = form(phone, "Navigator");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
        ((TextField) form.get(1)).setString(percent);
        phone.command("gotoCmd");
        phone.page();
    }

    @Test
    public void navigatorGoesToAPercentage() throws Exception {
        Phone phone = Phone.start("memory");
        navigate(phone, 2, "50");
        // 50% of 8845 lands on the integer half, 4422.
        assertEquals(BOOK_SIZE / 2, phone.integer("position"));
    }

    /**
     * The two flags of item 1 are from-start and match-case. apply starts the search without
     * waiting, so callers must wait for its result.
     */
    static void search(Phone phone, String text, boolean fromStart, boolean matchCase) throws Exception {
        phone.key('8');
        Form form = form(phone, "Search");
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {fromStart, matchCase});
        phone.command("applyCmd");
    }

    @Test
    public void findTextAndSearchAgain() throws Exception {
        Phone phone = Phone.start("memory");
        search(phone, "quillon", true, false);
        // From the start, with case ignored, the first match puts the page at 93. Key 9 then
        // searches on from there and lands at 8213.
        phone.waitFor("the first match", () -> phone.integer("position") == 93);
        phone.page();
        phone.key('9');
        phone.waitFor("the next match", () -> phone.integer("position") == 8213);
    }

    /**
     * Records are read as UTF-16BE text, so the expected values compare as plain strings.
     */
    static String record(Phone phone, int id) throws Exception {
        return new String(((RecordStore) phone.get("recordStore")).getRecord(id), "UTF-16BE");
    }

    @Test
    public void displayOptionsRedrawThePageAndAreSaved() throws Exception {
        Phone phone = Phone.start("memory");
        int chars = phone.integer("pageChars");
        phone.key('2');
        Form form = form(phone, "Display setup");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(2, true);
        ((TextField) form.get(4)).setString("3");
        ((Gauge) form.get(5)).setValue(200);
        phone.command("applyCmd");
        phone.page();
        assertTrue(phone.bool("useSystemFont"));
        assertTrue(phone.integer("pageChars") < chars);
        // Applying saves at once, each option in its own record id, and the values come back as
        // text, such as the gauge value 200 and the spacing 3.
        assertEquals("2", record(phone, 16));
        assertEquals("1", record(phone, 17));
        assertEquals("200", record(phone, 18));
        assertEquals("3", record(phone, 29));
    }

    @Test
    public void key7CyclesTheFontTypes() throws Exception {
        Phone phone = Phone.start("memory");
        // One press of key 7 gives fontType 1 with a system font. Thirteen presses in all bring it
        // back to type 0, the bitmap font.
        phone.pageKey('7');
        assertEquals(1, phone.integer("fontType"));
        assertTrue(phone.bool("useSystemFont"));
        for (int i = 0; i < 12; i++) {
            phone.pageKey('7');
        }
        assertEquals(0, phone.integer("fontType"));
        assertFalse(phone.bool("useSystemFont"));
    }

    static void autoscroll(Phone phone, boolean on, String delay) throws Exception {
        phone.key('1');
        Form form = form(phone, "Autoscrolling");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, on);
        ((TextField) form.get(1)).setString(delay);
        phone.command("applyCmd");
        phone.page();
    }

    @Test
    public void autoscrollTurnsThePagesByItself() throws Exception {
        Phone phone = Phone.start("memory");
        long applied = System.currentTimeMillis();
        autoscroll(phone, true, "1");
        // With a 1 s delay, the first turn by itself reaches 256 and must come at least a second
        // after apply.
        phone.waitFor("a page turned by itself", () -> phone.integer("position") == 256);
        assertTrue(System.currentTimeMillis() - applied >= 1000);
    }

    @Test
    public void dateAndTimeShowTodayAndTheOpenCount() throws Exception {
        Phone phone = Phone.start("memory");
        phone.key('0');
        Form form = form(phone, "Date and Time");
        // Item 0 ends with this year and a newline, item 3 is a time counter still near zero, and
        // item 4 counts opens, which is 1 on a fresh memory store.
        assertTrue(text(form, 0).endsWith("." + Calendar.getInstance().get(Calendar.YEAR) + "\n"));
        assertEquals("00:00:0", text(form, 3).substring(0, 7));
        assertEquals("1 time(s)\n", text(form, 4));
    }

    @Test
    public void bookInfoNamesTheBookAndItsSize() throws Exception {
        Phone phone = Phone.start("memory");
        phone.menu(8);
        Form form = form(phone, "Information");
        // Item 1 holds the title as stored, including its two trailing spaces and newline.
        assertEquals("The Keeper of Brambleford Light  \n", text(form, 1));
        // At position 0 the share read is 0%.
        assertTrue(text(form, 5).startsWith("Size 8845 byte(s), readed 0%"));
    }

    @Test
    public void helpListsTheKeys() throws Exception {
        Phone phone = Phone.start("memory");
        phone.menu(9);
        Form form = form(phone, "Help");
        // The form has 26 items; item 11 pairs a key label with its action.
        assertEquals(26, form.size());
        assertEquals("Key 5: ", ((StringItem) form.get(11)).getLabel());
        assertEquals("Save bookmark\n", text(form, 11));
    }

    @Test
    public void aboutNamesThePublisher() throws Exception {
        Phone phone = Phone.start("memory");
        phone.menu(10);
        assertTrue(text(form(phone, "About"), 0).startsWith("Sample Books\n"));
    }

    @Test
    public void exitSavesThePageAndEverySettingForTheNextStart() throws Exception {
        // A file store outlives the MIDlet, so the second start below reads what exit saved.
        Phone phone = Phone.start("file");
        int opened = phone.integer("openCount");
        phone.pageKey('#');
        phone.pageKey('#');
        int position = phone.integer("position");
        String[] names = {"backlightMode", "brightness", "lineSpacing", "charSpacing", "backR", "backG", "backB",
            "fontR", "fontG", "fontB", "autoScrollDelay", "fontType"};
        // Values include charSpacing -1, which checks that a negative setting survives the store.
        int[] values = {3, 40, 0, -1, 10, 20, 30, 40, 50, 60, 70, 5};
        for (int i = 0; i < names.length; i++) {
            phone.set(names[i], values[i]);
        }
        phone.set("rotate", true);
        phone.set("wordBreak", false);
        phone.set("autoScroll", true);
        phone.set("searchText", "lamp");
        phone.set("readSeconds", 3600);
        phone.menu(11);
        // The test treats state 100 as the end of exit and starts the next MIDlet only after it.
        phone.waitFor("exit", () -> phone.integer("state") == 100);

        Phone next = Phone.start("file");
        assertEquals(position, next.integer("position"));
        // Exit also stores the last page as the newest bookmark.
        assertEquals(position, ((int[]) next.get("bookmarkPos"))[0]);
        // Each start adds one to the open count.
        assertEquals(opened + 1, next.integer("openCount"));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], values[i], next.integer(names[i]));
        }
        assertTrue(next.bool("rotate"));
        assertFalse(next.bool("wordBreak"));
        assertTrue(next.bool("autoScroll"));
        assertEquals("lamp", next.get("searchText"));
        // Greater-or-equal, because reading time keeps adding to the 3600 that was set.
        assertTrue(next.integer("readSeconds") >= 3600);
    }
}
