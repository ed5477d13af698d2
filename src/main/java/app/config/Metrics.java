package app.config;

/**
 * Width, height, depth and size values.
 */
public interface Metrics extends Probe {
  /**
   * Gets the width.
   *
   *@return  the width.
   */
  public int getWidth();
  
  /**
   * Gets the height.
   *
   *@return  the height.
   */
  public int getHeight();
  
  /**
   * Gets the depth.
   *
   *@return  the depth.
   */
  public int getDepth();
  
  /**
   * Gets the size.
   *
   *@return  the size.
   */
  public int getSize();
}
