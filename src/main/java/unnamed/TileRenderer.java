/*
 * Abstract drawing back end whose subclasses take a target and size, blit tiles and regions from a
 * source with a transform, alpha for tiles, export an image and release resources.
 */
package unnamed;

public abstract class TileRenderer 
{

  public abstract void release();
  
  public abstract void setTarget(Object target);
  
  public abstract Object toImage();
  
  public abstract void setSize(int width, int height);
  
  public abstract void drawTile(
      Object source, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform, byte alpha);
  
  public abstract void drawRegion(
      Object source, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform);
  
}
