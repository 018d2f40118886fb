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
        // letter spacing goes between the letters only, as they are drawn
        java.lang.reflect.Field styles = Main.class.getDeclaredField("fontStyles");
        styles.setAccessible(true);
        byte[] style = ((byte[][]) styles.get(null))[1];
        synchronized (Main.lock) {
            byte spacing = style[5];
            style[5] = 1;
            int spaced = Main.textWidth(1, "abc");
            style[5] = spacing;
            assertEquals(Main.textWidth(1, "abc") + 2, spaced);
        }
        // the last field of a list, even of one letter
        assertEquals("b", Main.getField("a,b", 1, ','));
        // a page lower than its first line lays out no line, and more text is still to come
        synchronized (Main.lock) {
            TextPager pager = new TextPager();
            pager.setBounds(100L << 16 | 5, 1, 1, 12);
            pager.setText("one two");
            assertEquals(0, TextPager.lineCount);
            assertTrue(TextPager.hasMore);
        }
    }
}
