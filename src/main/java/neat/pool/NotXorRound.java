/*
 * Supplies RoundFunction with y XOR (x OR NOT z), the mixing function of MD5's fourth round.
 */
package neat.pool;

class NotXorRound
    extends RoundFunction
{
    
  private final Md5Engine state;

  int apply(int x, int y, int z) {
    return y ^ (x | (~ z));
  }
    
  public NotXorRound(Md5Engine state, Md5Engine thisBlock)
  {
    super(thisBlock);
    this.state = state;
  }

}
