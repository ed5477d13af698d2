/*
 * Wraps an Md5Engine in a poolable object. obtain takes an instance from a shared
 * PooledInstanceFactory, and digest resets the engine, hashes one array and writes 16 bytes into a
 * reused array. delete returns the instance to the pool, and fold shrinks a digest by summing
 * bytes.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Releasable;

public class Md5Digest implements Releasable {
  /**
   * holderClass is read here before its declaration below; having no initializer, it keeps the
   * value assigned in this expression.
   */
  private static PooledInstanceFactory POOL =
    new PooledInstanceFactory(
      Md5Digest.holderClass != null ? Md5Digest.holderClass : ( Md5Digest.holderClass = loadClass( decodeString( "" ) ) )
    );
  private static Class holderClass;
  
  private Md5Engine engine;
  private byte[] buffer = POOL.newByteArray( 16 );
  private byte[] digest = POOL.newByteArray( 16 );
    
  /**
   * Returns the same internal array on each call, so a later call overwrites an earlier result;
   * callers that keep one must copy it.
   */
  public byte[] digest( byte[] invalue ) {
    engine.reset();
    engine.update( invalue );
    engine.finish( digest );
    return digest;
  }
  
  /**
   * Example: for length 4, result[0] = d0 + d4 + d8 + d12 with byte overflow wrapping, and
   * likewise for indexes 1 to 3; a length above 16 returns the digest unchanged.
   */
  public byte[] fold( byte[] invalue, int length ) {
    byte[] digest = digest( invalue );
    if( digest.length < length ) {
      return digest;
    } else {
      byte[] result = POOL.newByteArray( length );
      int i = 0;
      for( ; i < length; i ++ ) {
        result[ i ] = digest[ i ];
      }
      for( ; i < digest.length; i ++ ) {
        result[ i % length ] += digest[ i ];
      }
      return result;
    }
  }
  
  public boolean bytesEqual( byte[] bytes1, byte[] bytes2 ) {
    if( bytes1.length == bytes2.length ) {
      boolean result = true;
      for( int i = 0; i < bytes1.length; i++ ) {
        if( bytes1[ i ] != bytes2[ i ] ) {
          result = false;
          break;
        }
      }
      return result;
    } else {
      return false;
    }
  }
  
  public static Md5Digest obtain() {
    return (Md5Digest) POOL.acquire();
  }
  
  public void delete() {
    POOL.release( this );
  }
  
  /**
   * Turns the checked exception into an Error so the static field initializer can throw it.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName( className );
    } catch( ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  // XORs each character with a key that repeats every five positions.
  private static String decodeString(String string) {
    char[] array = string.toCharArray();
    int length = array.length;
    int i = 0;
    int j = 0;
    do {
      char c = array[i];
      switch (i % 5) {
          case 0: j = 33; break;
          case 1: j = 100; break;
          case 2: j = 40; break;
          case 3: j = 19; break;
          default: j = 99; break;
      }
      array[i] = (char) (c ^ j);
      i++;
    } while (i < length);
    return new String(array);
  }

  public Md5Digest() {
    engine = new Md5Engine();
  }
}
