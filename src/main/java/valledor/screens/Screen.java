package valledor.screens;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

/**
 * Base of every screen: bounds, the soft-key bar at the bottom and the action of the last key or tap.
 * paint() draws only after something asked for it (show, a key, a tap, refresh).
 */
public abstract class Screen {
    static Font font;
    // background, text, selection, selected text, bars
    static int[] colors;

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    // bottom edge of the soft-key bar
    int bottom;
    protected int action = -1;
    protected boolean dirty = true;
    private String leftLabel;
    private String rightLabel;
    private int leftCode;
    private int rightCode;

    protected Screen(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        bottom = y + height;
    }

    public static void setFontSize(int size) {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[size]);
    }

    public static void setColorScheme(int index) {
        colors = ColorSchemes.schemes[index];
    }

    static int barHeight() {
        return font.getHeight() + 2;
    }

    public void setLeftCommand(String label, int code) {
        leftLabel = label;
        leftCode = code;
    }

    public void setRightCommand(String label, int code) {
        rightLabel = label;
        rightCode = code;
    }

    public void reset() {
        action = -1;
        dirty = true;
    }

    public void show() {
        dirty = true;
    }

    public void hide() {
    }

    public void refresh(boolean repaint) {
        dirty |= repaint;
    }

    public void update(int keyStates) {
    }

    public int nextAction() {
        int result = action;
        action = -1;
        return result;
    }

    public void paint(Graphics g) {
        if (!dirty) {
            return;
        }
        dirty = false;
        g.setFont(font);
        draw(g);
        int barY = bottom - barHeight();
        g.setColor(colors[4]);
        g.fillRect(x, barY, width, barHeight());
        g.setColor(colors[1]);
        if (leftLabel != null) {
            g.drawString(leftLabel, x + 2, barY + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, x + width - 2, barY + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected abstract void draw(Graphics g);

    // Soft keys give their codes, other keys go to key()
    public void keyPressed(int keyCode, int gameAction) {
        if (keyCode == ValleDor.leftSoftKey && leftLabel != null) {
            action = leftCode;
        } else if (keyCode == ValleDor.rightSoftKey && rightLabel != null) {
            action = rightCode;
        } else {
            key(keyCode, gameAction);
        }
        dirty = true;
    }

    protected void key(int keyCode, int gameAction) {
    }

    // A tap on a label acts as its soft key, other taps go to tap()
    public void pointerPressed(int px, int py) {
        if (py < bottom - barHeight()) {
            tap(px, py);
        } else if (px < x + width / 2) {
            if (leftLabel != null) {
                action = leftCode;
            }
        } else if (rightLabel != null) {
            action = rightCode;
        }
        dirty = true;
    }

    protected void tap(int px, int py) {
    }

    public void pointerReleased(int px, int py) {
    }

    public void pointerDragged(int px, int py) {
    }
}
