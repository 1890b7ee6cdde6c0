/**
 * Play-side steps for the play tests, as a player takes them: level select (screen state 6), a
 * level's board (state 2, 20-px cells of an 8 x 10 grid), its pieces and the result panel.
 */
final class Board {
    private Board() {
    }

    /** From the main menu root: FIRE on its first item (Play, or Continue) opens level select. */
    static void openLevelSelect() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("level select", 10000, () -> Phone.readInt("screenMode") == 6);
    }

    /** In level select on page 1: moves the cursor to level n (1-16, four a row) and confirms it. */
    static void start(int n) {
        while (GameScreen.pageLine != n - 1) {
            int from = GameScreen.pageLine;
            // Goes right until the column matches, then down. Example: from level 1 to 6 it goes
            // right once, then down once.
            boolean right = (n - 1) % 4 != from % 4;
            // from is copied so the lambda sees the position before the press.
            Phone.pressUntil("the cursor to move", () -> GameScreen.pageLine != from, right ? Phone.RIGHT : Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitForPlay(n);
    }

    /** Waits until level n is on the board and takes input (600 ms after each start). */
    static void waitForPlay(int n) {
        Phone.waitFor("level " + n + " in play", 10000, () -> Phone.readInt("screenMode") == 2
                && Phone.readBoolean("playing") && GameScreen.levelIndex == n - 1 && !GameScreen.finished
                && ((Number) Phone.read("cooldownTime")).longValue() <= 0);
    }

    static Cell[] cells() {
        return (Cell[]) Phone.read("cells");
    }

    /** The cell on the board at row r, column c (its group is its piece), or null. */
    static Cell cellAt(int r, int c) {
        Cell[] cells = cells();
        // Removed cells are skipped, so a square whose cell was removed gives null.
        for (int i = Phone.readInt("cellCount") - 1; i >= 0; i--) {
            if (cells[i].row == r && cells[i].column == c && !cells[i].removed) {
                return cells[i];
            }
        }
        return null;
    }

    /** The top row and leftmost column of a piece, "row,col". */
    static String at(int piece) {
        Cell[] cells = cells();
        // 99 stays when no cell has the group, giving "99,99". Removed cells still count here.
        int r = 99, c = 99;
        for (int i = Phone.readInt("cellCount") - 1; i >= 0; i--) {
            if (cells[i].group == piece) {
                r = Math.min(r, cells[i].row);
                c = Math.min(c, cells[i].column);
            }
        }
        return r + "," + c;
    }

    /** Presses on the cell at row r, column c, drags the pointer dr rows and dc columns and releases. */
    static void drag(int r, int c, double dr, double dc) {
        // 10 px centres the press on a 20-px column; the row point lies 8 px down.
        int x = (Integer) Phone.call("getBoardLeft") + c * 20 + 10;
        int y = (Integer) Phone.call("getBoardTop") + r * 20 + 8;
        // Fractions of a cell are allowed. Example: dc 0.5 drags 10 px.
        Phone.drag(x, y, x + (int) (dc * 20), y + (int) (dr * 20), 4);
        // A negative heldGroup means the piece was dropped.
        Phone.waitFor("the drop", 2000, () -> Phone.readInt("heldGroup") < 0);
    }

    static void waitForPanel() {
        Phone.waitFor("the result panel", 5000, () -> GameScreen.finished && Phone.readInt("screenMode") == 2);
    }

    /** On the result panel: moves to button i (0 Main menu, 1 Restart, 2 Next level, 3 Levels) and confirms. */
    static void panel(int i) {
        while (Phone.readInt("optionIndex") != i) {
            int from = Phone.readInt("optionIndex");
            Phone.pressUntil("the panel cursor", () -> Phone.readInt("optionIndex") != from,
                    i < from ? Phone.UP : Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }
}
