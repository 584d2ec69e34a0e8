/*
 * Drives the reader end to end through the Phone helper: each test writes a new books root, starts
 * the MIDlet at the main menu, presses keys or pointer events, and reads the current screen's
 * fields to check the result. openRussianBook is the shared setup for the reading tests. Where a
 * key starts opening a file, the tests use await instead of checking the screen at once.
 */
package valledor.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valledor.screens.Phone.*;

import org.junit.Test;

import valledor.ValleDor;

public class ReadingTest {
    /**
     * Builds 600 words, Слово0 to Слово599, with a newline after each tenth word (i % 10 == 9),
     * which gives 60 source lines of ten words each.
     */
    static byte[] russian() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            text.append("Слово").append(i).append(i % 10 == 9 ? "\n" : " ");
        }
        return text.toString().getBytes("windows-1251");
    }

    /** Opens books/ru.txt from a new phone; its lines are whole words. */
    static void openRussianBook() throws Exception {
        // long enough to wrap even where a missing CJK font leaves narrow glyphs
        fresh("ru.txt", russian(), "zh.txt",
                "天地 玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏闰余成岁律吕调阳云腾致雨露结为霜金生丽水玉出昆冈".getBytes("GBK"));
        // Main menu row 0 lists the roots; FIRE enters books/, the only root, and then ru.txt is
        // chosen by name.
        startReady();
        choose(0);
        press(FIRE);
        choose("ru.txt");
        await(() -> screen() instanceof ReadingScreen);
    }

    @Test
    public void browsesRootsFoldersAndUp() throws Exception {
        fresh("a.txt", new byte[]{'a'}, "sub/b.txt", new byte[]{'b'});
        startReady();
        choose(0);
        // The root list holds only books/, not the files inside it.
        assertArrayEquals(new String[]{"books/"}, items());
        press(FIRE);
        assertEquals("/books/", ((MenuScreen) screen()).title);
        choose("sub/");
        assertArrayEquals(new String[]{"..", "b.txt"}, items());
        // FIRE on ".." climbs back to books/, whose three entries are "..", a.txt and sub/.
        press(FIRE);
        assertEquals(3, items().length);
        // In books/, ".." leads back up to the root list.
        press(FIRE);
        assertArrayEquals(new String[]{"books/"}, items());
        press(FIRE);
        // The folder is deleted after books/ was listed, so choosing it fails and the error text
        // is the only line shown.
        delete(new java.io.File(BOOKS, "sub"));
        choose("sub/");
        assertEquals("Ошибка чтения|", shown());
    }

    @Test
    public void readsDecodedWrappedTextAndPages() throws Exception {
        openRussianBook();
        ReadingScreen reader = reader();
        assertTrue(shown().startsWith("Слово0 Слово1 "));
        // Both of the first two lines are made of whole words, so wrapping breaks only between
        // words.
        assertTrue(shown().matches("(Слово\\d+ ?)+\\|(Слово\\d+ ?)+\\|.*"));
        // One page moves the first shown line by threshold, the number of lines a screen holds.
        press(RIGHT);
        assertEquals(reader.threshold, reader.position);
        press(LEFT);
        assertEquals(0, reader.position);
        // A tap low on the screen pages forward and a tap near the top pages back.
        canvas.pointerPressed(10, 150);
        assertEquals(reader.threshold, reader.position);
        canvas.pointerPressed(10, 20);
        assertEquals(0, reader.position);

        // In scroll mode 1, with pointer motion reported, dragging up by three font heights
        // scrolls exactly three lines.
        ValleDor.scrollMode = 1;
        ValleDor.pointerMotionSupported = true;
        canvas.pointerPressed(10, 150);
        canvas.pointerDragged(10, 150 - 3 * Screen.font.getHeight());
        assertEquals(3, reader.position);

        // These are the values StartTest shows the Chinese language choice setting; zh.txt is GBK
        // bytes.
        ValleDor.textLanguage = 1;
        ValleDor.encoding = 5;
        press(FIRE);
        choose(4);
        choose("zh.txt");
        // The wait checks the total as well, so it cannot pass on the reading screen still showing
        // ru.txt.
        await(() -> screen() instanceof ReadingScreen && reader.getTotal() == 49);
        assertTrue(shown().startsWith("天地 玄黄宇宙"));
        assertTrue(reader.getLength() > 1);
    }

    @Test
    public void jumpMovesAndCloseKeepsThePlace() throws Exception {
        openRussianBook();
        ReadingScreen reader = reader();
        press(FIRE);
        choose(0);
        MenuScreen jump = (MenuScreen) screen();
        assertEquals("Прогресс 0%", jump.title);
        choose(5);
        // Row 5 jumps to the last full screen, and the title shows the new percent.
        assertEquals(reader.getLength() - reader.threshold, reader.position);
        assertEquals("Прогресс " + reader.getPercent() + "%", jump.title);
        int[] rows = {2, 1, 0, 3, 4};
        int[] percents = {-10, -1, 0, 1, 10};
        for (int i = 0; i < rows.length; i++) {
            int before = reader.getPercent();
            choose(rows[i]);
            // Row 0 is checked as an absolute move to 0%; the other rows are checked relative to
            // the percent before. The allowed error is 1 + |step| / 10, so a step of -10 passes
            // for a move between -12 and -8.
            int moved = reader.getPercent() - (rows[i] == 0 ? 0 : before);
            assertTrue(rows[i] + " moved " + moved, Math.abs(moved - percents[i]) <= 1 + Math.abs(percents[i]) / 10);
        }
        int place = reader.position;
        // Closing the jump menu returns to the text at the place the jumps left, with nothing
        // pending.
        press(RIGHT_SOFT);
        assertTrue(screen() instanceof ReadingScreen);
        assertEquals(place, reader.position);
        assertFalse(reader.pending);
    }

    @Test
    public void textSizeKeepsTheFirstShownText() throws Exception {
        openRussianBook();
        ReadingScreen reader = reader();
        press(RIGHT, RIGHT);
        int offset = reader.getOffset();
        int lines = reader.getLength();
        press(FIRE);
        // The new size rewraps the book into more lines, yet the first shown line still holds the
        // character that was first on screen before.
        choose(2);
        await(() -> screen() instanceof ReadingScreen);
        assertEquals(1, ValleDor.fontSize);
        assertTrue(reader.getLength() > lines);
        assertTrue(reader.getOffset() <= offset && offset < reader.text.starts[reader.position + 1]);
    }

    @Test
    public void browserMenuSetsHomeAndGoesWhereItSays() throws Exception {
        fresh("a.txt", new byte[]{'a'}, "sub/b.txt", new byte[]{'b'});
        startReady();
        choose(0);
        press(FIRE, LEFT_SOFT);
        // Browser menu row 0 stores the open folder as homePath and confirms with a message.
        choose(0);
        assertEquals("Выполнено|", shown());
        assertEquals("file:///books/", ValleDor.homePath);
        press(RIGHT_SOFT);
        assertEquals("/books/", ((MenuScreen) screen()).title);
        press(LEFT_SOFT);
        // Row 2 goes to the root "/", and row 1 goes home, both from the root and from a
        // subfolder.
        choose(2);
        assertEquals("/", ((MenuScreen) screen()).title);
        press(LEFT_SOFT);
        choose(1);
        assertEquals("/books/", ((MenuScreen) screen()).title);
        choose("sub/");
        press(LEFT_SOFT);
        choose(1);
        assertEquals("/books/", ((MenuScreen) screen()).title);
        press(LEFT_SOFT);
        choose(6);
        assertEquals("ValleDor Ru by [T.E.S]", ((MenuScreen) screen()).title);

        // start resets homePath to "roots", so browse opening /books/ shows the home folder came
        // back from storage.
        start();
        choose(0);
        assertEquals("/books/", ((MenuScreen) screen()).title);
        press(LEFT_SOFT);
        choose(7);
        assertEquals("/books/", ((MenuScreen) screen()).title);
    }
}
