package fensaro.mengine;

public abstract class Sprite2 {
  public int posX;
  public int posY;
  public int width;
  public int height;
  public boolean visible;
  
  /**
   * Sprites start visible at 0,0; position is set separately.
   */
  public Sprite2(int width, int height) {
    this.width  = width;
    this.height = height;
    this.visible = true;
  }
  
  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }
}
