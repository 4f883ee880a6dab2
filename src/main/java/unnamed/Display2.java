package unnamed;

/**
 * Abstraction over a positioned, repaintable surface with a boolean mask.
 */
public interface Display2 {

  void setVisible(boolean visible);

  void setListener(Painter renderer);

  boolean[] getMask();

  void repaint();

  void setBounds(int x, int y, int width, int height);

  int getWidth2();

  int getHeight2();

  int getX();

  int getY();

  void reset();

}
