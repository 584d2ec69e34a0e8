package valledor.screens;

import valledor.ValleDor;

// Steps the font size and lays the book out again from the same char
final class TextResizeThread extends Thread {
    private final ReaderCanvas canvas;

    TextResizeThread(ReaderCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        ValleDor.fontSize = ValleDor.fontSize < 2 ? ValleDor.fontSize + 1 : 0;
        Screen.setFontSize(ValleDor.fontSize);
        ReadingScreen screen = ReaderCanvas.getReadingScreen(canvas);
        screen.layout(screen.text.chars, screen.getOffset());
        ReaderCanvas.goBackOf(canvas);
    }
}
