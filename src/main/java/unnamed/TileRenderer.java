package unnamed;

public abstract class TileRenderer 
{

  public abstract void flush();
  
  public abstract void setTarget(Object target);
  
  public abstract Object createBuffer();
  
  public abstract void onCellChanged(int newCellSize, int oldCellSize);
  
  public abstract void drawTile(
      Object target, int x, int y, int row, int column, int x2, int y2, int count, byte orientation);
  
  public abstract void drawRegion(
      Object target, int data, int destX, int destY, int tileX, int tileY, int data4, int data5);
  
}
