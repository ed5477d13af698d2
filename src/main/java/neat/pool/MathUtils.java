package neat.pool;

public class MathUtils
{

  /**
   * Returns the integer part of a non-negative value, and one less than
   * the integer part of a negative value.
   * @param v the original floating point value
   */
  public static final int floor(float v)
  {
    return v >= 0 ? (int)v : (int)v - 1;
  }

  /**
   * Returns the nearest integer for a given floating point value.
   * @param v the original floating point value
   */
  public static final int round(float v)
  {
    v += 0.5f;
    return v >= 0 ? (int)v : (int)v - 1;
  }

}
