/*
 * Shows a list of strings with an optional title row and one selected item, moved by UP and DOWN
 * or picked by FIRE or a tap, both of which call select; the base select only sets returnCode as
 * the action, and subclasses override it. draw adjusts scroll to keep the selection visible and
 * records the row geometry that tap uses.
 */
package valledor.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Screen {
    public String title;
    public String[] items;
    // 1: the cursor wraps past either end
    public int wrap;
    public int returnCode;
    private int selected;
    private int scroll;
    // kept from the last paint for taps
    private int itemTop;
    /**
     * Starts at 1 so a tap before the first paint does not divide by zero.
     */
    private int rowHeight = 1;

    public MenuScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    // The soft-key bar stays at the bottom of the whole screen
    public MenuScreen(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        super(x, y, width, height);
        // The bar's bottom edge is the screen's bottom rather than this area's.
        bottom = screenHeight;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int index) {
        // With no items the clamp still yields 0.
        selected = Math.max(0, Math.min(index, items.length - 1));
        dirty = true;
    }

    public void reset() {
        super.reset();
        selected = 0;
        scroll = 0;
    }

    protected void key(int keyCode, int gameAction) {
        int last = items.length - 1;
        if (gameAction == Canvas.UP) {
            if (selected > 0) {
                selected--;
            } else if (wrap == 1) {
                selected = last;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (selected < last) {
                selected++;
            } else if (wrap == 1) {
                selected = 0;
            }
        } else if (gameAction == Canvas.FIRE) {
            select(selected);
        }
    }

    protected void tap(int px, int py) {
        // With itemTop 20, rowHeight 14 and scroll 2, a tap at y 50 picks item 2 + 30 / 14 = 4.
        int index = scroll + (py - itemTop) / rowHeight;
        if (py >= itemTop && index < items.length) {
            selected = index;
            select(index);
        }
    }

    void select(int index) {
        action = returnCode;
    }

    protected void draw(Graphics g) {
        int[] c = colors;
        rowHeight = barHeight();
        g.setColor(c[0]);
        g.fillRect(x, y, width, bottom - y);
        itemTop = y;
        if (title != null && title.length() > 0) {
            g.setColor(c[4]);
            g.fillRect(x, y, width, rowHeight);
            g.setColor(c[1]);
            g.drawString(title, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            itemTop += rowHeight;
        }
        // Rows between itemTop and the soft-key bar, at least one: bottom 320, rowHeight 16 and
        // itemTop 16 give 18.
        int rows = Math.max(1, (bottom - rowHeight - itemTop) / rowHeight);
        // Scroll only as far as needed to bring the selection into view.
        if (selected < scroll) {
            scroll = selected;
        } else if (selected >= scroll + rows) {
            scroll = selected - rows + 1;
        }
        for (int i = scroll; i < items.length && i < scroll + rows; i++) {
            int rowY = itemTop + (i - scroll) * rowHeight;
            if (i == selected) {
                g.setColor(c[2]);
                g.fillRect(x, rowY, width, rowHeight);
                g.setColor(c[3]);
            } else {
                g.setColor(c[1]);
            }
            g.drawString(items[i], x + 2, rowY + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
