/*
 * A PooledStringBuilder subclass with its own instance pool, so its instances are acquired and
 * released apart from the base class's. obtainPooled prepares the default 16-char buffer.
 * obtainPooledWith sizes the buffer for the given text plus 16 and appends the text. delete hands
 * the instance back to this class's pool rather than the parent's.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;

public class PooledFixedStringBuilder extends PooledStringBuilder {

	private static PooledInstanceFactory pool
	 = new PooledInstanceFactory( PooledFixedStringBuilder.pooledClass != null ? PooledFixedStringBuilder.pooledClass : (PooledFixedStringBuilder.pooledClass = loadClass(unscramble("")))
	);

	private static Class pooledClass;

	public static PooledFixedStringBuilder obtainPooled() {
		PooledFixedStringBuilder builder = (PooledFixedStringBuilder) pool.acquire();
		builder.initialize();
		return builder;
	}

	/**
	 * Unlike obtainPooled, this skips initialize, because reserveForString both sizes the buffer
	 * and fills it.
	 */
	public static PooledFixedStringBuilder obtainPooledWith( String initialText ) {
		PooledFixedStringBuilder builder = (PooledFixedStringBuilder) pool.acquire();
		builder.reserveForString( initialText );
		return builder;
	}

	public void delete() {
		pool.release( this );
	}

	static Class loadClass( String name ) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	// XORs each character with a rotating five-entry key
	private static String unscramble( String scrambled ) {
		char[] bytes = scrambled.toCharArray();
		int length = bytes.length;
		int i = 0;
		do {
			int key;
			switch( i % 5 ) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 107;
					break;
			}
			bytes[ i ] = (char)( bytes[ i ] ^ key );
			i++;
		} while( i < length );
		return new String( bytes );
	}

}
