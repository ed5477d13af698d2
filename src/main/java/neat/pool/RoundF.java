/*
 * Each bit of x picks the bit of y when set and of z when clear; Md5Engine applies this in its
 * first pass.
 */
package neat.pool;

class RoundF extends RoundFunction {
  private final Md5Engine outer;
  
  int apply( int x, int y, int z ) {
    return z ^ ( x & ( y ^ z ) );
  }

  public RoundF(Md5Engine outer, Md5Engine engine) {
    super(engine);
    this.outer = outer;
  }
}
