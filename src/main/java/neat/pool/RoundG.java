/*
 * Each bit of z picks the bit of x when set and of y when clear; Md5Engine applies this in its
 * second pass.
 */
package neat.pool;

class RoundG extends RoundFunction {
  private final Md5Engine outer;
  
  int apply( int x, int y, int z ) {
    return y ^ ( z & ( x ^ y ) );
  }

  public RoundG(Md5Engine outer, Md5Engine engine) {
    super(engine);
    this.outer = outer;
  }
}
