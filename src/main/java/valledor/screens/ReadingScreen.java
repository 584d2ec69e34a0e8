/*
 * Shows the open book through TextViewer and reports the place as a char offset, a first line, a
 * total and a percent. Keys, taps and drags map to line steps, pages of threshold lines or
 * menuCode as the action. commitPosition takes the current line as savedPosition and ends a jump
 * session.
 */
package valledor.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

import valledor.ValleDor;

// The open book
public final class ReadingScreen extends TextViewer {
    public int menuCode;
    // a jump session is open; savedPosition is where it started
    public boolean pending;
    public int savedPosition;
    private int dragY;

    public ReadingScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void show() {
        super.show();
        setLeftCommand(ValleDor.localize("Меню"), menuCode);
    }

    public int getOffset() {
        // Offset of the first shown line's first char; an empty layout gives 0.
        return text.count == 0 ? 0 : text.starts[position];
    }

    public int getLineIndex() {
        return position;
    }

    public int getTotal() {
        return text.chars.length;
    }

    public int getLength() {
        return text.count;
    }

    public int getPercent() {
        // Offset 150 of 300 chars gives 50; the long product avoids overflow.
        return getTotal() == 0 ? 0 : (int) ((long) getOffset() * 100 / getTotal());
    }

    public void moveTo(int percent) {
        // The percent becomes a char offset, then the line holding it: 50 of 1000 chars finds the
        // line containing char 500.
        moveToLine(text.lineAt((int) ((long) getTotal() * percent / 100)));
    }

    public void pageBack() {
        moveToLine(position - threshold);
    }

    public void pageForward() {
        moveToLine(position + threshold);
    }

    public void commitPosition() {
        savedPosition = position;
        pending = false;
    }

    public void close() {
        layout(new char[0], 0);
    }

    // UP and DOWN scroll while held
    public void update(int keyStates) {
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            stepBack();
        } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            stepForward();
        }
    }

    protected void key(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            action = menuCode;
        } else if (gameAction == Canvas.LEFT) {
            pageBack();
        } else if (gameAction == Canvas.RIGHT) {
            pageForward();
        }
    }

    // Scroll mode 0: a tap in the upper half pages back, in the lower half forward
    protected void tap(int px, int py) {
        // Kept on every tap so drags in mode 1 measure from the press point.
        dragY = py;
        if (ValleDor.scrollMode == 0) {
            if (py < y + height / 2) {
                pageBack();
            } else {
                pageForward();
            }
        }
    }

    // Scroll mode 1: the text follows the finger
    public void pointerDragged(int px, int py) {
        // Whole lines moved since dragY, positive when the finger goes up: with a 16 px font,
        // dragY 200 and y 160 give 2 lines forward, and dragY becomes 168 so the remainder carries
        // over.
        int lines = (dragY - py) / font.getHeight();
        if (ValleDor.scrollMode == 1 && ValleDor.pointerMotionSupported && lines != 0) {
            moveToLine(position + lines);
            dragY -= lines * font.getHeight();
        }
    }
}
