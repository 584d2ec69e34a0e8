/*
 * Keeps BookEntry objects read from one named record store when built, and after each add writes
 * the whole list back as a count followed by the entries; the single record moves through
 * ValleDor.read and ValleDor.write.
 */
package valledor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Books or history, newest first, kept in a record store
public final class BookList {
    public final Vector entries = new Vector();
    private final String store;

    BookList(String store) {
        this.store = store;
        DataInputStream in = ValleDor.read(store);
        try {
            // An empty or unreadable store gives null and no entries; an IOException partway keeps
            // the entries read so far.
            for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
                entries.addElement(BookEntry.read(in));
            }
        } catch (IOException e) {
        }
    }

    public BookEntry get(int index) {
        return (BookEntry) entries.elementAt(index);
    }

    // One entry a path: an older entry of the same book is replaced
    public boolean add(BookEntry entry) {
        // Walking from the end lets removeElementAt run without skipping the element that slides
        // into its place.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (get(i).path.equals(entry.path)) {
                entries.removeElementAt(i);
            }
        }
        entries.insertElementAt(entry, 0);
        // Returns whether the new bytes were built and taken by the record store.
        return save();
    }

    boolean save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                get(i).write(out);
            }
        } catch (IOException e) {
            return false;
        }
        return ValleDor.write(store, bytes.toByteArray());
    }
}
