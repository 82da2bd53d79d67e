/*
 * Holds a fixed grid of bytes addressed as (x, y) but stored by row, and renders it as text, one
 * row per line. Cells start at zero and can be set singly, filled together, or changed through the
 * shared backing array.
 */
package com.syrovia.bytematrix;

public final class ByteMatrix
{
  // Stored row-major: cells[y][x]
  private final byte[][] cells;
  private final int height;
  private final int width;
  
  public ByteMatrix(int width, int height)
  {
    // Rows come first, so width 3 and height 2 give two rows of three cells.
    this.cells = new byte[height][width];
    this.width = width;
    this.height = height;
  }
  
  public final int getHeight()
  {
    return this.height;
  }
  
  public final int getWidth()
  {
    return this.width;
  }
  
  public final byte get(int x, int y)
  {
    return this.cells[y][x];
  }
  
  public final byte[][] getCells()
  {
    // Returns the live array, so writes through it change this matrix.
    return this.cells;
  }
  
  public final void set(int x, int y, int value)
  {
    // The cast keeps the low eight bits: 256 stores 0, 255 stores -1.
    this.cells[y][x] = ((byte)value);
  }
  
  public final void setBoolean(int x, int y, boolean value)
  {
    this.cells[y][x] = ((byte)(value ? 1 : 0));
  }
  
  // Fills every cell with value
  public final void clear(byte value)
  {
    for (int i = 0; i < this.height; i++) {
      for (int j = 0; j < this.width; j++) {
        this.cells[i][j] = value;
      }
    }
  }
  
  @Override
  public final String toString()
  {
    StringBuilder builder = new StringBuilder(2 * this.width * this.height + 2);
    for (int i = 0; i < this.height; i++)
    {
      for (int j = 0; j < this.width; j++) {
        switch (this.cells[i][j])
        {
        case 0: 
          builder.append(" 0");
          break;
        case 1: 
          builder.append(" 1");
          break;
        // Any value other than 0 or 1, such as -1, prints as two spaces so
        // columns stay aligned.
        default: 
          builder.append("  ");
        }
      }
      builder.append('\n');
    }
    return builder.toString();
  }
}
