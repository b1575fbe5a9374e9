/*
 * Checks the rules the jobs rest on: which keys page or open the menu, where lines break and how
 * right-to-left lines align, where the progress bar is drawn, how paging and bookmarks behave at
 * both ends, search case and cancel, the five-entry bookmark list, and the handling of bad
 * autoscroll delays. Some tests call private MIDlet methods such as computeLineLength and
 * renderPage through Phone.call and read the pixels of a 176 by 176 image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {

    @Test
    public void keysTurnPagesAndOpenTheMenu() throws Exception {
        Phone phone = Phone.start("memory");
        // The keys '#', -2 and -4 must each move forward by exactly one page.
        for (int key : new int[] {'#', -2, -4}) {
            int next = phone.integer("position") + phone.integer("pageChars");
            phone.pageKey(key);
            assertEquals(next, phone.integer("position"));
        }
        // The keys '*', -1 and -3 must each move back.
        for (int key : new int[] {'*', -1, -3}) {
            int before = phone.integer("position");
            phone.pageKey(key);
            assertTrue(phone.integer("position") < before);
        }
        // Left soft key and Fire.
        for (int key : new int[] {-6, -5}) {
            phone.key(key);
            phone.screen("Menu");
            phone.command("cancelCmd");
            phone.page();
        }
    }

    /** The x of the rightmost text pixel on the first line of a page rendered at pos. */
    private static int rightmostInk(Phone phone, int pos) throws Exception {
        // Scans the first lineHeight rows for pure black and returns the largest x, or -1 if none.
        // Columns 174 and 175 are skipped, which keeps clear of the progress bar drawn at x 175.
        Image image = Image.createImage(176, 176);
        phone.call("renderPage", image.getGraphics(), pos, true);
        int[] rgb = new int[176];
        int right = -1;
        for (int y = 0; y < phone.integer("lineHeight"); y++) {
            image.getRGB(rgb, 0, 176, 0, y, 176, 1);
            for (int x = 0; x < 174; x++) {
                // Only pure black counts as ink, so this relies on the default text colour being
                // black.
                if ((rgb[x] & 0xFFFFFF) == 0) {
                    right = Math.max(right, x);
                }
            }
        }
        return right;
    }

    @Test
    public void linesBreakAtWordsAndNewlinesAndRightToLeftLinesStartAtTheRight() throws Exception {
        Phone phone = Phone.start("memory");
        // "The Keeper of Brambleford Light\n" is wider than the screen.
        assertEquals(26, phone.call("computeLineLength", 0, true, 176));
        assertEquals(6, phone.call("computeLineLength", 26, true, 176));
        assertFalse(phone.bool("rtlLine"));
        // A left-to-right line's ink ends near the left edge, below x 50.
        assertTrue(rightmostInk(phone, 26) < 50);
        // The line in Hebrew.
        phone.call("computeLineLength", 6034, true, 176);
        assertTrue(phone.bool("rtlLine"));
        assertTrue(rightmostInk(phone, 6034) > 160);
        phone.set("wordBreak", false);
        // With wordBreak off, the first line runs on past the space at 26.
        assertTrue((Integer) phone.call("computeLineLength", 0, true, 176) > 26);
    }

    @Test
    public void theProgressBarIsOnTheRightEdgeOrTheBottomWhenRotated() throws Exception {
        Phone phone = Phone.start("memory");
        Image image = Image.createImage(176, 176);
        // At 4422, half way through, column 175 must be green at the top and red at the bottom.
        phone.call("renderPage", image.getGraphics(), 4422, true);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 175, 0, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 175, 175, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        // With rotate on, the bar moves to row 175: red at x 0 and green at x 174.
        phone.set("rotate", true);
        phone.call("renderPage", image.getGraphics(), 4422, true);
        image.getRGB(rgb, 0, 1, 0, 175, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 174, 175, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void pagingStopsAtBothEndsAndABookmarkStaysBeforeTheEnd() throws Exception {
        Phone phone = Phone.start("memory");
        phone.pageKey('*');
        // Paging back on the first page leaves the position at 0.
        assertEquals(0, phone.integer("position"));
        JobsTest.navigate(phone, 2, "150");
        // A share of 150% is clamped to the last page, whose end is BOOK_SIZE - 1.
        assertEquals(JobsTest.BOOK_SIZE - 1, phone.integer("position") + phone.integer("pageChars"));
        phone.pageKey('#');
        phone.pageKey('#');
        // Paging past the end keeps the position within the book.
        assertTrue(phone.integer("position") <= JobsTest.BOOK_SIZE);
        phone.key('5');
        phone.screen("BookMark");
        // At the end, the bookmark is placed at 8845 - 100 = 8745.
        assertEquals(JobsTest.BOOK_SIZE - 100, ((int[]) phone.get("bookmarkPos"))[0]);
        phone.command("okCmd");
        phone.page();
        JobsTest.navigate(phone, 0, "50");
        // Option 0 with "50" is expected to land at 0.
        assertEquals(0, phone.integer("position"));
    }

    @Test
    public void searchMatchesCaseFromTheCurrentPageAndCanBeCancelled() throws Exception {
        Phone phone = Phone.start("memory");
        // With match-case on, the lowercase word is found nowhere, so Not Found is shown.
        JobsTest.search(phone, "quillon", true, true);
        phone.screen("Not Found");
        phone.command("okCmd");
        phone.page();
        // The second page starts past the first "Quillon".
        phone.pageKey('#');
        // Not from the start, the search begins at the current page, skips the match at 93 and
        // lands at 8213.
        JobsTest.search(phone, "Quillon", false, true);
        phone.waitFor("the match after the page", () -> phone.integer("position") == 8213);
        phone.page();
        // Cancelling while Searching for is shown must end on the Cancelled screen.
        JobsTest.search(phone, "Quillon", true, false);
        phone.screen("Searching for");
        phone.command("cancelCmd");
        phone.screen("Cancelled");
    }

    private static void saveBookmark(Phone phone) throws Exception {
        phone.key('5');
        phone.screen("BookMark");
        phone.command("okCmd");
        phone.page();
    }

    @Test
    public void bookmarksKeepTheFiveNewestFirstAndNoRepeats() throws Exception {
        Phone phone = Phone.start("memory");
        int[] pages = new int[6];
        // Six saves on six pages: five are kept, newest first, so the first page drops out.
        for (int i = 0; i < pages.length; i++) {
            phone.pageKey('#');
            pages[i] = phone.integer("position");
            saveBookmark(phone);
        }
        // The same page again: saving returns at once.
        phone.key('5');
        assertArrayEquals(new int[] {pages[5], pages[4], pages[3], pages[2], pages[1]}, (int[]) phone.get("bookmarkPos"));
    }

    @Test
    public void aBadAutoscrollDelayKeepsTheOneBefore() throws Exception {
        Phone phone = Phone.start("memory");
        JobsTest.autoscroll(phone, false, "5");
        // A delay of 0 is refused, and so is the empty string below, so the delay stays 5 and
        // autoscroll stays off.
        JobsTest.autoscroll(phone, false, "0");
        assertEquals(5, phone.integer("autoScrollDelay"));
        JobsTest.autoscroll(phone, false, "");
        assertEquals(5, phone.integer("autoScrollDelay"));
        assertFalse(phone.bool("autoScroll"));
    }
}
