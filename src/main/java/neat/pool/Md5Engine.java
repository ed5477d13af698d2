/*
 * Computes MD5 digests incrementally. update calls copy bytes into a 64-byte buffer, and
 * processBlock decodes each full block as sixteen little-endian ints and mixes it into the
 * four-int state. finish pads the tail, appends the bit length and writes the state out as 16
 * bytes; the four RoundFunction objects supply the bitwise function for the four 16-step passes.
 * finish zeroes state, buffer and counters, so reset must run before the engine hashes again, and
 * main hashes standard input and prints the byte count and hex digest.
 */
package neat.pool;

import java.io.IOException;

public class Md5Engine {

  /**
   * Four chaining values, updated by processBlock after each 64-byte block.
   */
  int[] state;
  /**
   * Total input length in bits; its low bits also give how many bytes are waiting in buffer.
   */
  long bitCount;
  byte[] buffer;
  int[] words;
  private RoundFunction roundF;
  private RoundFunction roundG;
  private RoundFunction roundH;
  private RoundFunction roundI;
  
  public Md5Engine() {
    roundF = new RoundF( this, this );
    roundG = new RoundG( this, this );
    roundH = new XorRound( this, this );
    roundI = new NotXorRound( this, this );
    state = new int[ 4 ];
    buffer = new byte[ 4 * 16 ];
    words =  new int[ 16 ];
    reset();
  }
  
  /**
   * Loads the MD5 starting values and clears pending data; it is required before reuse after
   * finish, which leaves state all zero.
   */
  public void reset() {
    state[ 0 ] = 0x67452301;
    state[ 1 ] = 0xefcdab89 ;
    state[ 2 ] = 0x98badcfe ;
    state[ 3 ] = 0x10325476 ;
    for( int i = 0; i < buffer.length; i++ ) {
      buffer[ i ] = 0;
    }
    for( int i = 0; i < words.length; i++ ) {
      words[ i ] = 0;
    }
    bitCount = 0 ;
  }
  
  public void update( byte[] input ) {
    updateRange( input, 0, input.length );
  }
  
  public void updateLength( byte[] input, int len ) {
    updateRange( input, 0, len );
  }
  
  /**
   * Example: with 100 bytes already hashed, bufferUsed is 100 & 63 = 36 and bufferFill is 28. A
   * 10-byte call only appends at offset 36, while a 100-byte call fills 28 bytes, processes that
   * block, processes one more full block of 64 and keeps the last 8 at offset 0.
   */
  public void updateRange( byte[] input, int index, int len ) {
    int cLen = len;
    int cBase = index;
    // Bytes already waiting in buffer, taken from the bit count before this call adds len.
    int bufferUsed = ( (int)bitCount >>> 3 ) & 0x3f;
    int available = 0;
    int bufferFill = 64 - bufferUsed;
    // The count is raised before any copying so later calls and finish see the new total.
    bitCount += ( len << 3 );
    if( bufferUsed != 0 ) {
      available = bufferFill;
      if( cLen < available ) {
        System.arraycopy( input, cBase, buffer, bufferUsed, cLen );
        return;
      } else {
        System.arraycopy( input, cBase, buffer, bufferUsed, available );
        processBlock();
        cBase += available;
        cLen -= available;
      }
    }
    while( cLen >= 64 ) {
      System.arraycopy( input, cBase, buffer, 0, 64 );
      processBlock();
      cBase += 64;
      cLen -= 64;
    }
    // The remainder, under 64 bytes, waits at the start of buffer for the next call or finish.
    System.arraycopy( input, cBase, buffer, 0, cLen );
  }
  
  /**
   * Writes the digest into the first 16 bytes of output. With bufferUsed 60, the 0x80 lands at 60
   * and only 3 bytes remain, so they are zeroed, that block is processed, and a fresh block of 56
   * zeros plus the length follows. With bufferUsed 20, bytes 21 to 55 are zeroed and the length
   * fits in the same block.
   */
  public void finish( byte[] output ) {
    int bufferUsed = (int)( ( bitCount >>> 3 ) & 0x3fL );
    int idx = bufferUsed;
    // The single 1 bit after the message, stored as 0x80.
    buffer[ idx ++ ] = (byte)0x80;
    int available = 63 - bufferUsed;
    if( available < 8 ) {
      zeroRange( buffer, idx, available );
      processBlock();
      zeroRange( buffer, 0, 56 );
    } else {
      zeroRange( buffer, idx, available - 8 );
    }
    // The 64-bit bit count goes in as two little-endian ints, low half first, filling bytes 56 to
    // 63.
    int countLow = (int)bitCount;
    int countHi = (int)( bitCount >>> 32 );
    writeLittleEndianInt( buffer, 56, countLow );
    writeLittleEndianInt( buffer, 60, countHi );
    processBlock();
    // Each state word is written little-endian, state[0] first.
    writeLittleEndianInt( output, 0, state[ 0 ] );
    writeLittleEndianInt( output, 4, state[ 1 ] );
    writeLittleEndianInt( output, 8, state[ 2 ] );
    writeLittleEndianInt( output, 12, state[ 3 ] );
    // Clearing leaves state at zero rather than at the starting values, so reset is needed before
    // the next message.
    zeroAll( buffer );
    zeroInts( state );
    bitCount = 0;
    zeroInts( words );
  }

  private void zeroAll( byte[] source ) {
    zeroRange( source, 0, source.length );
  }

  private void zeroRange( byte[] source, int start, int length ) {
    fillBytes( source, (byte)0, start, length );
  }

  private void fillBytes( byte[] source, byte value, int start, int length ) {
    int end = start + length;
    for( int index = start; index < end; index ++ ) {
      source[ index ] = value;
    }
  }

  private void zeroInts( int[] source ) {
    fillInts( source,  0, source.length );
  }

  private void fillInts( int[] source, int start, int length ) {
    fillIntRange( source, 0, start, length );
  }

  private void fillIntRange( int[] source, int value, int start, int length ) {
    int end = start + length;
    for( int index = start; index < end; index ++ ) {
      source[ index ] = value;
    }
  }
  
  public static void main( String[] args ) {
    byte[] tempBuffer = new byte[ 397 ];
    Md5Engine engine = new Md5Engine();
    byte[] digest = new byte[ 16 ];
    int totalBytes = 0;
    try {
      int readCount;
      // Reads standard input in 397-byte chunks until read returns -1 at end of stream;
      // updateLength hashes only the bytes actually read.
      while( ( readCount = System.in.read( tempBuffer, 0, 397 ) ) > 0 ) {
        engine.updateLength( tempBuffer, readCount );
        totalBytes += readCount;
      }
    } catch( IOException ioe ) {
      ioe.printStackTrace();
      return;
    }
    engine.finish( digest );
    System.out.println( decodeString( "" ) + totalBytes );
    System.out.println( decodeString( "" ) + toHex( digest ) );
  }

  /**
   * One MD5 step: add a, the round function of b, c and d, and pointer (message word plus step
   * constant), rotate left by offset, then add b.
   */
  private int processRound( RoundFunction roundFunction, int a, int b, int c, int d, int pointer, int offset ) {
    int computed = a + ( roundFunction.apply( b, c, d ) + pointer );
    // 32-bit left rotation: bits shifted out on the left re-enter on the right.
    computed = computed << offset | computed >>> ( 32 - offset );
    computed = computed + b;
    return computed;
  }
  
  /**
   * Each call consumes exactly the 64 bytes in buffer, whatever was copied there.
   */
  private void processBlock() {
    int[] blocks = new int[ 16 ];
    int j;
    for( int i = 0; i < 16; i ++ ) {
      j = 4 * i;
      // Decodes the 64-byte buffer into sixteen little-endian words.
      blocks[ i ] = readLittleEndianInt( buffer, j );
    }
    int aa = state[ 0 ];
    int bb = state[ 1 ];
    int cc = state[ 2 ];
    int dd = state[ 3 ];  

    // Pass one uses roundF on words 0 to 15 in order with shifts 7, 12, 17, 22; each line rotates
    // which of aa, dd, cc, bb is written.
    aa = processRound( roundF, aa, bb, cc, dd, blocks[ 0 ] + 0xd76aa478, 7 );  // 1
    dd = processRound( roundF, dd, aa, bb, cc, blocks[ 1 ] + 0xe8c7b756, 12 ); // 2
    cc = processRound( roundF, cc, dd, aa, bb, blocks[ 2 ] + 0x242070db, 17 ); // 3
    bb = processRound( roundF, bb, cc, dd, aa, blocks[ 3 ] + 0xc1bdceee, 22 ); // 4
    aa = processRound( roundF, aa, bb, cc, dd, blocks[ 4 ] + 0xf57c0faf, 7 );  // 5
    dd = processRound( roundF, dd, aa, bb, cc, blocks[ 5 ] + 0x4787c62a, 12 ); // 6
    cc = processRound( roundF, cc, dd, aa, bb, blocks[ 6 ] + 0xa8304613, 17 ); // 7
    bb = processRound( roundF, bb, cc, dd, aa, blocks[ 7 ] + 0xfd469501, 22 ); // 8
    aa = processRound( roundF, aa, bb, cc, dd, blocks[ 8 ] + 0x698098d8, 7 );  // 9
    dd = processRound( roundF, dd, aa, bb, cc, blocks[ 9 ] + 0x8b44f7af, 12 ); // 10
    cc = processRound( roundF, cc, dd, aa, bb, blocks[ 10 ] + 0xffff5bb1, 17 );// 11
    bb = processRound( roundF, bb, cc, dd, aa, blocks[ 11 ] + 0x895cd7be, 22 );// 12
    aa = processRound( roundF, aa, bb, cc, dd, blocks[ 12 ] + 0x6b901122, 7 ); // 13
    dd = processRound( roundF, dd, aa, bb, cc, blocks[ 13 ] + 0xfd987193, 12 );// 14
    cc = processRound( roundF, cc, dd, aa, bb, blocks[ 14 ] + 0xa679438e, 17 );// 15
    bb = processRound( roundF, bb, cc, dd, aa, blocks[ 15 ] + 0x49b40821, 22 );// 16

    // Pass two uses roundG with word index (1 + 5i) mod 16 and shifts 5, 9, 14, 20.
    aa = processRound( roundG, aa, bb, cc, dd, blocks[ 1 ] + 0xf61e2562, 5 );  // 17
    dd = processRound( roundG, dd, aa, bb, cc, blocks[ 6 ] + 0xc040b340, 9 );  // 18
    cc = processRound( roundG, cc, dd, aa, bb, blocks[ 11 ] + 0x265e5a51, 14 );// 19
    bb = processRound( roundG, bb, cc, dd, aa, blocks[ 0 ] + 0xe9b6c7aa, 20 ); // 20
    aa = processRound( roundG, aa, bb, cc, dd, blocks[ 5 ] + 0xd62f105d, 5 );  // 21
    dd = processRound( roundG, dd, aa, bb, cc, blocks[ 10 ] + 0x2441453, 9 );  // 22
    cc = processRound( roundG, cc, dd, aa, bb, blocks[ 15 ] + 0xd8a1e681, 14 );// 23
    bb = processRound( roundG, bb, cc, dd, aa, blocks[ 4 ] + 0xe7d3fbc8, 20 );  // 24
    aa = processRound( roundG, aa, bb, cc, dd, blocks[ 9 ] + 0x21e1cde6, 5 );  // 25
    dd = processRound( roundG, dd, aa, bb, cc, blocks[ 14 ] + 0xc33707d6, 9 );  // 26
    cc = processRound( roundG, cc, dd, aa, bb, blocks[ 3 ] + 0xf4d50d87, 14 );  // 27
    bb = processRound( roundG, bb, cc, dd, aa, blocks[ 8 ] + 0x455a14ed, 20 );  // 28
    aa = processRound( roundG, aa, bb, cc, dd, blocks[ 13 ] + 0xa9e3e905, 5 );  // 29
    dd = processRound( roundG, dd, aa, bb, cc, blocks[ 2 ] + 0xfcefa3f8, 9 );   // 30
    cc = processRound( roundG, cc, dd, aa, bb, blocks[ 7 ] + 0x676f02d9, 14 );  // 31
    bb = processRound( roundG, bb, cc, dd, aa, blocks[ 12 ] + 0x8d2a4c8a, 20 );    // 32
    
    // Pass three uses roundH with word index (5 + 3i) mod 16 and shifts 4, 11, 16, 23; because int
    // addition wraps, subtracting a constant equals adding its 32-bit two's complement.
    aa = processRound( roundH, aa, bb, cc, dd, blocks[ 5 ] - 0x0005c6be, 4 );  // 33
    dd = processRound( roundH, dd, aa, bb, cc, blocks[ 8 ] - 0x788e097f, 11 );  // 34
    cc = processRound( roundH, cc, dd, aa, bb, blocks[ 11 ] + 0x6d9d6122, 16 );// 35 
    bb = processRound( roundH, bb, cc, dd, aa, blocks[ 14 ] - 0x021ac7f4, 23 );// 36
    aa = processRound( roundH, aa, bb, cc, dd, blocks[ 1 ] - 0x5b4115bc, 4 );  // 37
    dd = processRound( roundH, dd, aa, bb, cc, blocks[ 4 ] + 0x4bdecfa9, 11 ); // 38
    cc = processRound( roundH, cc, dd, aa, bb, blocks[ 7 ] - 0x0944b4a0, 16 );// 39
    bb = processRound( roundH, bb, cc, dd, aa, blocks[ 10 ] - 0x41404390, 23 );// 40
    aa = processRound( roundH, aa, bb, cc, dd, blocks[ 13 ] + 0x289b7ec6, 4 ); // 41
    dd = processRound( roundH, dd, aa, bb, cc, blocks[ 0 ]  - 0x155ed806, 11 );// 42
    cc = processRound( roundH, cc, dd, aa, bb, blocks[ 3 ] - 0x2b10cf7b, 16 );//43 
    bb = processRound( roundH, bb, cc, dd, aa, blocks[ 6 ] + 0x04881d05, 23 );// 44  
    aa = processRound( roundH, aa, bb, cc, dd, blocks[ 9 ] - 0x262b2fc7, 4 );  // 45
    dd = processRound( roundH, dd, aa, bb, cc, blocks[ 12 ] - 0x1924661b, 11 );// 46
    cc = processRound( roundH, cc, dd, aa, bb, blocks[ 15 ] + 0x1fa27cf8, 16 );// 47
    bb = processRound( roundH, bb, cc, dd, aa, blocks[ 2 ] - 0x3b53a99b, 23 ); // 48
    
    // Pass four uses roundI with word index 7i mod 16 and shifts 6, 10, 15, 21.
    aa = processRound( roundI, aa, bb, cc, dd, blocks[ 0 ] - 0x0bd6ddbc, 6 );  // 49
    dd = processRound( roundI, dd, aa, bb, cc, blocks[ 7 ] + 0x432aff97, 10 ); // 50
    cc = processRound( roundI, cc, dd, aa, bb, blocks[ 14 ] - 0x546bdc59, 15 );// 51
    bb = processRound( roundI, bb, cc, dd, aa, blocks[ 5 ] - 0x036c5fc7, 21 ); // 52
    aa = processRound( roundI, aa, bb, cc, dd, blocks[ 12 ] + 0x655b59c3, 6 ); // 53
    dd = processRound( roundI, dd, aa, bb, cc, blocks[ 3 ] - 0x70f3336e, 10 ); // 54
    cc = processRound( roundI, cc, dd, aa, bb, blocks[ 10 ] - 0x00100b83, 15 );// 55
    bb = processRound( roundI, bb, cc, dd, aa, blocks[ 1 ] - 0x7a7ba22f, 21 ); // 56
    aa = processRound( roundI, aa, bb, cc, dd, blocks[ 8 ] + 0x6fa87e4f, 6 );  // 57
    dd = processRound( roundI, dd, aa, bb, cc, blocks[ 15 ] - 0x01d31920, 10 );// 58
    cc = processRound( roundI, cc, dd, aa, bb, blocks[ 6 ] - 0x5cfebcec, 15 ); // 59
    bb = processRound( roundI, bb, cc, dd, aa, blocks[ 13 ] + 0x4e0811a1, 21 );// 60
    aa = processRound( roundI, aa, bb, cc, dd, blocks[ 4 ] - 0x08ac817e, 6 );  // 61
    dd = processRound( roundI, dd, aa, bb, cc, blocks[ 11 ] - 0x42c50dcb, 10 ); // 62
    cc = processRound( roundI, cc, dd, aa, bb, blocks[ 2 ] + 0x2ad7d2bb, 15 ); // 63
    bb = processRound( roundI, bb, cc, dd, aa, blocks[ 9 ] - 0x14792c6f, 21 );  // 64
    // Adding the block result to the previous state chains this block to all earlier ones.
    state[ 0 ] += aa;
    state[ 1 ] += bb;
    state[ 2 ] += cc;
    state[ 3 ] += dd;    
  }
  
  private int readLittleEndianInt( byte[] source, int start ) {
    // Masking with 0xff stops sign extension of negative bytes; for example, bytes 01 02 03 04
    // give 0x04030201.
    int result = source[ start ] & 0xff;
    result |= ( source[ start + 1 ] & 0xff ) << 8;
    result |= ( source[ start + 2 ] & 0xff ) << 16;
    result |= ( source[ start + 3 ] & 0xff ) << 24;
    return result;
  }

  private void writeLittleEndianInt( byte[] dest, int index, int value ) {
    dest[ index ] = (byte)( value & 0xff );
    dest[ index + 1 ] = (byte)( ( value >> 8 ) & 0xff );
    dest[ index + 2 ] = (byte)( ( value >> 16 ) & 0xff );
    dest[ index + 3 ] = (byte)( ( value >> 24 ) & 0xff );
  }
  
  /**
   * Emits two lowercase hex digits per byte, with a line break before bytes 32, 64 and so on.
   */
  private static String toHex( byte[] bytes ) {
    StringBuffer buffer = new StringBuffer();
    for( int i = 0; i < bytes.length; i++ ) {
      if( ( i % 32 ) == 0 && i != 0 ) {
        buffer.append( "\n" );
      }
      // For a negative byte toHexString gives eight digits, so -1 gives ffffffff, which is trimmed
      // below to ff; 10 gives a, which is padded to 0a.
      String hex = Integer.toHexString( bytes[ i ] );
      if( hex.length() < 2 ) {
        hex = "0" + hex;
      }
      if( hex.length() > 2 ) {
        hex = hex.substring( hex.length() - 2 );
      }
      buffer.append( hex );
    }
    return buffer.toString();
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
          case 0: j = 40; break;
          case 1: j = 7; break;
          case 2: j = 7; break;
          case 3: j = 26; break;
          default: j = 32; break;
      }
      array[i] = (char) (c ^ j);
      i++;
    } while (i < length);
    return new String(array);
  }
}
