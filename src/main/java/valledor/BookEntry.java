/*
 * Holds one book's file URL and the reading place in it, with the encoding and text language it
 * was read with, and moves these through a data stream field by field for BookList.
 */
package valledor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A book and the place reached in it
public final class BookEntry {
    public String path;
    // char offset of the first shown line
    public int position;
    public int lineIndex;
    public int encoding;
    public int textLanguage;
    /**
     * Char count of the whole book; percent() divides position by it, and 0 gives 0%.
     */
    public int total;
    // the folder that holds the file
    public String title;

    public BookEntry(String path, int offset, int lineIndex, int encoding, int textLanguage, int total) {
        this.path = path;
        this.position = offset;
        this.lineIndex = lineIndex;
        this.encoding = encoding;
        this.textLanguage = textLanguage;
        this.total = total;
        int end = path.lastIndexOf('/');
        title = path.substring(path.lastIndexOf('/', end - 1) + 1, end);
    }

    public int percent() {
        // The long product keeps position * 100 from overflowing; position 3 of total 33 gives 9.
        return total == 0 ? 0 : (int) ((long) position * 100 / total);
    }

    /**
     * Java evaluates the arguments left to right, so fields are read in the order write() writes
     * them; title is not stored but rebuilt from path.
     */
    static BookEntry read(DataInputStream in) throws IOException {
        return new BookEntry(in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(path);
        out.writeInt(position);
        out.writeInt(lineIndex);
        out.writeInt(encoding);
        out.writeInt(textLanguage);
        out.writeInt(total);
    }
}
