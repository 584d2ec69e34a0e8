/*
 * Opens a book file read-only on its own thread, decodes it with TextFiles.readBook and lays it
 * out on the reading screen at the given char offset, then switches to the reading state; any
 * failure instead goes back and shows the localized error.
 */
package valledor.screens;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import valledor.ValleDor;

// Reads a book off the screen thread while the INFO screen shows
final class BookAsyncOpen extends Thread {
    private final ReaderCanvas canvas;
    private final String url;
    private final int position;

    BookAsyncOpen(ReaderCanvas canvas, String url, int position) {
        this.canvas = canvas;
        this.url = url;
        this.position = position;
    }

    public void run() {
        // The localize key shown when reading fails; a SecurityException replaces it.
        String error = "IOException";
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            try {
                ReaderCanvas.getReadingScreen(canvas).layout(TextFiles.readBook(file.openInputStream()), position);
            } finally {
                file.close();
            }
            canvas.setScreen(ReaderCanvas.STATE_READING, -1, false);
            return;
        } catch (IOException e) {
        } catch (SecurityException e) {
            error = "SecurityException";
        }
        ReaderCanvas.goBackOf(canvas);
        canvas.showMessage(ValleDor.localize(error), 0, ReaderCanvas.BACK_INDEX_CONST);
    }
}
