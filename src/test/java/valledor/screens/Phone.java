package valledor.screens;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import valledor.ValleDor;

/** Runs the MIDlet in MicroEmulator's headless mode and presses keys as the phone does. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final File HOME = new File("target/phone").getAbsoluteFile();
    static final File BOOKS = new File(HOME, ".microemulator/filesystem/books");
    static ReaderCanvas canvas;

    static {
        System.setProperty("user.home", HOME.getPath());
    }

    /** A new phone: no settings, no lists, a books root with the given files. */
    static void fresh(Object... namesAndBytes) throws Exception {
        exit();
        delete(HOME);
        BOOKS.mkdirs();
        for (int i = 0; i < namesAndBytes.length; i += 2) {
            File file = new File(BOOKS, (String) namesAndBytes[i]);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write((byte[]) namesAndBytes[i + 1]);
            }
        }
    }

    /** Starts the MIDlet as a new process would: the statics hold their defaults until loadSettings. */
    static void start() throws Exception {
        Object previous = canvas;
        exit();
        ValleDor.programLanguage = ValleDor.textLanguage = ValleDor.encoding = 0;
        ValleDor.fontSize = ValleDor.colorScheme = ValleDor.scrollMode = 0;
        ValleDor.leftSoftKey = LEFT_SOFT;
        ValleDor.rightSoftKey = RIGHT_SOFT;
        ValleDor.homePath = "roots";
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "valledor.ValleDor"});
        await(() -> (canvas = (ReaderCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) != previous && canvas != null);
    }

    /** Starts at the main menu: on a new phone Русский is picked and the soft keys kept. */
    static void startReady() throws Exception {
        start();
        if (!ValleDor.introSeen) {
            press(FIRE, LEFT_SOFT, RIGHT_SOFT);
        }
    }

    /** The real destroyApp, as "Выход" calls it; the emulator then starts its launcher. */
    static void exit() throws Exception {
        if (canvas != null) {
            ((ValleDor) field("reader")).destroyApp(true);
            canvas = null;
        }
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            Thread.sleep(250);
        }
    }

    /** Moves the cursor of the current menu to row, then FIRE. */
    static void choose(int row) throws Exception {
        MenuScreen menu = (MenuScreen) screen();
        for (int i = 0; i < 20 && menu.getSelected() != row; i++) {
            press(menu.getSelected() < row ? DOWN : UP);
        }
        press(FIRE);
    }

    static void choose(String item) throws Exception {
        choose(java.util.Arrays.asList(items()).indexOf(item));
    }

    static Screen screen() throws Exception {
        return ((Screen[]) field("screens"))[(Integer) field("currentState")];
    }

    static String[] items() throws Exception {
        return ((MenuScreen) screen()).items;
    }

    /** The lines the text screen shows now, joined by '|'. */
    static String shown() throws Exception {
        TextViewer view = (TextViewer) screen();
        StringBuilder lines = new StringBuilder();
        for (int k = view.position; k < view.text.count && k < view.position + view.threshold; k++) {
            int end = k + 1 < view.text.count ? view.text.starts[k + 1] : view.text.chars.length;
            lines.append(new String(view.text.chars, view.text.starts[k], end - view.text.starts[k]).trim()).append('|');
        }
        return lines.toString();
    }

    static ReadingScreen reader() {
        return ReaderCanvas.getReadingScreen(canvas);
    }

    static Object field(String name) throws Exception {
        Field field = ReaderCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
