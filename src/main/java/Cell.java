/**
 * One board square. Positions are in board pixels; links hold the indices of linked
 * neighbouring cells, one slot per side.
 */
public class Cell {
    public int kind;
    public int colorIndex;
    public int column;
    public int row;
    // board pixel position
    public int x;
    public int y;
    // drag offset in pixels, 0 when the cell is on the grid
    public int offsetX;
    public int offsetY;
    // slide animation offset
    public float shiftX;
    public float shiftY;
    public int width;
    public int height;
    // vertical lifts of the shadow, front and back layers
    public float heightUp;
    public float heightDown;
    public int insetLeft;
    public int insetTop;
    public int widthAdjust;
    public int heightAdjust;
    public int spriteId;
    public int state;
    public boolean locked;
    public boolean pinned;
    public boolean removed;
    public boolean linked;
    /**
     * Four slots, one per side.
     */
    public int[] links = new int[4];
    public int linkCount;
    public int group;
    // flood-fill scratch: -1, 0 or 1
    public int mark;
    public boolean isDrawn;

    /** Clears the cell for reuse. */
    public void reset() {
        // Every field goes back to its declared default, so a reused cell starts like a new one.
        kind = colorIndex = column = row = x = y = offsetX = offsetY = 0;
        shiftX = shiftY = heightUp = heightDown = 0;
        width = height = insetLeft = insetTop = widthAdjust = heightAdjust = 0;
        spriteId = state = linkCount = group = mark = 0;
        locked = pinned = removed = linked = false;
        isDrawn = false;
        // A fresh array rather than a cleared one: a reference to the old links keeps its values.
        links = new int[4];
    }
}
