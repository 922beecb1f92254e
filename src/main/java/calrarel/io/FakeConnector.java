/*
 * Mirrors the static Connector open methods. Each call goes straight to Connector, and the result
 * is then wrapped in a type-specific wrapper that takes an int code: 0 for HTTP, 1 for HTTPS and 2
 * for sockets. Connection objects are classified by their runtime type, while plain input and
 * output streams are classified by the URL scheme, since a stream carries no type to test. The
 * Data stream variants just layer DataInputStream or DataOutputStream over the wrapped streams.
 */
package calrarel.io;

import __.CountingInputStream;
import __.CountingOutputStream;
import __.HttpConnectionWrapper;
import __.SocketConnectionWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;

public class FakeConnector
{
	/**
	 * Order matters here: HttpsConnection extends HttpConnection, so testing HTTP first would tag
	 * secure links with code 0. Any other connection type, such as a datagram link, is returned
	 * unwrapped.
	 */
	private static Connection getConnection(Connection connection)
	{
		if ((connection instanceof HttpsConnection))
			return new HttpConnectionWrapper((HttpsConnection)connection, 1);
		if ((connection instanceof HttpConnection))
			return new HttpConnectionWrapper((HttpConnection)connection, 0);
		if ((connection instanceof SocketConnection))
			return new SocketConnectionWrapper((SocketConnection)connection);
		return connection;
	}

	public static Connection open(String url)
			throws IOException
	{
		return getConnection(Connector.open(url));
	}

	public static Connection open(String url, int mode)
			throws IOException
	{
		return getConnection(Connector.open(url, mode));
	}

	public static Connection open(String url, int mode, boolean timeouts)
			throws IOException
	{
		return getConnection(Connector.open(url, mode, timeouts));
	}

	// Counter type for the URL scheme, or -1 if the stream is not counted
	private static int counterFor(String url)
	{
		url = url.toLowerCase();
		int counter;
		if (url.startsWith("http:"))
			counter = 0;
		else if (url.startsWith("https:"))
			counter = 1;
		else if (url.startsWith("socket:"))
			counter = 2;
		else
			counter = -1;
		return counter;
	}

	public static DataInputStream openDataInputStream(String url)
			throws IOException
	{
		return new DataInputStream(openInputStream(url));
	}

	public static DataOutputStream openDataOutputStream(String url)
			throws IOException
	{
		return new DataOutputStream(openOutputStream(url));
	}

	public static InputStream openInputStream(String url)
			throws IOException
	{
		int counter = counterFor(url);
		// Unrecognised schemes, such as a file URL, get the raw stream with no wrapper.
		if (counter == -1)
			return Connector.openInputStream(url);
		return new CountingInputStream(Connector.openInputStream(url), counter);
	}

	public static OutputStream openOutputStream(String url)
			throws IOException
	{
		int counter = counterFor(url);
		if (counter == -1)
			return Connector.openOutputStream(url);
		return new CountingOutputStream(Connector.openOutputStream(url), counter);
	}
}
