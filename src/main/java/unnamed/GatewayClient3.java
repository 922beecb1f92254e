/*
 * Carries Packets to a gateway over a socket or over HTTP, as chosen by Main.connectionMode. In
 * socket mode, connect opens the stream, exchange only writes to it, and run, on this thread,
 * reads each incoming packet and passes it to the ProtocolThread listener. In HTTP mode, exchange
 * POSTs the packet and returns the parsed reply. Pages and images are fetched over HTTP as well;
 * pages are split into tag and text tokens by readLine and parseTags. exchange, loadPage and
 * loadImage are synchronized on this object, so the request fields they reuse serve one call at a
 * time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

import com.projectgoth.Roshan.Main;

public class GatewayClient3 extends Thread
{
	/**
	 * Kinds 200, 100, 2 and 904 are sent to this URL alone; every other HTTP packet has sessionId
	 * appended.
	 */
	private static String baseUrl;
	public static String gatewayHost;
	public static String gatewayPort;
	/**
	 * This class only reads or clears it: it goes on the URL and in the sid header of page loads.
	 */
	public static String sessionId;

	static
	{
		CalraRel.classLoaded("ci");
		baseUrl = "http://gateway.messenger.example/";
		gatewayHost = "gateway.messenger.example";
		gatewayPort = "25";
	}

	/**
	 * Set by connect and cleared by disconnect; isConnected and run test these fields.
	 */
	private StreamConnection streamConnection;
	private InputStream serverInput = null;
	private OutputStream serverOutput = null;
	
	private ByteArrayOutputStream responseBuffer = null;
	private HttpConnection httpConnection = null;
	private InputStream httpInput = null;
	private OutputStream httpOutput = null;
	private byte[] requestBytes = null;

	private ProtocolThread listener;

	public GatewayClient3(ProtocolThread listener)
	{
		this.listener = listener;
		// The thread starts inside the constructor, so run() checks Main.connectionMode only
		// once; if it is not socket mode at that moment, the thread ends at once.
		this.start();
	}

	public synchronized boolean isConnected()
	{
		if (Main.connectionMode==Main.socketMode && streamConnection!=null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null after a socket write or for an HTTP reply with no body, and the parsed packets
	 * for any other reply. On failure it returns one kind-0 packet with the error text in field 2.
	 */
	public synchronized Packet[] exchange(Packet requestMessage)
	{
		// Kind 998 is handled in either mode: field 1 is the URL and field 2 the form body or
		// null. The tokens go to Browser.pageTokens, and the caller gets an empty kind-1 packet.
		if(requestMessage!=null&&requestMessage.getKind()==998){
			Browser.pageTokens=loadPage(requestMessage.getString((short)1),requestMessage.getString((short)2));
			return new Packet[]{new Packet((short)1)};
		}
		
		// HTTP is also used in socket mode for a kind-903 packet whose byte field 2 is 3.
		if (Main.connectionMode==Main.httpMode||(requestMessage.getKind()==903&&requestMessage.getByte((short)2).byteValue()==3))
		{
			// Socket not being used
			responseBuffer = null;
			// These are cleared first so the finally block closes only what this call opens.
			httpConnection = null;
			httpInput = null;
			httpOutput = null;
			
			try
			{
				if(requestMessage!=null&&(requestMessage.getKind()==200||requestMessage.getKind()==100||requestMessage.getKind()==2||requestMessage.getKind()==904)){
					httpConnection = (HttpConnection) FakeConnector.open(baseUrl, Connector.READ_WRITE);
				}else{
					if(requestMessage!=null&&requestMessage.kind==200){
						sessionId=null;
					}
					httpConnection = (HttpConnection) FakeConnector.open(baseUrl+sessionId, Connector.READ_WRITE);
				}

				if (requestMessage == null)
				{
					httpConnection.setRequestMethod(HttpConnection.GET);

					httpOutput = httpConnection.openOutputStream();
					httpOutput.flush();
				}
				else
				{
					httpConnection.setRequestProperty("Content-Type", "image/gif");
					httpConnection.setRequestMethod(HttpConnection.POST);
					requestBytes = requestMessage.toByteArray();
					httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
					httpOutput = httpConnection.openOutputStream();
					httpOutput.write(requestBytes);
				}

				// A non-200 status is thrown here and caught below, so the error packet ends with
				// the status code.
				if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
				{
					throw new Exception("Response Code: " + httpConnection.getResponseCode());
				}

				String contentLengthSt = httpConnection.getHeaderField("Content-Length");
				
				// A missing or "0" Content-Length returns null without reading. Any other value is
				// not used as a length, because the body is read to end of stream.
				if(contentLengthSt == null||contentLengthSt.equals("0"))
					return null;

				httpInput = httpConnection.openInputStream();

				responseBuffer = new ByteArrayOutputStream();

				int chr = -1;
				while ((chr = httpInput.read()) != -1)
				{
					responseBuffer.write(chr);
				}
				
				return Packet.parse(responseBuffer.toByteArray());
			}
			catch (ConnectionNotFoundException e)
			{
				Packet resultMessage = new Packet((short) 0);
				resultMessage.add(new Field((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
				return new Packet[] { resultMessage };
			}
			catch (Exception e)
			{
				Packet resultMessage = new Packet((short) 0);
				resultMessage.add(new Field((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + e.getMessage()));
				return new Packet[] { resultMessage };
			}
			finally
			{
				// Each close has its own try, so one failure does not skip the rest; this block
				// runs after the returns above too.
				try
				{
					if (httpConnection != null)
					{
						httpConnection.close();
					}
				}
				catch (Exception e)
				{
					
				}
				try
				{
					if (httpInput != null)
					{
						httpInput.close();
					}
				}
				catch (Exception e)
				{
					
				}
				try
				{
					if (responseBuffer != null)
					{
						responseBuffer.close();
					}
				}
				catch (Exception e)
				{
					
				}
				try
				{
					if (httpOutput != null)
					{
						httpOutput.close();
					}
				}
				catch (Exception e)
				{
					
				}
			}
		}
		else if (Main.connectionMode==Main.socketMode)
		{
			// Socket being used
			try
			{
				// This only sends. Any reply arrives through run and goes to the listener.
				requestMessage.write(serverOutput);
				return null;
			}
			catch (Exception e)
			{
				Packet resultMessage = new Packet((short) 0);
				resultMessage.add(new Field((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
				return new Packet[] { resultMessage };
			}
		}
		return null;
	}

	/**
	 * Opens the stream in both directions, then notify wakes run early from its one-second wait.
	 * On any failure it closes what was opened and rethrows the original throwable, checked or
	 * not.
	 */
	public synchronized void connect(String url) throws ConnectionNotFoundException
	{
		try
		{
			streamConnection = (StreamConnection) FakeConnector.open(url, Connector.READ_WRITE, false);

			serverOutput = streamConnection.openOutputStream();
			serverInput = streamConnection.openInputStream();

			notify();
		}
		catch (Throwable thrown)
		{
			// passes any failure on without declaring it
			disconnect();
			throw GatewayClient3.<RuntimeException>rethrowUnchecked(thrown);
		}
	}

	/**
	 * Each close is tried on its own. The fields are then cleared, so isConnected turns false and
	 * run goes back to waiting.
	 */
	public synchronized void disconnect()
	{
		try
		{
			if (this.serverInput != null)
			{
				serverInput.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (serverOutput != null)
			{
				serverOutput.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (streamConnection != null)
			{
				streamConnection.close();
			}
		}
		catch (Exception e)
		{
		}

		serverInput = null;
		serverOutput = null;
		streamConnection = null;
	}

	// 
	// Variables used in run() method
	// 

	private Packet receivedMessage = null;

	// 
	// Variables used in loadPage
	// 

	private ByteArrayOutputStream pageBuffer = null;
	private ByteArrayInputStream pageBytes = null;
	private HttpConnection pageConnection = null;
	private OutputStream pageOutput = null;
	private InputStream pageInput = null;

	/**
	 * Loops for the life of the thread. A read failure is delivered as a type-301 message with its
	 * text in param 1. An exception from processResponses goes to handleDisconnect and does not stop the loop.
	 */
	public void run()
	{
		if (Main.connectionMode==Main.socketMode)
		{
			while (true)
			{
				// serverInput is read without the lock. While it is null, the loop waits up to a
				// second at a time or until connect notifies it.
				if (serverInput != null)
				{
					receivedMessage = new Packet();
					try
					{
						receivedMessage.read(serverInput);
					}
					catch (Exception e)
					{
						receivedMessage = new Packet((short) 301);
						receivedMessage.add(new Field((short) 1, "Connection to server is lost. Please reconnect."));
					}
					try
					{
						listener.processResponses(new Packet[] { receivedMessage });
					}
					catch (Exception e)
					{
						listener.handleDisconnect(e.toString());
					}
				}
				else
				{
					synchronized (this)
					{
						try
						{
							wait(1000);
						}
						catch (Exception e)
						{
							
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the session id, screen size, version under two header names and any known User-Agent.
	 * A null postBody makes a GET; any other value makes a form-encoded POST. A failure of any
	 * kind, including a non-200 status, is replaced by a fixed error page that is parsed the same
	 * way, so the caller always gets a token list.
	 */
	private synchronized Vector loadPage(String url, String postBody)
	{
		pageBuffer = null;
		pageBytes = null;
		pageConnection = null;
		pageOutput = null;
		pageInput = null;

		try
		{
			pageConnection = (HttpConnection) FakeConnector.open(url, Connector.READ_WRITE);
			pageConnection.setRequestProperty("mig33", Main.version);
			pageConnection.setRequestProperty("sid", sessionId);
			pageConnection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
			pageConnection.setRequestProperty("sh", "" + MainCanvas.screenHeight);
			pageConnection.setRequestProperty("ver", "" + Main.version);
			
			if (MainCanvas.userAgent != null)
			{
				pageConnection.setRequestProperty("User-Agent", MainCanvas.userAgent);
			}

			if (postBody == null)
			{
				pageConnection.setRequestMethod(HttpConnection.GET);

				pageOutput = pageConnection.openOutputStream();
				pageOutput.flush();
			}
			else
			{
				pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				pageConnection.setRequestMethod(HttpConnection.POST);

				// Length is counted in the default-encoded bytes that the body is sent as.
				pageConnection.setRequestProperty("Content-Length", Integer.toString(postBody.getBytes().length));

				pageOutput = pageConnection.openOutputStream();
				pageOutput.write(postBody.getBytes());
			}

			if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new Exception();
			}
			else
			{
				pageInput = pageConnection.openInputStream();
				pageBuffer = new ByteArrayOutputStream();

				int chr = -1;
				while ((chr = pageInput.read()) != -1)
				{
					pageBuffer.write(chr);
				}

				// InputStreamReader without a charset decodes with the platform default encoding.
				pageBytes = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());

				return parseTags(new InputStreamReader(pageBytes));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msgBody = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";

			pageBuffer = new ByteArrayOutputStream();

			try
			{
				pageBuffer.write(msgBody.getBytes());
			}
			catch (Exception e2)
			{

			}

			pageBytes = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());

			return parseTags(new InputStreamReader(pageBytes));
		}

		finally
		{
			// parseTags has already read the whole body, because the return value is computed
			// before finally runs.
			try
			{
				if (pageConnection != null)
				{
					pageConnection.close();
				}
			}
			catch (Exception e2)
			{

			}
			try
			{
				if (pageInput != null)
				{
					pageInput.close();
				}
			}
			catch (Exception e2)
			{

			}
			try
			{
				if (pageBuffer != null)
				{
					pageBuffer.close();
				}
			}
			catch (Exception e2)
			{

			}
			try
			{
				if (pageBytes != null)
				{
					pageBytes.close();
				}
			}
			catch (Exception e2)
			{

			}
			try
			{
				if (pageOutput != null)
				{
					pageOutput.close();
				}
			}
			catch (Exception e2)
			{


			}
		}
	}

	// 
	// Variables used in loadImage method
	// 

	private ByteArrayOutputStream imageBuffer = null;
	private HttpConnection imageConnection = null;
	private InputStream imageInput = null;
	private Packet resultMessage = null;

	/**
	 * Always returns one kind-1 packet. On success, field 2 holds the raw bytes and field 1 a type
	 * code taken from the lower-cased URL: 1 for .gif, 2 for .jpg, 3 for anything else. For
	 * example, a URL ending in .GIF gives 1. On any failure the packet has no fields.
	 */
	public synchronized Packet[] loadImage(Packet requestMessage)
	{
		resultMessage = new Packet((short) 1);

		imageBuffer = null;
		imageConnection = null;
		imageInput = null;

		try
		{
			// The lower-cased URL is used for the type test only; the request goes to it as given.
			String imageUrl = requestMessage.getString((short) 1).toLowerCase();

			// Opened with no request headers, so the HttpConnection default method, GET, is used.
			imageConnection = (HttpConnection) FakeConnector.open(requestMessage.getString((short) 1));

			if (imageConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				// Nulled before the throw, so the finally block does not close it a second time.
				imageConnection.close();
				imageConnection = null;
				throw new Exception();
			}
			else
			{
				imageInput = imageConnection.openInputStream();

				imageBuffer = new ByteArrayOutputStream();

				int chr = -1;
				while ((chr = imageInput.read()) != -1)
				{
					imageBuffer.write(chr);
				}

				resultMessage.add(new Field((short) 1, imageUrl.endsWith(".gif") ? 1 : imageUrl.endsWith(".jpg") ? 2 : 3));

				resultMessage.add(new Field((short) 2, imageBuffer.toByteArray()));				
			}

		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				if (imageConnection != null)
				{
					imageConnection.close();
				}
			}
			catch (Exception e2)
			{

			}

			try
			{
				if (imageInput != null)
				{
					imageInput.close();
				}
			}
			catch (Exception e2)
			{

			}

			try
			{
				if (imageBuffer != null)
				{
					imageBuffer.close();
				}
			}
			catch (Exception e2)
			{

			}

		}
		return new Packet[] { resultMessage };
	}

	/**
	 * Reads up to a newline and drops every carriage return. It returns "" for an empty line and
	 * null only when the stream ends with nothing read; a read error ends the line like end of
	 * stream. For example, "ab\r\n\n" gives "ab", then "", then null. It fills the shared
	 * lineBuffer, so calls must not overlap.
	 */
	public String readLine(InputStreamReader in)
	{
		lineBuffer = new StringBuffer();

		int chr = -1;

		try
		{
			while ((chr = in.read()) != -1)
			{
				if (chr == '\n')
				{
					break;
				}
				else if (chr == '\r')
				{
				}
				else
				{
					lineBuffer.append((char) chr);
				}
			}
		}
		catch (Exception e)
		{

		}

		if (lineBuffer.length() == 0)
		{
			if (chr == -1)
			{
				return null;
			}
			else
			{
				return "";
			}
		}
		return lineBuffer.toString();
	}

	private StringBuffer lineBuffer;
	private Vector lines;

	/**
	 * Splits text into tokens, each either a whole tag from "<" to ">" or the text between tags.
	 * Lines are trimmed and joined with one space, so a token can span lines. For example, the
	 * lines "<p>Hi" and "there</p>" give "<p>", "Hi there" and "</p>"; empty tokens are dropped.
	 */
	public Vector parseTags(InputStreamReader reader)
	{
		lines = new Vector();
		String pending = "";
		String linePart = null;
		String value = null;

		while ((linePart = readLine(reader)) != null)
		{
			linePart = linePart.trim();

			// Break down the line into tokens

			if (linePart.length() != 0)
			{
				if (pending.length() > 0)
				{
					pending += " ";
				}

				int tagStart = -1;
				int tagEnd = -1;

				while (true)
				{
					// Each pass consumes up to the next "<" and then up to the next ">". The loop
					// stops when neither is left.
					tagStart = linePart.indexOf("<");
					if (tagStart != -1)
					{
						value = pending + linePart.substring(0, tagStart);
						if (value.length() > 0)
						{
							lines.addElement(value);
						}
						// The open "<" is carried in pending so a tag split across lines
						// continues on the next line.
						pending = "<";
						linePart = linePart.substring(tagStart + 1);
					}

					tagEnd = linePart.indexOf(">");
					if (tagEnd != -1)
					{
						value = pending + linePart.substring(0, tagEnd + 1);
						if (value.length() > 0)
						{
							lines.addElement(value);
						}
						pending = "";
						linePart = linePart.substring(tagEnd + 1);
					}

					if (linePart.indexOf("<") == -1 && linePart.indexOf(">") == -1)
					{
						break;
					}
				}

				// Text after the last tag carries over into the next line's token; at end of
				// input, whatever is pending becomes the last token.
				if (linePart.length() > 0)
				{
					pending += linePart;
				}
			}
		}
		if (pending.length() > 0)
		{
			lines.addElement(pending);
		}

		return lines;
	}

	/**
	 * Repeats the static initializer; sessionId is left unchanged here.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ci");
		baseUrl = "http://gateway.messenger.example/";
		gatewayHost = "gateway.messenger.example";
		gatewayPort = "25";
	}

	public static void staticSuperCleaningRoutine()
	{
		baseUrl = null;
		gatewayHost = null;
		gatewayPort = null;
		sessionId = null;
	}

	/**
	 * T is inferred as RuntimeException at the call site, so no throws clause is needed there, and
	 * the erased cast throws the original throwable unchanged. The method never returns; its
	 * return type lets the caller write throw before the call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
