/*
 * Forwards every byte a pool writes to its log straight to System.err, one byte at a time.
 */
package neat.system;

import java.io.OutputStream;

/**
 * Sink behind a pool's log PrintStream: passes every byte on to System.err.
 */
class LogStream extends OutputStream {

	LogStream(PooledInstanceFactory owner) {
	}

	public void write(int b) {
		System.err.write(b);
	}
}
