/*
 * Base for the three-word bitwise functions that Md5Engine applies in each pass.
 */
package neat.pool;

abstract class RoundFunction {
  private final Md5Engine engine;
  abstract int apply( int x, int y, int z );
  RoundFunction( Md5Engine engine ) {
    this.engine = engine;
  }
}
