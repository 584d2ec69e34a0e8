/*
 * Lays text out with a TextLayout 4 px narrower than the screen, matching the 2 px margins draw
 * uses, and shows it from line position onward, threshold lines at a time. Every move goes through
 * moveToLine, which recomputes threshold from the current font and clamps position.
 */
package valledor.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

// Messages and the About text
public class TextViewer extends Screen {
    public final TextLayout text;
    // the first shown line
    public int position;
    // lines a page holds
    public int threshold;
    private int returnCode;

    public TextViewer(int x, int y, int width, int height) {
        super(x, y, width, height);
        text = new TextLayout(width - 4);
    }

    // FIRE and the left soft key give returnCode, "Назад" backIndex
    public void reset(int returnCode, int backIndex) {
        this.returnCode = returnCode;
        setRightCommand(ValleDor.localize("Назад"), backIndex);
        moveToLine(0);
    }

    void layout(char[] chars, int offset) {
        text.setText(chars, offset);
        moveToLine(text.first);
    }

    void moveToLine(int line) {
        // Bottom 320, bar 18, y 0 and a 16 px font give (320 - 18 - 0 - 2) / 16 = 18 lines.
        threshold = (bottom - barHeight() - y - 2) / font.getHeight();
        position = Math.max(0, Math.min(line, text.count - threshold));
        dirty = true;
    }

    public void stepBack() {
        moveToLine(position - 1);
    }

    public void stepForward() {
        moveToLine(position + 1);
    }

    protected void key(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE || keyCode == ValleDor.leftSoftKey) {
            action = returnCode;
        } else if (gameAction == Canvas.UP) {
            stepBack();
        } else if (gameAction == Canvas.DOWN) {
            stepForward();
        }
    }

    protected void draw(Graphics g) {
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[1]);
        text.draw(g, position, threshold, x + 2, y + 2);
    }
}
