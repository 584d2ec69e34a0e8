/*
 * Covers the first start, where the language is picked and the intro shown, the settings and lists
 * stored on exit, and the about text.
 */
package valledor.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valledor.screens.Phone.*;

import org.junit.Test;

import valledor.BookEntry;
import valledor.ValleDor;

public class StartTest {
    @Test
    public void firstStartPicksLanguageAndKeysThenSecondStartOpensMenu() throws Exception {
        fresh();
        start();
        assertEquals("Язык", ((MenuScreen) screen()).title);
        // A start that never picked a language stores nothing, so the language menu comes back.
        start();
        assertEquals("Язык", ((MenuScreen) screen()).title);
        assertArrayEquals(new String[]{"Русский", "Китайский"}, items());
        // Choosing Китайский sets both languages to Chinese and the encoding to 5.
        choose(1);
        assertEquals(1, ValleDor.programLanguage);
        assertEquals(1, ValleDor.textLanguage);
        assertEquals(5, ValleDor.encoding);
        assertTrue(screen() instanceof IntroScreen);
        // The intro takes the two keys pressed as the soft keys, then opens the Chinese main menu.
        press(LEFT_SOFT, RIGHT_SOFT);
        assertEquals("浏览", items()[0]);

        start();
        assertEquals("浏览", items()[0]);
        assertEquals(1, ValleDor.programLanguage);
    }

    @Test
    public void exitStoresSettingsBooksAndHistory() throws Exception {
        fresh();
        startReady();
        ValleDor.scrollMode = 1;
        ValleDor.bookmarks.add(new BookEntry("file:///books/a.txt", 5, 1, 0, 0, 50));
        ValleDor.bookmarks.add(new BookEntry("file:///books/b.txt", 0, 0, 5, 1, 10));
        // Removing one entry leaves a single bookmark, which must come back as a.txt with 10
        // percent.
        ValleDor.bookmarks.entries.removeElementAt(0);
        ValleDor.history.add(new BookEntry("file:///books/c.txt", 3, 0, 0, 0, 9));
        // Row 5 exits through the MIDlet; canvas is cleared so the next start does not call
        // destroyApp a second time.
        choose(5);
        await(() -> (Boolean) field("stopped"));
        canvas = null;

        start();
        assertEquals(1, ValleDor.scrollMode);
        assertEquals(1, ValleDor.bookmarks.entries.size());
        assertEquals("file:///books/a.txt", ValleDor.bookmarks.get(0).path);
        assertEquals(10, ValleDor.bookmarks.get(0).percent());
        assertEquals("file:///books/c.txt", ValleDor.history.get(0).path);
    }

    @Test
    public void aboutShowsTextOfProgramLanguageAndGoesBack() throws Exception {
        fresh();
        startReady();
        choose(4);
        assertTrue(shown().startsWith("ValleDor - читалка"));
        press(RIGHT_SOFT);
        // Back returns to the main menu with the cursor still on row 4.
        assertEquals(4, ((MenuScreen) screen()).getSelected());
        // The about text follows programLanguage as it is when the screen opens, not as it was at
        // start.
        ValleDor.programLanguage = 1;
        press(FIRE);
        assertTrue(shown().startsWith("ValleDor - 手机"));
    }
}
