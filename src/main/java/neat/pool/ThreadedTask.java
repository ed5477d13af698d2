/*
 * Pooled task runner with one worker thread, driven by a state machine guarded by lock. schedule
 * stores a Runnable and sets READY, and starts a new named worker only when the state was IDLE.
 * The worker's run loop executes READY work, moves to PAUSED, and then exits to IDLE, or, if a
 * delete arrived meanwhile, marks the task DELETED and releases it to the pool. Names are built
 * from header text, an optional base name, footer text and a global sequence number.
 */
package neat.pool;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class ThreadedTask implements Recyclable, Runnable {

	public static final int STATE_READY            = 0;
	public static final int STATE_RUNNING          = 1;
	public static final int STATE_CANCELLED        = 2;
	public static final int STATE_PAUSED           = 3;
	public static final int STATE_IDLE             = 4;
	public static final int STATE_DELETE_PENDING   = 5;
	public static final int STATE_DELETED          = 6;

	private static PooledInstanceFactory pool
		= new PooledInstanceFactory( ThreadedTask.classRef != null ? ThreadedTask.classRef : (ThreadedTask.classRef = loadClass(unscramble("")))
	);

	public static final TextBuffer headerText = TextBuffer.obtainFrom( unscramble("") );
	public static final TextBuffer footerText = TextBuffer.obtainFrom( unscramble("") );

	/**
	 * Shared counter appended to each task name. Increments happen under the headerText monitor.
	 */
	public static int sequence = 0;

	public static final int NO_FLAGS = 0;

	private Object lock = new Object();
	private TextBuffer name = null;
	/**
	 * Pooled instances start as DELETED, and reuse turns them to IDLE.
	 */
	private int state = STATE_DELETED;
	private Runnable task = null;
	private Thread worker = null;
	private boolean daemon;

	private static Class classRef;

	public void setDaemon() {
		synchronized( lock ) {
			daemon = true;
		}
	}

	/**
	 * From PAUSED or CANCELLED the existing worker loop is still alive and will see READY, so only
	 * IDLE needs a new thread. A task that finishes and is rescheduled before its loop exits keeps
	 * the same thread. A call while READY or RUNNING is ignored, and its Runnable is dropped.
	 */
	public void schedule( Runnable value ) {
		synchronized( lock ) {
			if( state == STATE_DELETE_PENDING || state == STATE_DELETED )
				throw new RuntimeException( unscramble("") );
			if( state == STATE_READY || state == STATE_RUNNING )
				return;
			int previousState = state;
			state = STATE_READY;
			task = value;
			if( previousState == STATE_IDLE ) {
				// name must already be set, and createNamed sets it before handing out the task.
				worker = new Thread( this, name.toString() );
				if( daemon ) {
					worker.setDaemon( true );
				}
				worker.start();
			}
			lock.notify();
		}
	}

	public boolean isRunning() {
		return getState() == STATE_RUNNING;
	}

	public boolean isRunningOnCurrentThread() {
		synchronized( lock ) {
			if( state == STATE_RUNNING ) {
				return worker == Thread.currentThread();
			}
			return false;
		}
	}

	/**
	 * An interrupt ends the sleep early without an exception reaching the caller.
	 */
	public static void sleepQuietly( long millis ) {
		Thread.yield();
		try {
			Thread.sleep( millis );
		} catch( InterruptedException ex ) {
			// ignore
		}
	}

	/**
	 * A Runnable that is already executing is not stopped. If cancel arrives during RUNNING, the
	 * worker's RUNNING-to-PAUSED transition fails after run returns, and its next pass turns
	 * CANCELLED into PAUSED.
	 */
	public void cancel() {
		synchronized( lock ) {
			if( state == STATE_DELETE_PENDING || state == STATE_DELETED )
				throw new RuntimeException( unscramble("") );
			if( state == STATE_READY || state == STATE_RUNNING ) {
				state = STATE_CANCELLED;
				task = null;
				lock.notify();
			}
		}
	}

	/**
	 * Compare-and-set under lock. A false result tells the worker that another thread changed the
	 * state between its read and its update.
	 */
	private boolean transition( int from, int to ) {
		synchronized( lock ) {
			if( state == from ) {
				state = to;
				return true;
			}
			return false;
		}
	}

	private int getState() {
		synchronized( lock ) {
			return state;
		}
	}

	// Runs on worker thread
	public void run() {
		for( ;; ) {
			Thread.yield();
			int localState = getState();
			switch( localState ) {
				case STATE_READY:
					// task is read before the transition. If cancel runs in between, the
					// transition fails and the stale value is never run.
					Runnable current = task;
					if( transition( localState, STATE_RUNNING ) ) {
						try {
							current.run();
						} catch( RuntimeException ex ) {
							// Only RuntimeException is caught, so an Error escapes and ends the
							// worker thread.
							ex.printStackTrace();
						}
						transition( STATE_RUNNING, STATE_PAUSED );
					}
				break;
				case STATE_CANCELLED:
					transition( localState, STATE_PAUSED );
				break;
				case STATE_PAUSED:
				case STATE_DELETE_PENDING:
					// The state is re-read under lock because schedule may have set READY since
					// localState was read. In that case neither branch matches, and the loop goes
					// round to run the new work.
					synchronized( lock ) {
						if( state == STATE_PAUSED ) {
							state = STATE_IDLE;
							return;
						} else if( state == STATE_DELETE_PENDING ) {
							state = STATE_DELETED;
							pool.release( this );
							return;
						}
					}
				break;
				default:
					// IDLE and DELETED are not expected while the worker loop is alive.
					throw new RuntimeException( unscramble("") + localState );
			}
		}
	}

	public static ThreadedTask create() {
		return createNamed( null );
	}

	public static ThreadedTask createNamed( TextBuffer baseName ) {
		ThreadedTask task = (ThreadedTask)pool.acquire();
		PooledStringBuilder builder = PooledStringBuilder.obtain();
		builder.append( headerText );
		if( baseName != null )
			builder.append( baseName );
		builder.append( footerText );
		// Locking the shared headerText object gives concurrent creators distinct sequence
		// numbers.
		synchronized( headerText ) {
			builder.append( sequence++ );
		}
		// The snapshot TextBuffer becomes the thread name source and is deleted in recycle.
		task.name = builder.snapshot();
		return task;
	}

	// Instances cannot be serialized
	private void writeObject( ObjectOutputStream out ) throws IOException {
		throw new NotSerializableException( ( classRef != null ? classRef : (classRef = loadClass( unscramble("") )) ).getName() );
	}

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		throw new NotSerializableException( ( classRef != null ? classRef : (classRef = loadClass( unscramble("") )) ).getName() );
	}

	/**
	 * In IDLE no worker exists, so the release happens at once. From any other state the worker
	 * performs the release. A pending READY task is then never run, because DELETE_PENDING
	 * replaces READY.
	 */
	public void delete() {
		synchronized( lock ) {
			if( state == STATE_IDLE ) {
				state = STATE_DELETED;
				pool.release( this );
			} else {
				state = STATE_DELETE_PENDING;
			}
		}
	}

	/**
	 * Clears daemon each time an instance is reused, so setDaemon has to be called again after
	 * every obtain.
	 */
	public void reuse() {
		synchronized( lock ) {
			if( state == STATE_DELETED ) {
				state = STATE_IDLE;
			} else {
				state = STATE_PAUSED;
			}
			daemon = false;
		}
	}

	/**
	 * Drops the Runnable and deletes the name TextBuffer so a reused instance starts unnamed.
	 */
	public void recycle() {
		task = null;
		if( name != null ) {
			name.delete();
			name = null;
		}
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
					key = 92;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 83;
					break;
			}
			bytes[ i ] = (char)( bytes[ i ] ^ key );
			i++;
		} while( i < length );
		return new String( bytes );
	}

}
