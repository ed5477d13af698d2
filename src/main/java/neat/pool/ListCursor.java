/*
 * Pooled forward cursor over a PooledArrayList that skips null entries. isInUse peeks ahead and
 * moves index past nulls. getValue then steps onto the next non-null element and sets valid, and
 * getKey, getSize and reset act on that current position. An onRemove at the current index clears
 * valid. obtain attaches the list, and recycle unregisters from it and resets the position.
 */
package neat.pool;

import java.util.NoSuchElementException;
import neat.system.PooledInstanceFactory;

public class ListCursor extends AbstractElementCursor {

	private static PooledInstanceFactory pool
		= new PooledInstanceFactory( ListCursor.classRef != null ? ListCursor.classRef : (ListCursor.classRef = loadClass(unscramble("")))
	);

	private PooledArrayList list = null;
	private int index = -1;
	private boolean valid = false;

	private static Class classRef;

	protected void setOwner( ReusableBase owner ) {
		list = (PooledArrayList)owner;
	}

	protected ReusableBase getOwner() {
		return list;
	}

	protected void clearOwner() {
		list = null;
	}

	protected void onAdd( int index ) {}

	/**
	 * Only a removal at exactly the current index invalidates the cursor, and index itself is left
	 * as it is.
	 */
	protected void onRemove( int index ) {
		if( index == this.index ) {
			valid = false;
		}
	}

	protected void resetCursor() {
		index = -1;
		valid = false;
	}

	/**
	 * Advances index over null entries so that, when this returns true, index + 1 holds the next
	 * non-null element. For example, with list [a, null, b] and index 0, index moves to 1 and true
	 * is returned, so getValue then returns b at index 2.
	 */
	public boolean isInUse() {
		if( list == null ) {
			return false;
		}
		while( index + 1 < list.size() ) {
			if( list.get( index + 1 ) != null ) {
				return true;
			}
			index++;
		}
		return false;
	}

	/**
	 * isInUse must run first, because it leaves index just before the next non-null element.
	 */
	public Object getValue() {
		if( !isInUse() )
			throw new NoSuchElementException( unscramble("") );
		valid = true;
		index++;
		return list.get( index );
	}

	/**
	 * Reports the valid flag, and false while no list is attached.
	 */
	public boolean isClosed() {
		if( list == null ) {
			return false;
		}
		return valid;
	}

	public Object getKey() {
		if( list == null )
			throw new NullPointerException( unscramble("") );
		if( !valid )
			throw new IllegalStateException( unscramble("") );
		return list.get( index );
	}

	/**
	 * Returns the current position in the list, not a count of elements.
	 */
	public int getSize() {
		if( list == null )
			throw new NullPointerException( unscramble("") );
		if( !valid )
			throw new IllegalStateException( unscramble("") );
		return index;
	}

	/**
	 * Removes the element at the current index from the owning list itself, not just from the
	 * cursor's view.
	 */
	public void reset() {
		list.removeAt( index );
	}

	public static ListCursor obtain( PooledArrayList list ) {
		ListCursor listCursor = (ListCursor)pool.acquire();
		listCursor.setOwner( list );
		return listCursor;
	}

	public void delete() {
		pool.release( this );
	}

	public void reuse() {
		super.reuse();
	}

	/**
	 * super.recycle runs first while list is still set, because getOwner must return the list for
	 * unregister to reach it.
	 */
	public void recycle() {
		super.recycle();
		list = null;
		index = -1;
		valid = false;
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
					key = 39;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 94;
					break;
			}
			bytes[ i ] = (char)( bytes[ i ] ^ key );
			i++;
		} while( i < length );
		return new String( bytes );
	}

}
