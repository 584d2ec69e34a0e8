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
        ReadingScreen reader = ReaderCanvas.getReader(canvas);
        reader.layout(reader.text.chars, reader.getOffset());
        ReaderCanvas.goBackOf(canvas);
    }
}
