package valledor.screens;

// Screens to go back to, with the menu selection each had
final class HistoryStack {
    int[] screenIds;
    int[] positions;
    int top = -1;

    HistoryStack(int capacity) {
        screenIds = new int[capacity];
        positions = new int[capacity];
    }

    // When full, the oldest entry is dropped
    void push(int screenId, int position) {
        if (top == screenIds.length - 1) {
            System.arraycopy(screenIds, 1, screenIds, 0, top);
            System.arraycopy(positions, 1, positions, 0, top);
            top--;
        }
        top++;
        screenIds[top] = screenId;
        positions[top] = position;
    }
}
