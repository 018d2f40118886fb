import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextLayoutTest {
    @Test
    public void linesBreakAtBlanksBarsAndSoftHyphens() throws Exception {
        Phone.start();
        int wide = 1000;
        // a bar ends the line, and belongs to it
        assertEquals(4, Main.measureText(1, wide, "one|two", 0));
        // a line breaks after the last blank that fits, and keeps the blank
        int two = Main.textWidth(1, "one two");
        assertEquals(4, Main.measureText(1, two, "one two three", 0));
        // a soft hyphen is a break point of no width
        assertEquals(Main.measureText(1, wide, "abcdef", 0), Main.measureText(1, wide, "abc_def", 0) - 1);
        assertEquals(4, Main.measureText(1, Main.textWidth(1, "abcd"), "abc_defgh", 0));
        // tags take no room, and a tab moves on to the next multiple of 12 pixels
        assertEquals(Main.measureText(1, wide, "ab", 0) + 3, Main.measureText(1, wide, "a{r}b", 0));
        // a heading paragraph takes the heading font, the others the body font
        assertEquals(2, Main.lineFont(-1, "{h}Title|text", 0, 2, 1));
        assertEquals(1, Main.lineFont(-1, "{h}Title|text", 9, 2, 1));
        assertTrue(Main.getFontHeight(2) > 0);
    }
}
