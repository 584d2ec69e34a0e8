package valledor.screens;

import valledor.ValleDor;

// An action menu without a title; "Назад" gives backIndex
public final class ListScreen extends MenuScreen {
    public int backIndex;

    public ListScreen(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void reset() {
        super.reset();
        setRightCommand(ValleDor.localize("Назад"), backIndex);
    }
}
