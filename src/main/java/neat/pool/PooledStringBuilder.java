/*
 * Pooled, mutable character buffer in the style of StringBuilder, holding used chars from index 0
 * of buffer. Arrays are taken from and returned to the shared pool. grow copies the contents into
 * a larger pooled array, while ensureCapacity swaps in a fresh one without copying and is called
 * only from initialize, reserveForString and reserveForSnapshot, ahead of their append. Numbers
 * and booleans are formatted through temporary TextBuffer instances that are deleted right after
 * use. snapshot and view expose the contents as TextBuffer, and contents turns a snapshot into a
 * String.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class PooledStringBuilder implements Recyclable {

	private static PooledInstanceFactory pool = new PooledInstanceFactory(
		PooledStringBuilder.pooledClass != null ? PooledStringBuilder.pooledClass : (PooledStringBuilder.pooledClass = loadClass(unscramble(""))));

	/**
	 * Starts as a zero-length pooled array. Only the first used chars hold text.
	 */
	private char[] buffer = pool.newCharArray(0);
	private int used;

	private static Class pooledClass;

	public static PooledStringBuilder obtain() {
		PooledStringBuilder stringBuilder = (PooledStringBuilder) PooledStringBuilder.pool.acquire();
		stringBuilder.initialize();
		return stringBuilder;
	}

	public static PooledStringBuilder obtainWith( String string ) {
		PooledStringBuilder stringBuilder = (PooledStringBuilder) PooledStringBuilder.pool.acquire();
		stringBuilder.reserveForString( string );
		return stringBuilder;
	}

	public void delete() {
		PooledStringBuilder.pool.release( this );
	}

	/**
	 * Only used is reset, so the buffer and its capacity carry over to the next user.
	 */
	public void reuse() {
		used = 0;
	}

	public void recycle() {}

	public TextBuffer snapshot() {
		return TextBuffer.obtainChunkOpt( this , true );
	}

	/**
	 * The temporary snapshot is deleted once its String has been made, which is the obtain, read,
	 * delete pattern that callers of snapshot follow.
	 */
	public String contents() {
		TextBuffer textBuffer = snapshot();
		String string = textBuffer.toString();
		textBuffer.delete();
		return string;
	}

	/**
	 * These package-level accessors describe the text as the range starting at offset 0 with
	 * length count.
	 */
	char[] chars() {
		return buffer;
	}

	int startOffset() {
		return 0;
	}

	int count() {
		return used;
	}

	protected void initialize() {
		ensureCapacity( 16 );
	}

	// Replaces the buffer with a fresh one when it is too small; contents are not kept
	protected void ensureCapacity( int capacity ) {
		if ( buffer.length < capacity ) {
			pool.releaseCharArray( buffer );
			buffer = pool.newCharArray( capacity );
		}
	}

	protected void reserveForString( String string ) {
		ensureCapacity( string.length() + 16 );
		append( string );
	}

	protected void reserveForSnapshot( TextBuffer textBuffer ) {
		ensureCapacity( textBuffer.getLength() + 16 );
		append( textBuffer );
	}

	public int size() {
		return used;
	}

	public int capacity() {
		return buffer.length;
	}

	/**
	 * New length is (old + 1) * 2 unless the request is larger. For example, with length 16 a
	 * request of 20 gives 34, and a request of 40 gives 40. Only the first used chars are copied
	 * over.
	 */
	public void grow( int capacity ) {
		int length = buffer.length;
		if ( capacity > length ) {
			length = ( length + 1 ) * 2;
			if ( capacity > length ) {
				length = capacity;
			}
			char[] charArray = pool.newCharArray( length );
			System.arraycopy( buffer , 0 , charArray , 0 , used );
			pool.releaseCharArray( buffer );
			buffer = charArray;
		}
	}

	/**
	 * Growing pads the new tail with zero chars. Shrinking only lowers used and leaves the old
	 * chars in the buffer.
	 */
	public void setLength( int length ) {
		if ( length < 0 ) {
			throw new StringIndexOutOfBoundsException( length );
		}
		grow( length );
		if ( used < length ) {
			while ( used < length ) {
				buffer[ used ] = 0;
				used++;
			}
		}
		used = length;
	}

	public char charAt( int index ) {
		if ( index >= 0 && index < used ) {
			return buffer[ index ];
		}
		throw new StringIndexOutOfBoundsException( index );
	}

	/**
	 * start must be below used, so a range starting at used throws even though it is empty. end
	 * may equal used, and start >= end copies nothing.
	 */
	public void getChars( int start , int end , char[] destination , int offset ) {
		if ( start < 0 || start >= used ) {
			throw new StringIndexOutOfBoundsException( start );
		}
		if ( end >= 0 && end <= used ) {
			if ( start < end ) {
				System.arraycopy( buffer , start , destination , offset , end - start );
			}
		} else {
			throw new StringIndexOutOfBoundsException( end );
		}
	}

	public void setCharAt( int index , char ch ) {
		if ( index >= 0 && index < used ) {
			buffer[ index ] = ch;
		} else {
			throw new StringIndexOutOfBoundsException( index );
		}
	}

	public PooledStringBuilder append( Object object ) {
		return append( String.valueOf( object ) );
	}

	/**
	 * A null string is stored as the four characters null, through String.valueOf.
	 */
	public PooledStringBuilder append( String string ) {
		if ( string == null ) {
			string = String.valueOf( string );
		}
		int length = string.length();
		grow( used + length );
		string.getChars( 0 , length , buffer , used );
		used += length;
		return this;
	}

	public PooledStringBuilder append( TextBuffer textBuffer ) {
		if ( textBuffer == null ) {
			textBuffer = TextBuffer.fromObject( (Object) textBuffer );
		}
		int length = textBuffer.getLength();
		grow( used + length );
		textBuffer.getChars( 0 , length , buffer , used );
		used += length;
		return this;
	}

	/**
	 * value.length throws NullPointerException for a null array before anything is written.
	 */
	public PooledStringBuilder append( char[] value ) {
		int length = value.length;
		grow( used + length );
		System.arraycopy( value , 0 , buffer , used , length );
		used += length;
		return this;
	}

	/**
	 * offset and len are not checked here, and System.arraycopy throws for a range outside str.
	 */
	public PooledStringBuilder append( char[] str , int offset , int len ) {
		grow( used + len );
		System.arraycopy( str , offset , buffer , used , len );
		used += len;
		return this;
	}

	/**
	 * The temporary TextBuffer is deleted right after its chars are copied, so it goes back to its
	 * pool.
	 */
	public PooledStringBuilder append( boolean boolean_ ) {
		TextBuffer textBuffer = TextBuffer.fromBoolean( boolean_ );
		append( textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder append( char c ) {
		grow( used + 1 );
		buffer[ used++ ] = c;
		return this;
	}

	public PooledStringBuilder append( int i ) {
		TextBuffer textBuffer = TextBuffer.fromInt( i );
		append( textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder append( long l ) {
		TextBuffer textBuffer = TextBuffer.fromLong( l );
		append( textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder append( float float1 ) {
		TextBuffer textBuffer = TextBuffer.fromFloat( float1 );
		append( textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder append( double double1 ) {
		TextBuffer textBuffer = TextBuffer.fromDouble( double1 );
		append( textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder insert( int offset , Object object ) {
		return insert( offset , String.valueOf( object ) );
	}

	/**
	 * The run [offset, used) first shifts right by length, and then the new text fills the gap.
	 * System.arraycopy copes with the overlap inside the same array. For example, inserting XY at
	 * 1 into abcd moves bcd to slots 3 to 5 and gives aXYbcd.
	 */
	public PooledStringBuilder insert( int offset , String string ) {
		if ( offset < 0 || offset > used ) {
			throw new StringIndexOutOfBoundsException();
		}
		int length = string.length();
		grow( used + length );
		System.arraycopy( buffer , offset , buffer , offset + length , used - offset );
		string.getChars( 0 , length , buffer , offset );
		used += length;
		return this;
	}

	public PooledStringBuilder insert( int offset , TextBuffer textBuffer ) {
		if ( offset < 0 || offset > used ) {
			throw new StringIndexOutOfBoundsException();
		}
		int length = textBuffer.getLength();
		grow( used + length );
		System.arraycopy( buffer , offset , buffer , offset + length , used - offset );
		textBuffer.getChars( 0 , length , buffer , offset );
		used += length;
		return this;
	}

	public PooledStringBuilder insert( int offset , char[] value ) {
		if ( offset < 0 || offset > used ) {
			throw new StringIndexOutOfBoundsException();
		}
		int length = value.length;
		grow( used + length );
		System.arraycopy( buffer , offset , buffer , offset + length , used - offset );
		System.arraycopy( value , 0 , buffer , offset , length );
		used += length;
		return this;
	}

	public PooledStringBuilder insert( int offset , boolean boolean_ ) {
		return insert( offset , String.valueOf( boolean_ ) );
	}

	/**
	 * Shifts [offset, used) right by one slot and writes c into the freed slot.
	 */
	public PooledStringBuilder insert( int offset , char c ) {
		grow( used + 1 );
		System.arraycopy( buffer , offset , buffer , offset + 1 , used - offset );
		buffer[ offset ] = c;
		used++;
		return this;
	}

	public PooledStringBuilder insert( int offset , int i ) {
		TextBuffer textBuffer = TextBuffer.fromInt( i );
		insert( offset , textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder insert( int offset , long l ) {
		TextBuffer textBuffer = TextBuffer.fromLong( l );
		insert( offset , textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder insert( int offset , float float1 ) {
		TextBuffer textBuffer = TextBuffer.fromFloat( float1 );
		insert( offset , textBuffer );
		textBuffer.delete();
		return this;
	}

	public PooledStringBuilder insert( int offset , double double1 ) {
		TextBuffer textBuffer = TextBuffer.fromDouble( double1 );
		insert( offset , textBuffer );
		textBuffer.delete();
		return this;
	}

	/**
	 * Swaps pairs from the middle outward. With used 5, start is 4 and i runs 1 then 0, swapping 1
	 * with 3 and 0 with 4 and leaving the middle char alone. With used 0, i starts at -1 and
	 * nothing happens.
	 */
	public PooledStringBuilder reverse() {
		int start = used - 1;
		for ( int i = ( start - 1 ) >> 1; i >= 0; i-- ) {
			char c = buffer[ i ];
			buffer[ i ] = buffer[ start - i ];
			buffer[ start - i ] = c;
		}
		return this;
	}

	public TextBuffer view() {
		return TextBuffer.obtainChunk( this );
	}

	/**
	 * Copies the used chars into a new String, which later edits to the buffer do not change.
	 */
	public String toString() {
		return new String( buffer , 0 , used );
	}

	/**
	 * Wraps the checked ClassNotFoundException in an unchecked error so the call can appear in a
	 * static field initializer.
	 */
	static Class loadClass( String className ) {
		try {
			return Class.forName( className );
		} catch ( ClassNotFoundException classNotFoundException ) {
			throw new NoClassDefFoundError( classNotFoundException.getMessage() );
		}
	}
	
	// XORs each character with a rotating five-entry key
	private static String unscramble( String str ) {
		char[] ac = str.toCharArray();
		int length = ac.length;
		int i = 0;
		do {
			int key;
			switch ( i % 5 ) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 16;
					break;
			}
			ac[ i ] = (char) ( ac[ i ] ^ key );
			i++;
		} while ( i < length );
		return new String( ac );
	}

}
