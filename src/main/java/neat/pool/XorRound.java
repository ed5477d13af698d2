/*
 * Supplies RoundFunction with x XOR y XOR z, the mixing function of MD5's third round.
 */
package neat.pool;

class XorRound
    extends RoundFunction
{
    
  private final Md5Engine state;

  int apply(int x, int y, int z) {
    return (x ^ y) ^ z;
  }
    
  public XorRound(Md5Engine state, Md5Engine thisBlock)
  {
    super(thisBlock);
    this.state = state;
  }

}
