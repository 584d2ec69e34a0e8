/*
 * Lists file-system roots and folder contents through FileConnection and lets the user walk them:
 * select opens a root, goes up on "..", enters a name ending in "/" or hands any other name to
 * owner.openBook. currentDir holds the one open folder connection, which close releases; a new
 * folder is listed before the old one is closed, so a failed open leaves the previous listing in
 * place.
 */
package valledor.screens;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import valledor.ValleDor;

// The file browser: roots, then folders ("..", folders, files)
public final class BookScreen extends MenuScreen {
    /**
     * Must be set before select picks a file or fails, since both paths call it.
     */
    public ReaderCanvas owner;
    public boolean showingRoots;
    public FileConnection currentDir;

    public BookScreen(ValleDor reader, int x, int y, int width, int height) {
        super(x, y, width, height);
        wrap = 1;
        items = new String[0];
    }

    // A folder is open; with none, the home folder is opened when one is set and still there
    public boolean isConnected() throws IOException {
        // The default homePath "roots" does not start with "file:", so then no folder opens and
        // this returns false.
        if (currentDir == null && ValleDor.homePath.startsWith("file:")) {
            try {
                open(ValleDor.homePath);
            } catch (IOException e) {
            }
        }
        return currentDir != null;
    }

    public void showRoots() {
        close();
        // Roots get no ".." entry; the list starts with the first root.
        list(FileSystemRegistry.listRoots(), new Vector());
        title = "/";
        showingRoots = true;
    }

    public void close() {
        if (currentDir != null) {
            try {
                currentDir.close();
            } catch (IOException e) {
            }
            currentDir = null;
        }
    }

    private void open(String url) throws IOException {
        FileConnection dir = (FileConnection) Connector.open(url, Connector.READ);
        Vector names = new Vector();
        names.addElement("..");
        try {
            // If listing fails the new connection is closed and the error rethrown, leaving
            // currentDir as it was.
            list(dir.list(), names);
        } catch (IOException e) {
            dir.close();
            throw e;
        }
        close();
        currentDir = dir;
        title = url.substring(7);
        showingRoots = false;
    }

    private void list(Enumeration list, Vector names) {
        while (list.hasMoreElements()) {
            names.addElement(list.nextElement());
        }
        items = new String[names.size()];
        names.copyInto(items);
        reset();
    }

    void select(int index) {
        String name = items[index];
        try {
            if (showingRoots) {
                open("file:///" + name);
            } else if (name.equals("..")) {
                // "file:///root/" has its last inner slash at 7: the roots are above it
                String url = currentDir.getURL();
                int cut = url.lastIndexOf('/', url.length() - 2);
                if (cut < 8) {
                    showRoots();
                } else {
                    open(url.substring(0, cut + 1));
                }
            } else if (name.endsWith("/")) {
                // A trailing slash is how FileConnection.list marks folders.
                open(currentDir.getURL() + name);
            } else {
                owner.openBook(currentDir.getURL() + name, 0);
            }
        } catch (IOException e) {
            owner.showMessage(ValleDor.localize("IOException"), 0, ReaderCanvas.BACK_INDEX_CONST);
        } catch (SecurityException e) {
            owner.showMessage(ValleDor.localize("SecurityException"), 0, ReaderCanvas.BACK_INDEX_CONST);
        }
    }
}
