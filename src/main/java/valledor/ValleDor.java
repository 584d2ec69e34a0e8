/*
 * Starts the reader as a MIDlet: startApp builds one ReaderCanvas and shows it, and destroyApp
 * saves settings and stops the canvas. Settings and the bookmark and history lists are static
 * fields shared with the screens; loadSettings fills them from record stores and must run before
 * saveSettings, which dereferences both lists. read and write keep each record store as a single
 * record, and localize turns Russian UI keys into the chosen program language.
 */
package valledor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import valledor.screens.ReaderCanvas;
import valledor.screens.Screen;

public class ValleDor extends MIDlet {
    // settings, kept in the "settings" record store
    public static boolean introSeen;
    public static boolean pointerMotionSupported;
    public static int programLanguage;
    public static int textLanguage;
    public static int encoding;
    public static int fontSize;
    public static int colorScheme;
    public static int scrollMode;
    /**
     * Key codes of the soft keys; loadSettings or the key setup screen replace them, and
     * Screen.keyPressed compares pressed codes against them.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    /**
     * BookScreen.isConnected only opens a value starting with "file:" as the home folder, so this
     * default opens none.
     */
    public static String homePath = "roots";
    /**
     * Null until loadSettings creates them.
     */
    public static BookList bookmarks;
    public static BookList history;

    // key -> Russian text, for the keys that are not Russian themselves
    private static final String[] RUSSIAN = {"IOException", "Ошибка чтения",
            "SecurityException", "Доступ запрещён", "DoAboutError", "Не удалось открыть справку"};
    // key -> Chinese text
    private static final String[] CHINESE = {"Обзор", "浏览", "История", "历史", "Книги", "书架",
            "Опции", "选项", "О проге", "关于", "Выход", "退出", "Установить домашней", "设为主目录",
            "Дом", "主目录", "В корень", "根目录", "Меню", "菜单", "Назад", "返回", "Перейти", "跳转",
            "Цветовая схема", "配色方案", "Размер текста", "文字大小", "Добавить книгу", "添加书籍",
            "Закрыть книгу", "关闭书籍", "Читать", "阅读", "Удалить", "删除", "Удалить все", "全部删除",
            "Очистить историю", "清除历史", "Начало", "开头", "Вверх", "向上", "Дальше вверх", "继续向上",
            "Вниз", "向下", "Дальше вниз", "继续向下", "Конец", "结尾", "Закрыть", "关闭",
            "Кодировка", "编码", "Язык проги", "程序语言", "Язык текста", "文本语言",
            "Размер шрифта", "字体大小", "Настройка кнопок", "按键设置", "Вид скрола", "滚动方式",
            "Русский", "俄语", "Китайский", "中文", "Нажми для листания", "点击翻页", "Скрол", "滚动",
            "Тачскрин", "触摸屏", "Выполнено", "完成", "Книга добавлена", "书籍已添加",
            "Книга не добавлена", "书籍未添加", "Прогресс", "进度", "Нет книг", "没有书籍",
            "Нет истории", "没有历史", "IOException", "读取错误", "SecurityException", "拒绝访问",
            "DoAboutError", "无法打开说明", "Загрузка...", "加载中...",
            "Нажмите левую софт-клавишу", "请按左软键", "Нажмите правую софт-клавишу", "请按右软键"};

    private ReaderCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause; the existing canvas is kept rather than rebuilt.
        if (canvas == null) {
            canvas = new ReaderCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Before the first-run language pick nothing is stored, so the next start asks again
        if (introSeen) {
            saveSettings();
        }
        if (canvas != null) {
            canvas.stop();
        }
        notifyDestroyed();
    }

    public static String localize(String key) {
        // programLanguage 0 picks the Russian table, any other value the Chinese one: with 1,
        // "Назад" becomes "返回".
        String[] texts = programLanguage == 0 ? RUSSIAN : CHINESE;
        for (int i = 0; i < texts.length; i += 2) {
            if (texts[i].equals(key)) {
                return texts[i + 1];
            }
        }
        return key;
    }

    // The file name of a file URL
    public static String displayName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void loadSettings() {
        DataInputStream in = read("settings");
        // Any record in the settings store marks the first run as done.
        introSeen = in != null;
        if (introSeen) {
            // Fields are read in the order saveSettings writes them; a record cut short leaves the
            // later fields at their previous values.
            try {
                programLanguage = in.readInt();
                textLanguage = in.readInt();
                encoding = in.readInt();
                fontSize = in.readInt();
                colorScheme = in.readInt();
                scrollMode = in.readInt();
                leftSoftKey = in.readInt();
                rightSoftKey = in.readInt();
                homePath = in.readUTF();
            } catch (IOException e) {
            }
        }
        bookmarks = new BookList("bookmarks");
        history = new BookList("history");
        // fontSize and colorScheme index three-entry tables, so both must lie in 0 to 2.
        Screen.setFontSize(fontSize);
        Screen.setColorScheme(colorScheme);
    }

    public void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(programLanguage);
            out.writeInt(textLanguage);
            out.writeInt(encoding);
            out.writeInt(fontSize);
            out.writeInt(colorScheme);
            out.writeInt(scrollMode);
            out.writeInt(leftSoftKey);
            out.writeInt(rightSoftKey);
            out.writeUTF(homePath);
        } catch (IOException e) {
        }
        write("settings", bytes.toByteArray());
        // Set here so later destroyApp calls save.
        introSeen = true;
        bookmarks.save();
        history.save();
    }

    // The one record of a store, or null when there is none
    static DataInputStream read(String store) {
        try {
            // true creates the store when missing, so a first run reads an empty store and gets
            // null.
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                if (records.getNumRecords() > 0) {
                    // The data is kept in record 1, the id a store's first added record gets.
                    return new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
                }
            } finally {
                // The stream wraps a byte array already read, so closing the store here leaves it
                // readable.
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        return null;
    }

    static boolean write(String store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                // An existing record is overwritten in place, so the store keeps one record.
                if (records.getNumRecords() > 0) {
                    records.setRecord(1, data, 0, data.length);
                } else {
                    records.addRecord(data, 0, data.length);
                }
            } finally {
                records.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
