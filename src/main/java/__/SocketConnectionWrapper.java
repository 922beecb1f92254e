// A SocketConnection that works as the wrapped one, with its streams counted under counter 2
package __;

import java.io.IOException;

import javax.microedition.io.SocketConnection;

/**
 * Always counts under slot 2, so the traffic of every wrapped socket is summed together in the
 * counts arrays.
 */
public class SocketConnectionWrapper extends CountedConnection implements SocketConnection
{
	/**
	 * The same object as the superclass's connection, kept typed as a SocketConnection for the
	 * socket-specific calls below.
	 */
	private SocketConnection connection;

	public SocketConnectionWrapper(SocketConnection connection)
	{
		super(connection, 2);
		this.connection = connection;
	}

	public void setSocketOption(byte option, int value)
			throws IllegalArgumentException, IOException
	{
		// Options and their allowed values are those of SocketConnection; an unknown option or a
		// bad value throws IllegalArgumentException from the wrapped connection.
		connection.setSocketOption(option, value);
	}

	public int getSocketOption(byte option)
			throws IllegalArgumentException, IOException
	{
		return connection.getSocketOption(option);
	}

	public String getLocalAddress()
			throws IOException
	{
		return connection.getLocalAddress();
	}

	public int getLocalPort()
			throws IOException
	{
		return connection.getLocalPort();
	}

	public String getAddress()
			throws IOException
	{
		return connection.getAddress();
	}

	/**
	 * The remote port; getLocalPort gives the port at this end.
	 */
	public int getPort()
			throws IOException
	{
		return connection.getPort();
	}
}
