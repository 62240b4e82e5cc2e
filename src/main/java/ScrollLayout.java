/**
 * Tracks the scroll offset of a grid of cells and maps an item index to its on-screen cell
 * position. updateScroll moves the offset, using Game's view bounds, so that a selected index
 * stays in view. Every move goes through scrollBy, which clamps offsetY between minus the last
 * row's top and 0 and clamps offsetX between -(columns-1)*cellWidth and 0. getCellX and getCellY
 * add the current offsets to a cell's grid position.
 */
final class ScrollLayout
{
  private int itemCount = 0;
  int cellWidth = 0;
  int cellHeight = 0;
  int columns = 0;
  int viewSize = 0;
  
  private boolean snapEnabled = false;
  
  private boolean locked = false;
  
  private int offsetX = 0;
  private int offsetY = 0;
  
  public boolean enabled = false;
  private static boolean moved = false;
  
  /**
   * The constructor arguments are unused. It sets one column, a view size of 50 and 100 by 100
   * cells, and the setters change these later.
   */
  public ScrollLayout(int viewX, int viewY, int viewWidth, int viewHeight, int itemTotal)
  {
    columns = 1;
    viewSize = 50;
    cellWidth = 100;
    cellHeight = 100;
  }
  
  public final void setItemCount(int count)
  {
    itemCount = count;
  }
  
  public final void setColumns(int columns) {
    this.columns = columns;
  }
  
  public final void setViewSize(int viewSize) {
    this.viewSize = viewSize;
  }
  
  public final void setCellWidth(int cellWidth) {
    this.cellWidth = cellWidth;
  }
  
  public final void setCellHeight(int cellHeight) {
    ScrollLayout.this.cellHeight = cellHeight;
  }
  
  public final void setSnapEnabled(boolean enabled) {
    snapEnabled = enabled;
  }
  
  public final void setLocked(boolean locked) {
    this.locked = locked;
  }
  
  public final void reset() {
    offsetX = 0;
    offsetY = 0;
    // moved is static, so reset clears it for every layout at once.
    moved = false;
  }
  
  public static boolean isFixed() {
    return false;
  }
  
  public final void updateScroll(int colCount, int index, boolean full)
  {
    Game.applyClip(Game.clipX, Game.clipY, Game.clipMode);
    
    // Example: index 5 with cellHeight 100 and colCount 2 gives offY 500, rowIndex 2 and snapSize
    // 200. With one column, maxOffY is 2*2/1*100 = 400.
    int offY = index * cellHeight;
    int rowIndex = index / colCount;
    int maxOffY = rowIndex * colCount / columns * cellHeight;
    int rowBottom = offY + Game.viewBounds[1];
    int snapSize = cellHeight * colCount;
    
    if (full)
    {
      if ((index < colCount * rowIndex) || (index >= colCount * rowIndex + colCount)) {
        return;
      }
      
      // When the cell is below the view's bottom edge, the offset moves up by cellHeight minus the
      // old offset. When it is above the top edge, the offset moves by cellHeight plus the old
      // offset.
      if (rowBottom > Game.viewBounds[1] - offsetY + Game.viewBounds[3])
      {
        int diff = cellHeight - offsetY;
        offsetY = 0;
        scrollBy(0, -diff);
      }
      else
      {
        if (rowBottom < Game.viewBounds[1] - offsetY) {
          int diff = cellHeight + offsetY;
          offsetY = 0;
          scrollBy(0, diff);
        }
      }
    }
    else
    {
      // The values are negated because offsets scroll content upward. For example, maxOffY 400
      // becomes -400, and 10 items of height 100 give totalHeight -1000.
      maxOffY = -maxOffY;
      int totalHeight = -(itemCount * cellHeight);
      snapSize = -snapSize;
      
      if ((rowBottom <= Game.viewBounds[1] - maxOffY + Game.viewBounds[3]) || (columns != 1))
      {
        if ((offsetY < maxOffY) && (columns == 1) && (maxOffY + snapSize == totalHeight)) {
          return;
        }
        offsetY = 0;
        scrollBy(0, maxOffY);
        return;
      }
      
      int newOffY;
      // Otherwise the offset steps by one snapSize toward the selected row. It keeps the old
      // offset when the step would go above 0 or reach totalHeight.
      if (offsetY < maxOffY)
      {
        if (maxOffY + snapSize == totalHeight) {
          return;
        }
        newOffY = offsetY - snapSize;
        if (newOffY > 0) {
          newOffY = offsetY;
        }
      }
      else
      {
        newOffY = offsetY + snapSize;
        if (newOffY <= totalHeight) {
          newOffY = offsetY;
        }
      }
      offsetY = 0;
      scrollBy(0, newOffY);
    }
  }
  
  private void scrollBy(int xOffset, int yOffset)
  {
    // When locked, vertical moves are ignored, but clamping still runs.
    int dy = locked ? 0 : yOffset;
    
    offsetX = offsetX;
    offsetY += dy;
    
    int itemHeight = cellHeight;
    
    // Example: 10 items in 3 columns give (10-1)/3 = 3 rows, so with cellHeight 100 offsetY cannot
    // go below -300.
    int minY = -itemHeight * ((itemCount - 1) / columns);
    
    if (offsetY > 0) {
      offsetY = 0;
    } else if (offsetY < minY) {
      offsetY = minY;
    }
    
    int itemWidth = cellWidth;
    
    // scrollBy never changes offsetX, so this step only keeps offsetX in range. For example, with
    // 3 columns of width 100, minX is -200.
    int minX = -itemWidth * (columns - 1);
    
    if (offsetX > 0) {
      offsetX = 0;
    } else if (offsetX < minX) {
      offsetX = minX;
    }
  }
  
  public final int getCellX(int index)
  {
    // Example: index 7 in 3 columns is column 1, so x is cellWidth plus offsetX. getCellY places
    // the same index in row 2, so y is 2*cellHeight plus offsetY.
    int col = index % columns;
    
    int x = col * cellWidth + offsetX;
    
    return x;
  }
  
  public final int getCellY(int index)
  {
    int row = index / columns;
    
    int y = row * cellHeight + offsetY;
    
    return y;
  }
}
