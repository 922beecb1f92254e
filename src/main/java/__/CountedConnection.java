// A StreamConnection that works as the wrapped one, with its streams counted under its counter
package __;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Subclasses supply the counter, which indexes the shared counts arrays of CountingInputStream and
 * CountingOutputStream, so it must be 0, 1 or 2; every stream opened through this connection
 * counts into that one slot.
 */
public abstract class CountedConnection implements StreamConnection
{
	private StreamConnection connection;
	private int counter;

	protected CountedConnection(StreamConnection connection, int counter)
	{
		this.connection = connection;
		this.counter = counter;
	}

	public InputStream openInputStream()
			throws IOException
	{
		return new CountingInputStream(connection.openInputStream(), counter);
	}

	public DataInputStream openDataInputStream()
			throws IOException
	{
		// Built on openInputStream rather than on the wrapped connection's own data stream, so
		// bytes read through it are counted as well; openDataOutputStream works the same way.
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream()
			throws IOException
	{
		return new CountingOutputStream(connection.openOutputStream(), counter);
	}

	public DataOutputStream openDataOutputStream()
			throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	public void close()
			throws IOException
	{
		// Closes only the wrapped connection; streams already opened from it stay open until they
		// are closed themselves.
		connection.close();
	}
}
