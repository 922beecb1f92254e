// A SocketConnection that works as the wrapped one, with its streams counted under counter 2
package __;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public class SocketConnectionWrapper implements SocketConnection
{
	private SocketConnection connection;
	private int counter = 2;

	public SocketConnectionWrapper(SocketConnection connection)
	{
		this.connection = connection;
	}

	public void setSocketOption(byte option, int value)
			throws IllegalArgumentException, IOException
	{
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

	public int getPort()
			throws IOException
	{
		return connection.getPort();
	}

	public InputStream openInputStream()
			throws IOException
	{
		return new CountingInputStream(connection.openInputStream(), counter);
	}

	public DataInputStream openDataInputStream()
			throws IOException
	{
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
		connection.close();
	}
}
