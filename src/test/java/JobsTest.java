import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One short test a job of the MIDlet, driven as a phone user does. */
public class JobsTest {

    @Test
    public void startOpensTheFirstPageInTheBitmapFont() throws Exception {
        Phone phone = Phone.start("memory");
        assertSame(phone.get("canvas"), phone.shown());
        assertEquals(0, phone.integer("position"));
        assertTrue(phone.integer("pageChars") > 0);
        assertEquals(8845, phone.integer("bookSize"));
        assertEquals('T', phone.call("readChar", 0));
        assertFalse(phone.bool("useSystemFont"));
    }
}
