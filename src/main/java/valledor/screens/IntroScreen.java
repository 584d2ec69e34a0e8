/*
 * Shows a prompt for the left soft key, stores the next pressed key code as it, then prompts for
 * and stores the right one; after that it sets returnCode as its pending action. reset starts over
 * from the left key.
 */
package valledor.screens;

import valledor.ValleDor;

// Key setup: the next two keys pressed become the left and the right soft key
public final class IntroScreen extends TextViewer {
    public int returnCode;
    private boolean leftDone;

    public IntroScreen(int x, int y, int width, int height, int returnCode) {
        super(x, y, width, height);
        this.returnCode = returnCode;
    }

    public void reset() {
        super.reset();
        leftDone = false;
        layout(ValleDor.localize("Нажмите левую софт-клавишу").toCharArray(), 0);
    }

    protected void key(int keyCode, int gameAction) {
        if (!leftDone) {
            ValleDor.leftSoftKey = keyCode;
            leftDone = true;
            layout(ValleDor.localize("Нажмите правую софт-клавишу").toCharArray(), 0);
        } else {
            ValleDor.rightSoftKey = keyCode;
            action = returnCode;
        }
    }
}
