/*
 * Breaks a char array into lines that fit a pixel width in Screen.font, keeping each line's start
 * offset in starts, which doubles when full; lineAt maps an offset back to its line, and draw
 * paints a run of lines with trailing blanks and newlines cut off.
 */
package valledor.screens;

import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

// A text wrapped into lines for a width and the current font
public final class TextLayout {
    char[] chars = new char[0];
    // offset of each line's first char
    int[] starts = new int[64];
    int count;
    // the line that held the offset given to setText
    int first;
    private final int width;

    TextLayout(int width) {
        this.width = width;
    }

    // Text language 0 breaks lines at spaces, any other at any char
    public void setText(char[] text, int offset) {
        chars = text;
        count = 0;
        first = 0;
        boolean atSpaces = ValleDor.textLanguage == 0;
        int i = 0;
        while (i < text.length) {
            if (count == starts.length) {
                int[] grown = new int[count * 2];
                System.arraycopy(starts, 0, grown, 0, count);
                starts = grown;
            }
            // Ends as the last line starting at or before offset, which is the line holding it.
            if (offset >= i) {
                first = count;
            }
            starts[count++] = i;
            int j = i;
            int lineWidth = 0;
            int space = -1;
            while (j < text.length && text[j] != '\n') {
                lineWidth += Screen.font.charWidth(text[j]);
                // j > i keeps at least one char per line even when a single char is wider than
                // width.
                if (lineWidth > width && j > i) {
                    break;
                }
                if (text[j] == ' ') {
                    space = j;
                }
                j++;
            }
            if (j < text.length && text[j] == '\n') {
                i = j + 1;
            } else if (atSpaces && space >= 0 && j < text.length) {
                i = space + 1;
            } else {
                i = j;
            }
        }
    }

    int lineAt(int offset) {
        int line = 0;
        while (line + 1 < count && starts[line + 1] <= offset) {
            line++;
        }
        return line;
    }

    void draw(Graphics g, int line, int lines, int left, int top) {
        for (int k = line; k < count && k < line + lines; k++) {
            int end = k + 1 < count ? starts[k + 1] : chars.length;
            while (end > starts[k] && chars[end - 1] <= ' ') {
                end--;
            }
            g.drawChars(chars, starts[k], end - starts[k], left, top, Graphics.TOP | Graphics.LEFT);
            top += Screen.font.getHeight();
        }
    }
}
