/*
 * Checks the main and options menus: wrap-around, pickers that store a choice, cycling font size
 * and colors, soft key setup, and the message after a failed open.
 */
package valledor.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static valledor.screens.Phone.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import valledor.ValleDor;

public class ScreensTest {
    @Test
    public void mainMenuWrapsAndOpensChoice() throws Exception {
        fresh();
        startReady();
        MenuScreen menu = (MenuScreen) screen();
        // UP from row 0 wraps to row 5, the last of six rows, and DOWN wraps back.
        press(UP);
        assertEquals(5, menu.getSelected());
        press(DOWN);
        assertEquals(0, menu.getSelected());
        choose(3);
        assertEquals("Опции", ((MenuScreen) screen()).title);
    }

    @Test
    public void pickersStoreOnFireKeepOnBackAndSurviveRestart() throws Exception {
        fresh();
        startReady();
        choose(3);
        choose(0);
        assertSame(TextFiles.encodings, items());
        // FIRE stores the choice and returns to the options menu, and reopening the picker puts
        // the cursor on it.
        choose(2);
        assertEquals(2, ValleDor.encoding);
        choose(0);
        assertEquals(2, ((MenuScreen) screen()).getSelected());
        // Moving and then going back leaves the stored encoding unchanged.
        press(DOWN, RIGHT_SOFT);
        assertEquals(2, ValleDor.encoding);
        choose(1);
        choose(1);
        choose(2);
        choose(1);
        choose(6);
        // The scroll picker's title is already Chinese, so the program language switch takes
        // effect at once.
        assertEquals("触摸屏", ((MenuScreen) screen()).title);
        choose(1);
        assertEquals(1, ValleDor.textLanguage);
        assertEquals(1, ValleDor.scrollMode);
        // start first calls destroyApp, so these values must survive storage and loadSettings.
        start();
        assertEquals(2, ValleDor.encoding);
        assertEquals(1, ValleDor.programLanguage);
        assertEquals(1, ValleDor.textLanguage);
        assertEquals(1, ValleDor.scrollMode);
    }

    @Test
    public void fontSizeAndColorSchemeCycle() throws Exception {
        fresh();
        startReady();
        choose(3);
        int[] schemes = {1, 2, 0};
        for (int i = 0; i < schemes.length; i++) {
            // Each FIRE on row 3 moves colorScheme one step, 0 to 1 to 2 and back to 0, and
            // installs that scheme's own array as Screen.colors.
            choose(3);
            assertEquals(schemes[i], ValleDor.colorScheme);
            assertSame(ColorSchemes.schemes[schemes[i]], Screen.colors);
        }
        int[] sizes = {Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL};
        for (int i = 0; i < sizes.length; i++) {
            // Row 4 cycles fontSize 1, 2, 0 as medium, large, small and leaves the cursor on row
            // 4.
            choose(4);
            assertEquals((i + 1) % 3, ValleDor.fontSize);
            assertEquals(sizes[i], Screen.font.getSize());
            assertEquals(4, ((MenuScreen) screen()).getSelected());
        }
    }

    @Test
    public void keySetupMakesTheNextTwoKeysSoftKeys() throws Exception {
        fresh();
        startReady();
        choose(3);
        choose(5);
        // The next two keys pressed become the left and right soft keys, whatever they were
        // before.
        assertTrue(shown().startsWith("Нажмите левую"));
        press('1');
        assertTrue(shown().startsWith("Нажмите правую"));
        press('3');
        assertEquals("Опции", ((MenuScreen) screen()).title);
        // The old right soft key no longer goes back; the '3' key now does.
        press(RIGHT_SOFT);
        assertEquals("Опции", ((MenuScreen) screen()).title);
        press('3');
        assertEquals("ValleDor Ru by [T.E.S]", ((MenuScreen) screen()).title);
    }

    @Test
    public void failedOpenShowsMessageAndBackReturnsToBrowser() throws Exception {
        fresh("gone.txt", new byte[]{'a'});
        startReady();
        choose(0);
        press(FIRE);
        // The file is removed after the listing, so row 1 still offers it but opening fails.
        new java.io.File(BOOKS, "gone.txt").delete();
        choose(1);
        await(() -> screen() instanceof TextViewer);
        assertEquals("Ошибка чтения|", shown());
        press(RIGHT_SOFT);
        // Going back shows the same listing, stale entry included.
        assertArrayEquals(new String[]{"..", "gone.txt"}, items());
    }
}
