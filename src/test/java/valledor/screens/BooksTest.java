/*
 * Drives the reader through the Phone test helpers and checks bookmarks and history: adding a book
 * twice keeps one entry with the later place, closing copies that place to history, lists show
 * name, percent and folder newest first, and reopening an entry restores its encoding and text
 * language before entries are deleted or cleared.
 */
package valledor.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valledor.screens.Phone.*;

import org.junit.Test;

import valledor.BookEntry;
import valledor.ValleDor;

public class BooksTest {
    @Test
    public void addBookStoresThePlaceAndCloseBookGoesToHistory() throws Exception {
        ReadingTest.openRussianBook();
        ReadingScreen reader = reader();
        press(RIGHT, FIRE);
        choose(3);
        assertEquals("Книга добавлена|", shown());
        BookEntry entry = ValleDor.bookmarks.get(0);
        assertEquals("file:///books/ru.txt", entry.path);
        assertEquals(reader.getOffset(), entry.position);
        // A second add of the same path replaces the entry, so the count stays 1.
        press(RIGHT_SOFT, RIGHT, FIRE);
        choose(3);
        assertEquals(1, ValleDor.bookmarks.entries.size());
        assertTrue(ValleDor.bookmarks.get(0).position > entry.position);

        press(RIGHT_SOFT, FIRE);
        choose(4);
        assertEquals(ValleDor.bookmarks.get(0).position, ValleDor.history.get(0).position);
        assertTrue(screen() instanceof BookScreen);
        assertEquals(0, reader.getLength());
    }

    @Test
    public void booksListReadsRemovesAndEmpties() throws Exception {
        ReadingTest.openRussianBook();
        int total = reader().getTotal();
        ValleDor.bookmarks.add(new BookEntry("file:///books/zh.txt", 3, 0, 5, 1, 33));
        // Added after zh.txt, so it lists first.
        ValleDor.bookmarks.add(new BookEntry("file:///books/ru.txt", total / 2, 0, 0, 0, total));
        ValleDor.encoding = 5;
        ValleDor.textLanguage = 1;
        press(FIRE);
        choose(4);
        press(LEFT_SOFT);
        choose(4);
        // zh.txt sits at 3 of 33 chars, 9%, and both titles are the folder "books".
        assertArrayEquals(new String[]{"ru.txt 50% books", "zh.txt 9% books"}, items());
        choose(0);
        choose(0);
        await(() -> screen() instanceof ReadingScreen && reader().getTotal() == total);
        // Opening the entry replaced the encoding 5 and language 1 set above with the stored 0 and
        // 0.
        assertEquals(0, ValleDor.encoding);
        assertEquals(0, ValleDor.textLanguage);
        assertTrue(shown().startsWith("Слово"));
        ReadingScreen reader = reader();
        // The shown line is the one holding the stored offset.
        assertTrue(reader.getOffset() <= total / 2 && total / 2 < reader.text.starts[reader.position + 1]);

        press(FIRE);
        choose(4);
        choose(1);
        choose(1);
        assertArrayEquals(new String[]{"ru.txt 50% books"}, items());
        choose(0);
        choose(2);
        assertArrayEquals(new String[]{"Нет книг"}, items());
        press(FIRE);
        // Picking the placeholder leaves the list unchanged.
        assertArrayEquals(new String[]{"Нет книг"}, items());
    }

    @Test
    public void historyReadsAndClears() throws Exception {
        fresh("zh.txt", "天地玄黄宇宙洪荒".getBytes("GBK"));
        startReady();
        choose(1);
        assertArrayEquals(new String[]{"Нет истории"}, items());
        // Encoding 5 is GBK in TextFiles.encodings, matching the bytes written above.
        ValleDor.history.add(new BookEntry("file:///books/zh.txt", 2, 0, 5, 1, 8));
        press(RIGHT_SOFT);
        choose(1);
        choose(0);
        choose(0);
        await(() -> screen() instanceof ReadingScreen);
        assertEquals(5, ValleDor.encoding);
        assertEquals(1, ValleDor.textLanguage);
        assertTrue(shown().startsWith("天地玄黄"));
        press(FIRE);
        choose(4);
        press(FIRE);
        choose(1);
        assertArrayEquals(new String[]{"Нет истории"}, items());
    }
}
