/*
 * Pooled circular FIFO queue of non-null objects over a growable array. enqueue writes at tail and
 * wraps, and dequeue reads from head. remove leaves null holes behind, so size counts occupied
 * slots including holes, while nonNullCount counts live elements only. ensureSpace enlarges the
 * array and keeps the wrapped order intact. Instances come from obtain and go back through delete,
 * and recycle clears the queue.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class ElementQueue implements Recyclable {

	private static PooledInstanceFactory pool
		= new PooledInstanceFactory( ElementQueue.classRef != null ? ElementQueue.classRef : (ElementQueue.classRef = loadClass(unscramble("")))
	);

	public final static int INITIAL_CAPACITY = 5;
	public final static int GROW_STEP = 5;

	private Object[] elements = pool.newObjectArray( INITIAL_CAPACITY );
	private int size = 0;
	private int nonNullCount = 0;
	private int tail = 0;
	private int head = 0;

	private static Class classRef;

	/**
	 * Null is rejected because dequeue treats null slots as holes to skip, so a stored null would
	 * be silently lost.
	 */
	public void enqueue( Object element ) {
		if( element == null )
			throw new NullPointerException( unscramble("") );

		// Make room for the element
		ensureSpace( 1 );

		// Add the element and update the queue size and size of non-null sequence
		elements[ tail++ ] = element;
		if( tail >= elements.length ) {
			tail = 0;
		}
		size++;
		nonNullCount++;
	}

	/**
	 * Null holes left by remove are consumed here and also count against size. The method returns
	 * null only once every occupied slot has been used up.
	 */
	public Object dequeue() {
		while( size != 0 ) {
			// Deduct the size & get the next element to return
			size--;
			Object entry = elements[ head ];
			elements[ head++ ] = null;
			if( head >= elements.length ) {
				head = 0;
			}
			if( entry != null ) {
				// Update the size of non-null sequence and return it
				nonNullCount--;
				return entry;
			}
		}
		return null;
	}

	public void clear() {
		// Only the size occupied slots are walked from head, wrapping at the array end, so the
		// array keeps its grown length.
		for( int n = head, ct = 0; ct < size; ct++, n++ ) {
			if( n >= elements.length ) {
				n = 0;
			}
			elements[ n ] = null;
		}
		nonNullCount = 0;
		size = 0;
		head = tail = 0;
	}

	/**
	 * The first equal element is nulled in place, while size, head and tail stay unchanged.
	 * dequeue and clear still step over the hole.
	 */
	public boolean remove( Object entry ) {
		for( int n = head, ct = 0; ct < size; ct++, n++ ) {
			if( n >= elements.length ) {
				n = 0;
			}
			// Removed entries leave null slots behind
			if( elements[ n ] != null && elements[ n ].equals( entry ) ) {
				nonNullCount--;
				elements[ n ] = null;
				return true;
			}
		}
		return false;
	}

	public int getNonNullCount() {
		return nonNullCount;
	}

	/**
	 * The segment from tail to the array end moves to the end of the larger array, which opens the
	 * free gap at tail. For example, with length 5, size 5, head = tail = 2 and need 1, grown has
	 * length 11 and offset 6. Slots 0 and 1 stay, slots 2 to 4 move to 8 to 10, and head becomes
	 * 8.
	 */
	private void ensureSpace( int need ) {
		if( size + need <= elements.length )
			return;
		Object[] grown = pool.newObjectArray( size + need + GROW_STEP );
		int offset = grown.length - elements.length;
		if( tail != 0 ) {
			System.arraycopy( elements, 0, grown, 0, tail );
		}
		System.arraycopy( elements, tail, grown, tail + offset, elements.length - tail );
		pool.releaseObjectArray( elements );
		elements = grown;
		// head lies in the moved segment whenever head >= tail, which includes a full queue where
		// they are equal. Otherwise the live run head..tail-1 sits in the copied prefix and does
		// not move.
		if( head >= tail ) {
			head += offset;
		}
	}

	public static ElementQueue obtain() {
		return (ElementQueue)pool.acquire();
	}

	public void delete() {
		pool.release( this );
	}

	public void reuse() {}

	public void recycle() {
		clear();
	}

	static Class loadClass( String name ) {
		try {
			return Class.forName( name );
		} catch( ClassNotFoundException e ) {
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
					key = 2;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 30;
					break;
			}
			bytes[ i ] = (char)( bytes[ i ] ^ key );
			i++;
		} while( i < length );
		return new String( bytes );
	}

}
