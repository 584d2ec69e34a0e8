/*
 * Clears its area to the background color and draws the localized loading text with its top edge
 * at the vertical middle; it adds no key handling to Screen.
 */
package valledor.screens;

import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

// Shown while a thread works
public final class InfoScreen extends Screen {
    public InfoScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected void draw(Graphics g) {
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[1]);
        g.drawString(ValleDor.localize("Загрузка..."), x + width / 2, y + height / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
