/*
 * Runs the reader's user interface as a state machine over a table of Screen objects, indexed by
 * state number, with currentState picking the live one. A worker thread started by the constructor
 * loops in run(): it paints and updates the current screen, reads one action code from
 * nextAction() and dispatches it in a long if-else chain. Switching goes through setScreen, which
 * can push the old state and its highlighted row onto a HistoryStack that goBack pops. A single
 * popupMenu serves nine states and is reconfigured on each entry. All settings live in static
 * fields of ValleDor.
 */
package valledor.screens;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import valledor.BookEntry;
import valledor.ValleDor;

/**
 * Input callbacks only forward to screens[currentState]. Most navigation happens in run() on the
 * worker thread, in response to the codes that screens return.
 */
public final class ReaderCanvas extends GameCanvas implements Runnable {
    // Helper methods
    // Открывает домашнюю папку, а если не вышло - список корней
    private void showRoots() {
        // The open folder is closed first, so isConnected() opens the home folder; the root list is
        // shown when that fails. Errors are turned into a message whose back code pops it.
        try {
            bookScreen.close();
            if (!bookScreen.isConnected()) {
                bookScreen.showRoots();
            }
        } catch (IOException e) {
            showMessage(ValleDor.localize("IOException"), 0, BACK_INDEX_CONST);
        } catch (SecurityException e) {
            showMessage(ValleDor.localize("SecurityException"), 0, BACK_INDEX_CONST);
        }
    }

    // fields/constants
    private static int stateIndex = 0;

    // screen indices
    private static final int STATE_WELCOME = stateIndex++;
    /**
     * States are numbered in declaration order by the running stateIndex counter, because static
     * initializers run top to bottom. WELCOME is 0, INTRO 1 and so on up to SCROLL_MODE at 19, so
     * STATE_COUNT is 20 and sizes the screens table.
     */
    private static final int STATE_INTRO = stateIndex++;
    private static final int STATE_MAIN_MENU_SCREEN = stateIndex++;

    // submenu states
    private static final int STATE_OPTIONS_SCREEN = stateIndex++;
    private static final int STATE_BOOKS_VIEW = stateIndex++;
    private static final int STATE_HISTORY_VIEW = stateIndex++;
    private static final int STATE_READER_MENU_SCREEN = stateIndex++;
    private static final int STATE_BOOK_MENU_SCREEN = stateIndex++;
    private static final int STATE_BOOKMARKS_SCREEN = stateIndex++;
    private static final int STATE_HISTORY_SCREEN = stateIndex++;
    private static final int STATE_PAGE_MENU = stateIndex++;
    private static final int STATE_BOOK_SCREEN = stateIndex++;
    /**
     * The only state index visible outside this class, within its package.
     */
    static final int STATE_READING = stateIndex++;
    private static final int STATE_TEXT_VIEW = stateIndex++;
    private static final int STATE_POPUP = stateIndex++;
    private static final int STATE_ENCODING = stateIndex++;
    private static final int STATE_LANGUAGE = stateIndex++;
    private static final int STATE_TEXT_LANGUAGE = stateIndex++;
    private static final int STATE_INFO = stateIndex++;
    private static final int STATE_SCROLL_MODE = stateIndex++;
    private static final int STATE_COUNT = stateIndex;

    // menu result codes
    private static int stateCounter = 0;
    /**
     * Result codes count up from 32, above every state index (0 to 19), so they stay distinct from
     * states. INTRO_DONE is 32 and READING_MENU is 38. Their values are computed at class
     * initialization, so they are not compile-time constants and could not serve as switch case
     * labels.
     */
    private static final int STATE_INTRO_DONE = 32 + stateCounter++;
    private static final int STATE_FIRST_LANGUAGE = 32 + stateCounter++;
    private static final int STATE_MAIN_MENU = 32 + stateCounter++;
    private static final int STATE_READER_MENU = 32 + stateCounter++;
    private static final int STATE_BOOK_MENU = 32 + stateCounter++;
    private static final int STATE_BROWSER_MENU = 32 + stateCounter++;
    private static final int STATE_READING_MENU = 32 + stateCounter++;

    static {
        // one code is left unused
        stateCounter++;
    }

    /**
     * After the skipped code BOOKMARKS is 40, and the sequence runs on to CLOSE at 53, with
     * BACK_INDEX_CONST at 50.
     */
    private static final int STATE_BOOKMARKS = 32 + stateCounter++;
    private static final int STATE_HISTORY = 32 + stateCounter++;
    private static final int STATE_PAGE_JUMP = 32 + stateCounter++;
    private static final int STATE_BOOKS_LIST = 32 + stateCounter++;
    private static final int STATE_HISTORY_LIST = 32 + stateCounter++;
    private static final int STATE_SETTINGS = 32 + stateCounter++;
    private static final int STATE_TEXT_LANGUAGE_PICK = 32 + stateCounter++;
    private static final int STATE_LANGUAGE_PICK = 32 + stateCounter++;
    private static final int STATE_CODING_PICK = 32 + stateCounter++;
    private static final int STATE_SCROLL_PICK = 32 + stateCounter++;
    /**
     * Generic back code: run() answers it with a single goBack().
     */
    static final int BACK_INDEX_CONST = 32 + stateCounter++;
    /**
     * run() answers this code with two goBack() calls, leaving both the message and the menu below
     * it.
     */
    private static final int STATE_DONE = 32 + stateCounter++;
    private static final int STATE_OPTIONS_PICK = 32 + stateCounter++;
    private static final int STATE_CLOSE = 32 + stateCounter++;

    // core state
    private Screen[] screens;
    /**
     * Index into screens. Every input callback and every loop pass uses it, so it must always name
     * a filled slot.
     */
    private int currentState;
    private int width;
    private int height;
    private Graphics graphics;
    /**
     * Holds pairs of state and selected row. setScreen pushes them when asked to save history, and
     * goBack pops them.
     */
    private HistoryStack history;
    private Thread thread;
    /**
     * Volatile, so the run() thread sees a stop() made from another thread.
     */
    private volatile boolean stopped;

    // intro & menus
    private IntroScreen introScreen;
    private MenuScreen mainMenu;
    private String[] mainMenuItems;
    private MenuScreen jumpMenu;
    private String[] jumpItems;
    /**
     * One MenuScreen shared by the welcome, popup, settings, picker, book-list and history-list
     * states. Its title, items and returnCode are rewritten whenever one of those states is
     * entered.
     */
    private MenuScreen popupMenu;

    // feature screens
    private BookScreen bookScreen;
    private ListScreen readerMenu;
    private ListScreen bookMenu;
    private ListScreen bookmarksMenu;
    private ListScreen historyMenu;
    private ReadingScreen readingScreen;
    private TextViewer textView;

    // dynamic menu arrays
    private String[] settingsItems;
    /**
     * Not localized. The first-run pick shows it before any localized strings are built, and the
     * text-language list reuses it.
     */
    private String[] languageNames = {"Русский", "Китайский"};
    private String[] programLanguages;
    private String[] scrollItems;

    // info screen
    private InfoScreen infoScreen;

    private ValleDor reader;
    /**
     * Set by openBook and null until a book has been opened. The add-book and close-book actions
     * check it before building a BookEntry.
     */
    private String bookPath;

    public ReaderCanvas(ValleDor parent) {
        super(false); // key events stay enabled for keyPressed

        reader = parent;

        setFullScreenMode(true);
        graphics = getGraphics();
        width = getWidth();
        height = getHeight();

        ValleDor.pointerMotionSupported = hasPointerMotionEvents();

        // Settings are loaded before introSeen is tested below and before any localize() call.
        reader.loadSettings();

        // pre-init popup menu
        popupMenu = new MenuScreen(0, 0, width, height);
        popupMenu.title = "Язык";
        popupMenu.items = languageNames;
        popupMenu.wrap = 1;
        // Choosing a row raises FIRST_LANGUAGE, which run() uses to finish first-time setup.
        popupMenu.returnCode = STATE_FIRST_LANGUAGE;

        screens = new Screen[STATE_COUNT];
        history = new HistoryStack(32);

        // On a first run only these two slots are filled until initScreens runs.
        screens[STATE_WELCOME] = popupMenu;
        screens[STATE_POPUP] = popupMenu;

        // On a first run the canvas stays on the language pick. initScreens is deferred until
        // run() has stored the chosen programLanguage, so every label it localizes uses that
        // language.
        if (!ValleDor.introSeen) {
            currentState = STATE_WELCOME;
        } else {
            initScreens();
            currentState = STATE_MAIN_MENU_SCREEN;
        }
        // Reset comes before show, the same order setScreen uses.
        screens[currentState].reset();
        screens[currentState].show();

        // The loop starts last because run() reads screens[currentState] straight away.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Builds every screen except popupMenu, with labels from localize(), so it must run after
     * programLanguage is set; it is called from the constructor or from the first-run branch of
     * run(). Each menu gets the returnCode that run() dispatches on, and the ListScreens share
     * BACK_INDEX_CONST as their back code. It ends by filling the screens table, mapping seven
     * more states onto popupMenu.
     */
    private void initScreens() {
        introScreen = new IntroScreen(0, 0, width, height, STATE_INTRO_DONE);
        this.mainMenuItems = new String[]{ValleDor.localize("Обзор"), ValleDor.localize("История"),
                ValleDor.localize("Книги"), ValleDor.localize("Опции"), ValleDor.localize("О проге"),
                ValleDor.localize("Выход")};
        mainMenu = new MenuScreen(0, 0, width, height);
        mainMenu.title = "ValleDor Ru by [T.E.S]";
        mainMenu.items = mainMenuItems;
        mainMenu.wrap = 1;
        mainMenu.returnCode = STATE_MAIN_MENU;

        bookScreen = new BookScreen(reader, 0, 0, width, height);
        // The browser's left soft key raises BROWSER_MENU, which run() turns into the reader menu.
        bookScreen.setLeftCommand(ValleDor.localize("Опции"), STATE_BROWSER_MENU);
        bookScreen.owner = this;

        readingScreen = new ReadingScreen(0, 0, width, height);
        // Asking for a menu while reading raises READING_MENU, which opens the book menu.
        readingScreen.menuCode = STATE_READING_MENU;
        String[] readerMenuItems = new String[]{
                ValleDor.localize("Установить домашней"), ValleDor.localize("Дом"),
                ValleDor.localize("В корень"), ValleDor.localize("История"),
                ValleDor.localize("Книги"), ValleDor.localize("Опции"),
                ValleDor.localize("Меню"), ValleDor.localize("Назад"), ValleDor.localize("Выход")};
        // The row positions here are the selection numbers tested in the READER_MENU branch of
        // run(). The same holds for bookMenu, bookmarksMenu and historyMenu, so reordering items
        // means reordering those branches too.
        readerMenu = new ListScreen(0, 0, width, height);
        readerMenu.items = readerMenuItems;
        readerMenu.returnCode = STATE_READER_MENU;
        readerMenu.backIndex = BACK_INDEX_CONST;

        String[] bookMenuItems = new String[]{ValleDor.localize("Перейти"), ValleDor.localize("Цветовая схема"),
                ValleDor.localize("Размер текста"), ValleDor.localize("Добавить книгу"),
                ValleDor.localize("Закрыть книгу"), ValleDor.localize("Назад")};
        bookMenu = new ListScreen(0, 0, width, height);
        bookMenu.items = bookMenuItems;
        bookMenu.returnCode = STATE_BOOK_MENU;
        bookMenu.backIndex = BACK_INDEX_CONST;

        String[] bookmarkMenuItems = new String[]{ValleDor.localize("Читать"), ValleDor.localize("Удалить"),
                ValleDor.localize("Удалить все"), ValleDor.localize("Назад")};
        bookmarksMenu = new ListScreen(0, 0, width, height);
        bookmarksMenu.items = bookmarkMenuItems;
        bookmarksMenu.returnCode = STATE_BOOKMARKS;
        bookmarksMenu.backIndex = BACK_INDEX_CONST;

        String[] historyMenuItems = new String[]{ValleDor.localize("Читать"),
                ValleDor.localize("Очистить историю"), ValleDor.localize("Назад")};
        historyMenu = new ListScreen(0, 0, width, height);
        historyMenu.items = historyMenuItems;
        historyMenu.returnCode = STATE_HISTORY;
        historyMenu.backIndex = BACK_INDEX_CONST;

        // popupMenu already created in constructor

        jumpItems = new String[]{ValleDor.localize("Начало"), ValleDor.localize("Вверх"),
                ValleDor.localize("Дальше вверх"), ValleDor.localize("Вниз"),
                ValleDor.localize("Дальше вниз"), ValleDor.localize("Конец")};
        // The menu occupies the lower half of the screen. With a height of 320, it starts at y =
        // 160 and is 160 pixels tall, which leaves the text visible above it.
        jumpMenu = new MenuScreen(0, height >> 1, width, height >> 1, width, height);
        jumpMenu.title = "";
        jumpMenu.items = jumpItems;
        jumpMenu.wrap = 0;
        jumpMenu.returnCode = STATE_PAGE_JUMP;
        // The left soft key raises OPTIONS_PICK, which clears the pending flag and returns. The
        // right soft key raises CLOSE, which commits the position first.
        jumpMenu.setLeftCommand(ValleDor.localize("Опции"), STATE_OPTIONS_PICK);
        jumpMenu.setRightCommand(ValleDor.localize("Закрыть"), STATE_CLOSE);

        textView = new TextViewer(0, 0, width, height);

        settingsItems = new String[]{
                ValleDor.localize("Кодировка"), ValleDor.localize("Язык проги"),
                ValleDor.localize("Язык текста"), ValleDor.localize("Цветовая схема"),
                ValleDor.localize("Размер шрифта"), ValleDor.localize("Настройка кнопок"),
                ValleDor.localize("Вид скрола")};
        // Localized, unlike languageNames, because by this point the program language is known.
        programLanguages = new String[]{ValleDor.localize("Русский"), ValleDor.localize("Китайский")};
        scrollItems = new String[]{ValleDor.localize("Нажми для листания"), ValleDor.localize("Скрол")};

        infoScreen = new InfoScreen(0, 0, width, height);

        // Slots not listed here were filled in the constructor.
        screens[STATE_INTRO] = introScreen;
        screens[STATE_MAIN_MENU_SCREEN] = mainMenu;
        screens[STATE_READER_MENU_SCREEN] = readerMenu;
        screens[STATE_BOOK_MENU_SCREEN] = bookMenu;
        screens[STATE_BOOK_SCREEN] = bookScreen;
        screens[STATE_READING] = readingScreen;
        screens[STATE_TEXT_VIEW] = textView;
        screens[STATE_OPTIONS_SCREEN] = popupMenu;
        screens[STATE_LANGUAGE] = popupMenu;
        screens[STATE_TEXT_LANGUAGE] = popupMenu;
        screens[STATE_ENCODING] = popupMenu;
        screens[STATE_SCROLL_MODE] = popupMenu;
        screens[STATE_INFO] = infoScreen;
        screens[STATE_PAGE_MENU] = jumpMenu;
        screens[STATE_BOOKS_VIEW] = popupMenu;
        screens[STATE_HISTORY_VIEW] = popupMenu;
        screens[STATE_BOOKMARKS_SCREEN] = bookmarksMenu;
        screens[STATE_HISTORY_SCREEN] = historyMenu;
    }

    public final Thread getThread() {
        return thread;
    }

    /**
     * For the book and history lists, the title and return code are set only here. setScreen
     * refreshes only their items, and it relies on popupMenu keeping these values while a separate
     * action ListScreen is on top.
     */
    private void showListScreen(int state, String title, String[] items, int returnCode, int backIndex) {
        // Все списки используют общий popupMenu
        popupMenu.title = title;
        popupMenu.items = items;
        popupMenu.returnCode = returnCode;

        popupMenu.setRightCommand(ValleDor.localize("Назад"), backIndex);

        openScreen(state);
    }

    /**
     * Pushes the current state, so a back code from the message returns to the screen that raised
     * it. returnCode and backIndex are the codes the TextViewer will report.
     */
    public final void showMessage(String text, int returnCode, int backIndex) {
        // Все сообщения показываются в textView
        textView.text.setText(text.toCharArray(), 0);
        textView.reset(returnCode, backIndex);

        // -1 because a TextViewer is not a MenuScreen, so there is no row to select.
        setScreen(STATE_TEXT_VIEW, -1, true);
    }

    /**
     * Switches state in a fixed order. It hides the old screen, reconfigures popupMenu if the new
     * state uses it, and optionally pushes the old state. It then resets and shows the new screen
     * and applies selectedIndex last, so reset cannot undo it; -1 leaves whatever reset chose.
     */
    final void setScreen(int state, int selectedIndex, boolean saveHistory) {
        int previous = currentState;
        screens[currentState].hide();
        currentState = state;

        // Settings and picker lists are reloaded on every entry, including entry through goBack.
        // For example, after Options, then Encoding, then back, popupMenu still holds the
        // encodings until this branch puts settingsItems back.
        if (currentState == STATE_OPTIONS_SCREEN) {
            // Настройки
            popupMenu.title = ValleDor.localize("Опции");
            popupMenu.items = settingsItems;
            popupMenu.returnCode = STATE_SETTINGS;
            popupMenu.setRightCommand(ValleDor.localize("Назад"), BACK_INDEX_CONST);

        } else if (currentState != STATE_READING) {
            if (currentState == STATE_TEXT_LANGUAGE) {
                // Язык текста
                popupMenu.title = ValleDor.localize("Язык текста");
                popupMenu.items = languageNames;
                popupMenu.returnCode = STATE_TEXT_LANGUAGE_PICK;
                popupMenu.setRightCommand(ValleDor.localize("Назад"), BACK_INDEX_CONST);

            } else if (currentState == STATE_LANGUAGE) {
                // Язык проги
                popupMenu.title = ValleDor.localize("Язык проги");
                popupMenu.items = programLanguages;
                popupMenu.returnCode = STATE_LANGUAGE_PICK;
                popupMenu.setRightCommand(ValleDor.localize("Назад"), BACK_INDEX_CONST);

            } else if (currentState == STATE_ENCODING) {
                // Кодировка
                popupMenu.title = ValleDor.localize("Кодировка");
                // The picked row becomes ValleDor.encoding when CODING_PICK is handled.
                popupMenu.items = TextFiles.encodings;
                popupMenu.returnCode = STATE_CODING_PICK;
                popupMenu.setRightCommand(ValleDor.localize("Назад"), BACK_INDEX_CONST);

            } else if (currentState == STATE_SCROLL_MODE) {
                // Вид скрола
                popupMenu.title = ValleDor.localize("Тачскрин");
                popupMenu.items = scrollItems;
                popupMenu.returnCode = STATE_SCROLL_PICK;
                popupMenu.setRightCommand(ValleDor.localize("Назад"), BACK_INDEX_CONST);

            } else if (currentState == STATE_BOOKS_VIEW) {
                // Книги
                popupMenu.items = buildBookTitles();
                popupMenu.reset();
                popupMenu.refresh(true);

            } else if (currentState == STATE_HISTORY_VIEW) {
                // История
                popupMenu.items = buildHistoryTitles();
                popupMenu.reset();
                popupMenu.refresh(true);
            }
        }

        // For a MenuScreen its highlighted row is saved too, so goBack can restore it. Leaving the
        // main menu on row 3 pushes (MAIN_MENU_SCREEN, 3), and coming back highlights row 3 again.
        if (saveHistory && previous >= 0) {
            if (screens[previous] instanceof MenuScreen) {
                int sel = ((MenuScreen) screens[previous]).getSelected();
                history.push(previous, sel);
            } else {
                history.push(previous, -1);
            }
        }

        screens[currentState].reset();
        screens[currentState].show();

        // A selection is only applied to MenuScreens. A non-negative index on any other screen is
        // ignored.
        if (selectedIndex >= 0 && (screens[currentState] instanceof MenuScreen)) {
            ((MenuScreen) screens[currentState]).setSelected(selectedIndex);
        }
    }

    // Открывает экран, выделяя текущее значение настройки
    private void openScreen(int state) {
        // The stored setting is used as the row index. With ValleDor.encoding at 5, the encoding
        // list opens with row 5 highlighted.
        if (state == STATE_TEXT_LANGUAGE) {
            setScreen(state, ValleDor.textLanguage, true);
        } else if (state == STATE_LANGUAGE) {
            setScreen(state, ValleDor.programLanguage, true);
        } else if (state == STATE_ENCODING) {
            setScreen(state, ValleDor.encoding, true);
        } else if (state == STATE_SCROLL_MODE) {
            setScreen(state, ValleDor.scrollMode, true);
        } else {
            setScreen(state, -1, true);
        }
    }

    public final void keyPressed(int keyCode) {
        // Both the raw key code and its game action are passed on, so each screen can use either.
        int gameAction = getGameAction(keyCode);
        screens[currentState].keyPressed(keyCode, gameAction);
    }

    /**
     * Pointer events are forwarded unchanged to the current screen, like keys.
     */
    public final void pointerPressed(int x, int y) {
        screens[currentState].pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        screens[currentState].pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        screens[currentState].pointerDragged(x, y);
    }

    public final void showNotify() {
        // When the canvas becomes visible again, full-screen mode is reapplied and the current
        // screen is shown again.
        setFullScreenMode(true);
        screens[currentState].show();
    }

    /**
     * Each pass paints, flushes, passes getKeyStates() to update(), then takes one action code
     * from nextAction() and handles it below. A code that matches no branch does nothing. Handlers
     * switch screens or change ValleDor settings, and the next pass draws the result.
     */
    public final void run() {
        while (!stopped) {
            long startTime = System.currentTimeMillis();

            // The screen is painted and flushed before update(), so changes made in update() show
            // on the next pass.
            screens[currentState].paint(graphics);
            flushGraphics();
            screens[currentState].update(getKeyStates());

            int action = screens[currentState].nextAction();
            // First-run language pick. Both languages take the chosen row, and the encoding
            // follows the text language: 0 for language 0, otherwise 5.
            if (action == STATE_FIRST_LANGUAGE) {
                ValleDor.programLanguage = popupMenu.getSelected();
                ValleDor.textLanguage = ValleDor.programLanguage;
                if (ValleDor.textLanguage == 0) {
                    ValleDor.encoding = 0;
                } else {
                    ValleDor.encoding = 5;
                }
                // Settings are saved before initScreens, which then localizes with the new
                // language.
                reader.saveSettings();
                initScreens();
                // The welcome state is pushed beneath the intro.
                setScreen(STATE_INTRO, -1, true);

            } else if (action == STATE_INTRO_DONE) {
                setScreen(STATE_MAIN_MENU_SCREEN, -1, true);

            } else if (action == STATE_MAIN_MENU) {
                // Главное меню
                int sel = mainMenu.getSelected();
                // Branches follow mainMenuItems order, 0 to 5. Row 0 lets showRoots open the home
                // folder or the root list first, then shows the browser with the main menu pushed
                // beneath it.
                if (sel == 0) {
                    showRoots();
                    setScreen(STATE_BOOK_SCREEN, -1, true);
                } else if (sel == 1) {
                    showHistory();
                } else if (sel == 2) {
                    showBooks();
                } else if (sel == 3) {
                    // Настройки
                    setScreen(STATE_OPTIONS_SCREEN, -1, true);
                } else if (sel == 4) {
                    // О программе
                    String docPath = "/docs/about_en.txt";
                    // A programLanguage of 0 reads the first resource, and any other value reads
                    // the second.
                    if (ValleDor.programLanguage != 0) {
                        docPath = "/docs/about_cn.txt";
                    }
                    try {
                        char[] docText = TextFiles.readText(getClass().getResourceAsStream(docPath));
                        textView.text.setText(docText, 0);
                        // The about text returns with BACK_INDEX_CONST, popping back to the main
                        // menu.
                        textView.reset(0, BACK_INDEX_CONST);
                        setScreen(STATE_TEXT_VIEW, -1, true);
                    } catch (IOException io) {
                        showMessage(ValleDor.localize("DoAboutError"), 1, BACK_INDEX_CONST);
                    }
                } else if (sel == 5) {
                    // Выход
                    exit();
                }

            } else if (action == STATE_BROWSER_MENU) {
                // Меню обзора файлов
                setScreen(STATE_READER_MENU_SCREEN, -1, true);

            } else if (action == STATE_READING_MENU) {
                // Меню во время чтения
                setScreen(STATE_BOOK_MENU_SCREEN, -1, true);

            } else if (action == STATE_READER_MENU) {
                // Меню обзора файлов action
                int sel = readerMenu.getSelected();
                // Row 0 stores "roots" as the home path when the browser is showing the root list,
                // and the open folder's URL otherwise.
                if (sel == 0) {
                    // Установить домашней
                    if (bookScreen.showingRoots) {
                        ValleDor.homePath = "roots";
                    } else {
                        ValleDor.homePath = bookScreen.currentDir.getURL();
                    }
                    // STATE_DONE pops twice. The message was pushed over the reader menu, which
                    // was pushed over the browser, so both pops land on the browser.
                    showMessage(ValleDor.localize("Выполнено"), 0, STATE_DONE);
                } else if (sel == 1) {
                    // Дом
                    setScreen(STATE_BOOK_SCREEN, -1, false);
                    // The browser is shown without saving history, then showRoots reopens the home
                    // folder, falling back to the root list.
                    showRoots();
                } else if (sel == 2) {
                    // В корень
                    setScreen(STATE_BOOK_SCREEN, -1, false);
                    bookScreen.showRoots();
                } else if (sel == 3) {
                    // История
                    goBack();
                    // goBack returns to the browser first, so the history list is pushed over the
                    // browser rather than over the reader menu.
                    showHistory();
                } else if (sel == 4) {
                    // Книги
                    goBack();
                    showBooks();
                } else if (sel == 5) {
                    // Опции
                    setScreen(STATE_OPTIONS_SCREEN, -1, false);
                } else if (sel == 6) {
                    // Меню
                    setScreen(STATE_MAIN_MENU_SCREEN, -1, false);
                } else if (sel == 7) {
                    // Назад
                    setScreen(STATE_BOOK_SCREEN, -1, false);
                } else if (sel == 8) {
                    // Выход
                    exit();
                }

            } else if (action == STATE_BOOK_MENU) {
                // Меню во время чтения action
                int sel = bookMenu.getSelected();
                // Rows follow bookMenuItems order. Jumping replaces the book menu with the jump
                // menu without a push, so the reading screen is still on top of the history.
                if (sel == 0) {
                    // Перейти
                    setScreen(STATE_PAGE_MENU, -1, false);
                    // The title shows the current percentage before any move.
                    jumpMenu.title = ValleDor.localize("Прогресс") + " " + readingScreen.getPercent() + "%";
                    // The jump menu covers only the lower half: the text goes above it
                    readingScreen.refresh(true);
                    readingScreen.paint(graphics);
                    // savedPosition is taken only once. Repeated jumps keep the position from
                    // before the first one until pending is cleared.
                    if (!readingScreen.pending) {
                        readingScreen.savedPosition = readingScreen.position;
                        readingScreen.pending = true;
                    }
                } else if (sel == 1) {
                    // Цветовая схема
                    nextColorScheme();
                } else if (sel == 2) {
                    // Размер текста
                    goBack();
                    // goBack returns to the reading screen, and INFO is then pushed above it while
                    // the resize thread runs.
                    setScreen(STATE_INFO, -1, true);
                    new TextResizeThread(this).start();
                } else if (sel == 3) {
                    // Добавить книгу
                    if (bookPath != null) {
                        // The entry records the reading offset, line index, current encoding, text
                        // language and total, taken from the reading screen and the ValleDor
                        // settings.
                        BookEntry bookEntry = new BookEntry(bookPath, readingScreen.getOffset(),
                                readingScreen.getLineIndex(), ValleDor.encoding, ValleDor.textLanguage,
                                readingScreen.getTotal());
                        if (ValleDor.bookmarks.add(bookEntry)) {
                            // The book menu is popped before the message, so the message's back
                            // code returns to the reading screen.
                            goBack();
                            showMessage(ValleDor.localize("Книга добавлена"), 0, BACK_INDEX_CONST);
                        } else {
                            goBack();
                            showMessage(ValleDor.localize("Книга не добавлена"), 1, BACK_INDEX_CONST);
                        }
                    } else {
                        goBack();
                        showMessage(ValleDor.localize("Книга не добавлена"), 1, BACK_INDEX_CONST);
                    }
                } else if (sel == 4) {
                    // Закрыть книгу
                    if (bookPath != null) {
                        BookEntry progressEntry = new BookEntry(bookPath, readingScreen.getOffset(),
                                readingScreen.getLineIndex(), ValleDor.encoding, ValleDor.textLanguage,
                                readingScreen.getTotal());
                        // Progress goes into the history list before the book is closed.
                        ValleDor.history.add(progressEntry);
                    }
                    // Two pops: the first leaves the book menu for the reading screen, and the
                    // second goes to the state pushed below that.
                    goBack();
                    goBack();
                    readingScreen.close();
                } else if (sel == 5) {
                    // Назад
                    goBack();
                }

            } else if (action == STATE_SETTINGS) {
                // Настройки action

                int sel = popupMenu.getSelected();
                if (sel == 0) {
                    // Кодировка
                    openScreen(STATE_ENCODING);
                } else if (sel == 1) {
                    // Язык проги
                    openScreen(STATE_LANGUAGE);
                } else if (sel == 2) {
                    // Язык текста
                    openScreen(STATE_TEXT_LANGUAGE);
                } else if (sel == 3) {
                    // Цветовая схема
                    nextColorScheme();
                } else if (sel == 4) {
                    // Размер шрифта
                    if (ValleDor.fontSize < 2) {
                        // Font size cycles 0, 1, 2 and back to 0. At 2 the next choice is 0.
                        ValleDor.fontSize = ValleDor.fontSize + 1;
                    } else {
                        ValleDor.fontSize = 0;
                    }
                    Screen.setFontSize(ValleDor.fontSize);
                    screens[currentState].reset();
                    screens[currentState].refresh(true);
                    // Row 4 is selected again after the reset, so the cursor stays on the
                    // font-size item.
                    popupMenu.setSelected(4);
                } else if (sel == 5) {
                    // Настройка кнопок
                    introScreen.returnCode = BACK_INDEX_CONST;
                    setScreen(STATE_INTRO, -1, true);
                } else if (sel == 6) {
                    // Вид скрола
                    openScreen(STATE_SCROLL_MODE);
                }

            } else if (action == BACK_INDEX_CONST) {
                // Возврат
                goBack();

            } else if (action == STATE_DONE) {
                // Возврат на два экрана назад
                goBack();
                goBack();

            } else if (action == STATE_TEXT_LANGUAGE_PICK) {
                // Выбор языка текста
                ValleDor.textLanguage = popupMenu.getSelected();
                // Each picker stores the chosen row in its setting and pops back to the settings
                // list.
                goBack();

            } else if (action == STATE_LANGUAGE_PICK) {
                // Выбор языка проги - применяем настройки
                ValleDor.programLanguage = popupMenu.getSelected();
                goBack();

            } else if (action == STATE_SCROLL_PICK) {
                // Выбор вида скрола - применяем настройки
                ValleDor.scrollMode = popupMenu.getSelected();
                goBack();

            } else if (action == STATE_CLOSE) {
                // Закрыть
                readingScreen.commitPosition();
                // After committing, goBack returns to the reading screen, which the jump menu was
                // opened above.
                goBack();

            } else if (action == STATE_PAGE_JUMP) {
                // Перейти
                if (readingScreen.getLength() > readingScreen.threshold) {
                    int pos = jumpMenu.getSelected();
                    // The current position is kept so that a move landing on the same spot can be
                    // detected.
                    int currentPos = readingScreen.position;
                    if (pos == 0) {
                        // В начало
                        readingScreen.moveTo(0);
                    } else if (pos == 1) {
                        // Вверх
                        readingScreen.moveTo(readingScreen.getPercent() - 1);
                        // A one-percent move can leave the position unchanged, for example at 50%
                        // when 49% maps to the same spot. In that case the code falls back to
                        // stepBack, just as the 10% moves below fall back to paging.
                        if (readingScreen.position == currentPos) {
                            readingScreen.stepBack();
                        }
                    } else if (pos == 2) {
                        // Дальше вверх
                        readingScreen.moveTo(readingScreen.getPercent() - 10);
                        if (readingScreen.position == currentPos) {
                            readingScreen.pageBack();
                        }
                    } else if (pos == 3) {
                        // Вниз
                        readingScreen.moveTo(readingScreen.getPercent() + 1);
                        if (readingScreen.position == currentPos) {
                            readingScreen.stepForward();
                        }
                    } else if (pos == 4) {
                        // Дальше вниз
                        readingScreen.moveTo(readingScreen.getPercent() + 10);
                        if (readingScreen.position == currentPos) {
                            readingScreen.pageForward();
                        }
                    } else if (pos == 5) {
                        // В конец
                        readingScreen.moveTo(100);
                    }
                    // Показываем прогресс
                    jumpMenu.title = ValleDor.localize("Прогресс") + " " + readingScreen.getPercent() + "%";
                    // The text and the menu are redrawn, and the text is painted now. The jump
                    // menu is painted over it on the next pass, before the flush.
                    readingScreen.refresh(true);
                    jumpMenu.refresh(true);
                    readingScreen.paint(graphics);
                }

            } else if (action == STATE_OPTIONS_PICK) {
                // Опции меню перехода
                readingScreen.pending = false;
                goBack();

            } else if (action == STATE_BOOKS_LIST) {
                // Книги - список сохраненных книг
                if (ValleDor.bookmarks.entries.size() > 0) {
                    setScreen(STATE_BOOKMARKS_SCREEN, -1, true);
                }

            } else if (action == STATE_HISTORY_LIST) {
                // История - список читаемых книг
                if (ValleDor.history.entries.size() > 0) {
                    setScreen(STATE_HISTORY_SCREEN, -1, true);
                }

            } else if (action == STATE_BOOKMARKS) {
                // Меню действий с книгой
                int actionSel = bookmarksMenu.getSelected();
                // popupMenu still holds the book-list selection, because the action menu is a
                // separate ListScreen and nothing has rewritten popupMenu since.
                int bookIndex = popupMenu.getSelected();
                if (actionSel == 0) {
                    // Читать
                    BookEntry entry = ValleDor.bookmarks.get(bookIndex);
                    // Popping back to the list first means openBook pushes the list, not the
                    // action menu.
                    goBack();
                    // The entry's language and encoding are applied before openBook, so the book
                    // opens with the settings it was saved with.
                    ValleDor.textLanguage = entry.textLanguage;
                    ValleDor.encoding = entry.encoding;
                    openBook(entry.path, entry.position);
                } else if (actionSel == 1) {
                    // Удалить
                    // The index is bounds-checked because the placeholder "no books" row has no
                    // matching entry.
                    if (bookIndex >= 0 && bookIndex < ValleDor.bookmarks.entries.size()) {
                        ValleDor.bookmarks.entries.removeElementAt(bookIndex);
                    }
                    popupMenu.items = buildBookTitles();
                    popupMenu.reset();
                    popupMenu.refresh(true);
                    // goBack returns to the book list, and setScreen rebuilds its items again from
                    // the edited bookmarks.
                    goBack();
                } else if (actionSel == 2) {
                    // Удалить все
                    ValleDor.bookmarks.entries.removeAllElements();
                    popupMenu.items = buildBookTitles();
                    popupMenu.reset();
                    popupMenu.refresh(true);
                    goBack();
                } else if (actionSel == 3) {
                    // Назад
                    goBack();
                }

            } else if (action == STATE_HISTORY) {
                // История - меню действий с историей
                int actionSel = historyMenu.getSelected();
                // As with bookmarks, the book row comes from popupMenu, which still holds the
                // history list.
                int bookIndex = popupMenu.getSelected();
                if (actionSel == 0) {
                    // Читать
                    BookEntry entry = ValleDor.history.get(bookIndex);
                    goBack();
                    ValleDor.textLanguage = entry.textLanguage;
                    ValleDor.encoding = entry.encoding;
                    openBook(entry.path, entry.position);
                } else if (actionSel == 1) {
                    // Очистить историю
                    ValleDor.history.entries.removeAllElements();
                    // The list is rebuilt after clearing, so it shows the single "no history" row.
                    popupMenu.items = buildHistoryTitles();
                    popupMenu.reset();
                    popupMenu.refresh(true);
                    goBack();
                } else if (actionSel == 2) {
                    // Назад
                    goBack();
                }

            } else if (action == STATE_CODING_PICK) {
                // Выбор кодировки
                ValleDor.encoding = popupMenu.getSelected();
                goBack();
            }
            if (!stopped) {
                // Each pass aims at about 100 ms. Work taking 30 ms is followed by a 70 ms sleep,
                // and work taking 100 ms or more still sleeps 10 ms.
                long delta = System.currentTimeMillis() - startTime;
                try {
                    if (delta < 100L) {
                        Thread.sleep(100L - delta);
                    } else {
                        Thread.sleep(10L);
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public final void openBook(String url, int position) {
        // INFO is pushed over the caller before the background open starts, so it shows while the
        // file loads.
        setScreen(STATE_INFO, -1, true); // открываем INFO экран сразу
        bookPath = url;
        new BookAsyncOpen(this, url, position).start();
    }

    private void nextColorScheme() {
        // The scheme index wraps around. With three schemes, the third is followed by index 0.
        if (ValleDor.colorScheme < ColorSchemes.schemes.length - 1) {
            ValleDor.colorScheme = ValleDor.colorScheme + 1;
        } else {
            ValleDor.colorScheme = 0;
        }
        // The scheme is applied through Screen and the current screen is redrawn, so the change
        // shows at once.
        Screen.setColorScheme(ValleDor.colorScheme);
        screens[currentState].refresh(true);
    }

    private void showBooks() {
        // Opens the shared list with the book titles. Choosing a row raises BOOKS_LIST.
        String[] bookTitles = buildBookTitles();
        showListScreen(STATE_BOOKS_VIEW, ValleDor.localize("Книги"), bookTitles, STATE_BOOKS_LIST, BACK_INDEX_CONST);
    }

    private void exit() {
        // Leaves the application through the MIDlet's destroyApp(true).
        reader.destroyApp(true);
    }

    /**
     * Closes both screens, when the first-run pick has built them, then sets stopped, so run()
     * exits after its current iteration.
     */
    public final void stop() {
        if (bookScreen != null) {
            bookScreen.close();
            readingScreen.close();
        }
        // run() sees this flag after its current pass, then skips the sleep and ends.
        stopped = true;
        // After stop, getThread() returns null.
        thread = null;
    }

    private void showHistory() {
        String[] historyTitles = buildHistoryTitles();
        showListScreen(STATE_HISTORY_VIEW, ValleDor.localize("История"), historyTitles, STATE_HISTORY_LIST,
                BACK_INDEX_CONST);
    }

    /**
     * Pops one (state, row) pair and switches to it without saving history, so the pop is not
     * pushed again. It expects history.top >= 0, since only then is transition filled.
     */
    private void goBack() {
        int[] transition = null;
        if (history.top >= 0) {
            transition = new int[]{
                    history.screenIds[history.top],
                    history.positions[history.top]
            };
            history.top--;
        }
        setScreen(transition[0], transition[1], false);
    }

    /**
     * Each row reads as the display name, a space, the percentage with "% ", then the title. An
     * empty bookmarks list gives a single localized placeholder row instead.
     */
    private static String[] buildBookTitles() {
        int count = ValleDor.bookmarks.entries.size();
        if (count > 0) {
            String[] items = new String[count];
            for (int i = 0; i < count; i++) {
                BookEntry entry = ValleDor.bookmarks.get(i);
                items[i] = new StringBuffer().append(ValleDor.displayName(entry.path)).append(" ")
                        .append(entry.percent()).append("% ").append(entry.title).toString();
            }
            return items;
        } else {
            return new String[]{ValleDor.localize("Нет книг")};
        }
    }

    /**
     * Uses the same row format as buildBookTitles, but reads the history list and has its own
     * placeholder.
     */
    private static String[] buildHistoryTitles() {
        int count = ValleDor.history.entries.size();
        if (count > 0) {
            String[] items = new String[count];
            for (int i = 0; i < count; i++) {
                BookEntry entry = ValleDor.history.get(i);
                items[i] = new StringBuffer().append(ValleDor.displayName(entry.path)).append(" ")
                        .append(entry.percent()).append("% ").append(entry.title).toString();
            }
            return items;
        } else {
            return new String[]{ValleDor.localize("Нет истории")};
        }
    }

    // ===== Package-private accessors for helper threads =====
    static ReadingScreen getReadingScreen(ReaderCanvas canvas) { return canvas.readingScreen; }
    /**
     * Gives helper threads in the package access to the private reading screen and to goBack, for
     * example to leave the INFO screen pushed before they started.
     */
    static void goBackOf(ReaderCanvas canvas) { canvas.goBack(); }
}
