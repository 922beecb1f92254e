// An HttpConnection (or HttpsConnection) that works as the wrapped one, with its streams counted
package __;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;

/**
 * Implementing HttpsConnection lets one wrapper stand for both plain and secure connections; the
 * caller picks the counter, which the counts arrays give as 0 for http and 1 for https.
 */
public class HttpConnectionWrapper extends CountedConnection implements HttpsConnection
{
	/**
	 * Refers to the same object the superclass holds, kept with its HTTP type because the
	 * superclass field is private and is only a StreamConnection.
	 */
	private HttpConnection connection;

	public HttpConnectionWrapper(HttpConnection connection, int counter)
	{
		super(connection, counter);
		this.connection = connection;
	}

	// Only an HttpsConnection has security info; a plain one has none
	public SecurityInfo getSecurityInfo()
			throws IOException
	{
		if (connection instanceof HttpsConnection)
			return ((HttpsConnection)connection).getSecurityInfo();
		return null;
	}

	// HttpConnection has getPort too, so both kinds answer it themselves
	public int getPort()
	{
		return connection.getPort();
	}

	/**
	 * From here on every method forwards unchanged to the wrapped connection; only the streams,
	 * opened through CountedConnection, are counted.
	 */
	public String getURL()
	{
		return connection.getURL();
	}

	public String getProtocol()
	{
		return connection.getProtocol();
	}

	public String getHost()
	{
		return connection.getHost();
	}

	public String getFile()
	{
		return connection.getFile();
	}

	public String getRef()
	{
		return connection.getRef();
	}

	public String getQuery()
	{
		return connection.getQuery();
	}

	public String getRequestMethod()
	{
		return connection.getRequestMethod();
	}

	public void setRequestMethod(String method)
			throws IOException
	{
		// Under the HttpConnection contract the request method and properties can be changed only
		// in the setup state, before a stream is opened or a response is asked for; after that
		// these calls throw IOException.
		connection.setRequestMethod(method);
	}

	public String getRequestProperty(String key)
	{
		return connection.getRequestProperty(key);
	}

	public void setRequestProperty(String key, String value)
			throws IOException
	{
		connection.setRequestProperty(key, value);
	}

	public int getResponseCode()
			throws IOException
	{
		// Asking for the response code sends the request if it has not been sent yet, which ends
		// the setup state.
		return connection.getResponseCode();
	}

	public String getResponseMessage()
			throws IOException
	{
		return connection.getResponseMessage();
	}

	public long getExpiration()
			throws IOException
	{
		return connection.getExpiration();
	}

	public long getDate()
			throws IOException
	{
		return connection.getDate();
	}

	public long getLastModified()
			throws IOException
	{
		return connection.getLastModified();
	}

	public String getHeaderField(String name)
			throws IOException
	{
		return connection.getHeaderField(name);
	}

	public int getHeaderFieldInt(String name, int def)
			throws IOException
	{
		return connection.getHeaderFieldInt(name, def);
	}

	public long getHeaderFieldDate(String name, long def)
			throws IOException
	{
		return connection.getHeaderFieldDate(name, def);
	}

	public String getHeaderField(int n)
			throws IOException
	{
		// Header fields by index count from 0 and give null past the last one; getHeaderFieldKey
		// counts the same way.
		return connection.getHeaderField(n);
	}

	public String getHeaderFieldKey(int n)
			throws IOException
	{
		return connection.getHeaderFieldKey(n);
	}

	public String getType()
	{
		return connection.getType();
	}

	public String getEncoding()
	{
		return connection.getEncoding();
	}

	public long getLength()
	{
		// -1 when the length is not known.
		return connection.getLength();
	}
}
