/*
 * Lays out items in a grid of fixed-size cells and keeps a pixel scroll offset that getCellX and
 * getCellY add to each cell's grid position. handleDrag turns a touch point into a target offset,
 * and applyScroll adds that target to the offset and clamps it, so the list never scrolls past its
 * top and the last row stays reachable. drawIndicator draws a seven-pixel scroll bar, scaled from
 * the same offset against the content height.
 */
import javax.microedition.lcdui.Graphics;

final class ListView {

    /**
     * Shared by every instance: handleDrag sets it while a scroll is applied and clears it
     * otherwise.
     */
    public static boolean scrolling = false;

    private int itemCount;         // number of items in list
    int cellWidth;        // in pixels
    int cellHeight;       // in pixels
    int columns;          // # of columns
    int rows;             // # of rows
    private boolean lockScroll = false;    // set to lock scrolling
    private int offsetX;           // item offset in x
    private int offsetY;           // item offset in y
    public boolean dirty = false;

    // Constructor

    public ListView() {
        columns = 1;
        rows = 50;
        cellWidth = 100;
        cellHeight = 100;
    }

    // Set methods

    public final void setItemCount(int items) { itemCount = items; }
    public final void setColumns(int cols) { columns = cols; }
    public final void setRows(int rws) { rows = rws; }
    public final void setCellWidth(int width) { cellWidth = width; }
    public final void setCellHeight(int height) { cellHeight = height; }
    public final void setLockScroll(boolean enabled) { lockScroll = enabled; }

    // Utility methods

    private int contentHeight() {
        // Rounds the row count up, so 7 items in 3 columns give (7 + 2) / 3 = 3 rows; columns must
        // be nonzero.
        return (((itemCount + (columns - 1)) / columns) * cellHeight);
    }

    public final void drawIndicator(Graphics g, int backColour, int indColour, int x, int y, int width, int height, int indLen) {
		// Saves the current clip so it can be restored after painting inside the seven-pixel
		// strip.
		int oldClip = GameEngine.getClipX(GameEngine.graphics);
        int oldClipY = GameEngine.getClipY(GameEngine.graphics);
        int oldClipWidth = GameEngine.getClipWidth(GameEngine.graphics);
        int oldClipHeight = GameEngine.getClipHeight(GameEngine.graphics);
        GameEngine.setClipArea(GameEngine.graphics, x, y, 7, height);
        GameEngine.graphics.setColor(backColour);
        GameEngine.fillRectangle(g, x, y, 7, height);
        GameEngine.graphics.setColor(indColour);
        // The thumb's top is the scrolled fraction of the height and its length is the visible
        // fraction minus one pixel: height 200, contentHeight 1000, offsetY -250 and indLen 300
        // give a top of y + 51 and a length of 59. With no items, contentHeight is zero and this
        // divides by zero.
        GameEngine.fillRectangle(g, x + (1 + (7 * (-offsetX) / (cellWidth * columns))), y + (1 + ((height * (-offsetY)) / contentHeight())), 5, (-2 + (1 + ((height * indLen) / contentHeight()))));
        GameEngine.setClipArea(GameEngine.graphics, oldClip, oldClipY, oldClipWidth, oldClipHeight);
    }

    public final void resetOffset() { offsetX = 0; offsetY = 0; }

    public final void handleDrag(int x, int y, boolean held) {
        SoundRegistry.prepare(GameEngine.soundId, GameEngine.soundPriority, GameEngine.soundLoops);
        // x must be nonzero; col counts the whole x-sized steps in y.
        int col = y / x;
        int page = x * col / columns * cellHeight;
        int fy = cellHeight * y + GameEngine.pathIndices[1];
        int height = x * cellHeight;
        if(!held)
        {
            // When fy lies past pathIndices[1] + pathIndices[3] + page in a single-column list,
            // the offset moves by one height step, up or down depending on where it sits relative
            // to -page.
            if(fy > GameEngine.pathIndices[1] + GameEngine.pathIndices[3] - -page && columns == 1)
            {
                // off the bottom
                int ly = 0;
                int vy = -page;
                int sy = -height;
                int py = -(itemCount * cellHeight);
                if(offsetY < vy)
                {
                    if(vy + sy != py)
                    {
                        scrolling = true;
                        ly = offsetY - sy;
                        // A result above 0 would pass the top, so the offset stays where it was.
                        if(ly > 0) ly = offsetY;
                    }
                    else
                        return;
                }
                else
                {
                    scrolling = true;
                    ly = offsetY + sy;
                    if(ly <= py) ly = offsetY;
                }
                // applyScroll adds to offsetY, so zeroing it first makes ly an absolute target
                // that is then clamped.
                offsetY = 0;
				applyScroll(0, ly);
                return;
            }
            else
            {
                scrolling = true;
                // Skips the jump when the offset is already past -page and -page - height exactly
                // equals the full list height.
                if(offsetY < -page && columns == 1 && -page + -height == -(itemCount * cellHeight))
                    return;
                offsetY = 0;
                applyScroll(0, -page);
                return;
            }
        }
        else if(y >= col * x && y < col * x + x)
        {
            if(fy > GameEngine.pathIndices[1] + GameEngine.pathIndices[3] - offsetY)
            {
                int toMove = offsetY;
                // Moves one row further down: with offsetY -200 and cellHeight 100, this gives
                // -(100 + 200) = -300.
                toMove = -(cellHeight - toMove);
				offsetY = 0;
                applyScroll(0, toMove);
            }
            else if(fy < GameEngine.pathIndices[1] - offsetY)
            {
                int toMove = offsetY;
                // Moves one row back toward the top; applyScroll caps the result at 0.
                toMove += cellHeight;
                offsetY = 0;
                applyScroll(0, toMove);
            }
            else
            {
                scrolling = false;
                return;
            }
        }
        // Held moves also end here, so scrolling is left false after them.
        scrolling = false;
    }

    private void applyScroll(int x, int y) {
        int vy = y;
        // Locked scrolling drops the vertical step; the x argument is never applied, so offsetX
        // changes only through clamping.
        if(lockScroll) vy = 0;

        offsetX = offsetX;
        offsetY += vy;

        // The lowest offset puts the last row at the top: 10 items in one column of 100-pixel
        // cells give -900.
        int minY = -cellHeight * ((itemCount - 1) / columns);
        if(offsetY > 0)
            offsetY = 0;
        else if(offsetY < minY)
            offsetY = minY;

        // The horizontal offset stays between 0 and minus the width of all columns but one.
        int minX = -cellWidth * (columns - 1);
        if(offsetX > 0)
            offsetX = 0;
        else if(offsetX < minX)
            offsetX = minX;
    }

    // Retrieve positions

    public final int getCellX(int i) { return ((i % columns) * cellWidth) + offsetX; }
    /**
     * Item i sits in row i / columns and column i % columns, so with 2 columns item 5 is in row 2,
     * column 1.
     */
    public final int getCellY(int i) { return ((i / columns) * cellHeight) + offsetY; }

}
