/*
 * Always reports end of stream, so any reader gets no bytes.
 */
package neat.system.graphics;

import java.io.InputStream;

/**
 * An input stream with no data; the idle stream of a ByteStreamSource.
 */
class EmptyStream extends InputStream
{
	public int read()
	{
		return -1;
	}
}
