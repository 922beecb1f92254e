/*
 * Carries Packets between the app and a gateway server over one of two transports, chosen by
 * Main.connectionMode. In socket mode, connect opens a stream connection and exchange writes
 * requests to it. The run loop, started by the constructor, reads pushed Packets from that stream
 * and hands them to the ProtocolThread. In HTTP mode, exchange posts each request and parses the
 * reply body into Packets. fetchPage and fetchImage make plain HTTP requests for page text, which
 * parseText splits into tags, and for image bytes. The instance is both the lock for the public
 * methods and the monitor that connect notifies to wake run.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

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

public class GatewayClient extends Thread
{
	/**
	 * Gateway URL for HTTP mode; for most request kinds sessionId is appended to it.
	 */
	private static String baseUrl = "http://gateway.app.example/";
	public static String gatewayHost = "gateway.app.example";
	private InputStream socketIn;
	private OutputStream socketOut;
	private StreamConnection streamConnection;
	private ProtocolThread handler;
	public static String gatewayPort = "25";
	private ByteArrayOutputStream responseBuffer;
	private HttpConnection httpConn;
	private InputStream httpIn;
	private OutputStream httpOut;
	private ByteArrayOutputStream pageBuffer;
	private ByteArrayInputStream pageInput;
	private HttpConnection pageConn;
	private OutputStream pageOut;
	private InputStream pageIn;
	private ByteArrayOutputStream imageBuffer;
	private HttpConnection imageConn;
	private InputStream imageIn;
	private byte[] requestBytes;
	private Packet imageResponse;
	private StringBuffer lineBuffer;
	private Vector textParts;
	private Packet pushMessage;
	/**
	 * Appended to baseUrl and sent as the sid header by fetchPage. String concatenation turns a
	 * null value into the text "null" in the URL.
	 */
	public static String sessionId;

	static
	{
		CalraRel.classLoaded("aa");
	}

	/**
	 * The thread starts as soon as the fields are set, so run may begin before the caller's next
	 * statement. handler has to be assigned before start, as it is here.
	 */
	public GatewayClient(ProtocolThread handler)
	{
		this.socketIn = null;
		this.socketOut = null;
		this.responseBuffer = null;
		this.httpConn = null;
		this.httpIn = null;
		this.httpOut = null;
		this.pageBuffer = null;
		this.pageInput = null;
		this.pageConn = null;
		this.pageOut = null;
		this.pageIn = null;
		this.imageBuffer = null;
		this.imageConn = null;
		this.imageIn = null;
		this.requestBytes = null;
		this.imageResponse = null;
		this.lineBuffer = null;
		this.textParts = null;
		this.pushMessage = null;
		this.handler = handler;
		start();
	}

	/**
	 * True only in socket mode with a live stream connection; disconnect clears the connection.
	 */
	public synchronized boolean isConnected()
	{
		if ((Main.connectionMode != Main.socketMode) || (streamConnection == null))
			return false;
		return true;
	}

	public synchronized Packet[] exchange(Packet request)
	{
		// Kind 998 is handled locally. The page named by string field 1, with string field 2 as
		// post data, is fetched into Browser.pageTokens, and a bare kind-1 Packet is returned.
		if ((request != null) && (request.getKind() == 998))
		{
			Browser.pageTokens = fetchPage(request.getString((short)1), request.getString((short)2));
			return new Packet[] { new Packet((short)1) };
		}
		// In any mode other than HTTP, requests go to the socket, except kind 903 with byte field
		// 2 equal to 3, which always goes over HTTP. A socket write returns null because replies
		// arrive through run. Any mode that is neither HTTP nor socket returns null without
		// sending.
		if ((Main.connectionMode != Main.httpMode) && ((request.getKind() != 903) || (request.getByte((short)2).byteValue() != 3)))
		{
			if (Main.connectionMode != Main.socketMode)
				return null;
			try
			{
				request.write(socketOut);
				return null;
			}
			catch (Exception e)
			{
				// A failed write becomes a kind-0 Packet with the error text in field 2, the same
				// shape the HTTP errors below use.
				request = new Packet((short)0);
				request.add(new Field((short)2, "Connection Error. Please go to HELP on http://wap.app.example for info on how to setup your mobile phone."));
			}
			return new Packet[] { request };
		}
		// These fields are reset so that the finally block closes only what this call opened.
		responseBuffer = null;
		httpConn = null;
		httpIn = null;
		httpOut = null;
		try
		{
			// Kinds 200, 100, 2 and 904 post to the bare base URL; all other kinds append
			// sessionId.
			if ((request != null) && ((request.getKind() == 200) || (request.getKind() == 100) || (request.getKind() == 2) || (request.getKind() == 904)))
			{
				httpConn = (HttpConnection)FakeConnector.open(baseUrl, Connector.READ_WRITE);
			}
			else
			{
				if ((request != null) && (request.kind == 200))
					sessionId = null;
				httpConn = (HttpConnection)FakeConnector.open(baseUrl + sessionId, Connector.READ_WRITE);
			}
			// A null request reaches this point only in HTTP mode, where the mode check above
			// short-circuits before calling getKind. It becomes a GET with an empty, flushed body;
			// otherwise the packet's bytes are posted with an explicit Content-Length.
			if (request == null)
			{
				httpConn.setRequestMethod("GET");
				httpOut = httpConn.openOutputStream();
				httpOut.flush();
			}
			else
			{
				httpConn.setRequestProperty("Content-Type", "image/gif");
				httpConn.setRequestMethod("POST");
				requestBytes = request.toByteArray();
				httpConn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
				httpOut = httpConn.openOutputStream();
				httpOut.write(requestBytes);
			}
			// Any non-200 status becomes an exception caught below, so the status code appears
			// after the colon in the error text.
			if (httpConn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception("Response Code: " + httpConn.getResponseCode());
			String contentLength = httpConn.getHeaderField("Content-Length");
			// A missing or "0" Content-Length means there are no reply packets, and null is
			// returned rather than an empty array.
			if ((contentLength == null) || (contentLength.equals("0")))
				return null;
			httpIn = httpConn.openInputStream();
			responseBuffer = new ByteArrayOutputStream();
			// Reads one byte at a time until end of stream, so the whole body sits in memory
			// before Packet.parse splits it.
			do
			{
				int value = httpIn.read();
				if (value == -1)
					break;
				responseBuffer.write(value);
			}
			while (true);
			return Packet.parse(responseBuffer.toByteArray());
		}
		catch (ConnectionNotFoundException e)
		{
			// A ConnectionNotFoundException gets the plain message; other failures have the
			// exception message appended.
			Packet errorMessage = new Packet((short)0);
			errorMessage.add(new Field((short)2, "Connection Error. Please go to HELP on http://wap.app.example for info on how to setup your mobile phone."));
			return new Packet[] { errorMessage };
		}
		catch (Exception e)
		{
			Packet errorMessage = new Packet((short)0);
			errorMessage.add(new Field((short)2, "Connection Error. Please go to HELP on http://wap.app.example for info on how to setup your mobile phone. :" + e.getMessage()));
			return new Packet[] { errorMessage };
		}
		finally
		{
			// Each close is guarded separately, so one failure does not skip the rest; errors on
			// close are dropped.
			try
			{
				if (httpConn != null)
					httpConn.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (httpIn != null)
					httpIn.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (responseBuffer != null)
					responseBuffer.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (httpOut != null)
					httpOut.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * On success, both streams are set and notify wakes run if it is waiting, so pushed packets
	 * start being read. Any failure tears down partial state through disconnect before the
	 * throwable propagates.
	 */
	public synchronized void connect(String url)
			throws ConnectionNotFoundException
	{
		try
		{
			// Passing false for timeouts means timeout exceptions are not requested, which suits
			// run, since it blocks on this stream waiting for pushed packets.
			streamConnection = (StreamConnection)FakeConnector.open(url, Connector.READ_WRITE, false);
			socketOut = streamConnection.openOutputStream();
			socketIn = streamConnection.openInputStream();
			notify();
		}
		catch (Throwable thrown)
		{
			// Passes on I/O errors without declaring them
			disconnect();
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Closes the input, the output and then the connection, each guarded. All three are then
	 * nulled, so isConnected reports false and run goes back to waiting.
	 */
	public synchronized void disconnect()
	{
		try
		{
			if (socketIn != null)
				socketIn.close();
		}
		catch (Exception ignored)
		{
		}
		try
		{
			if (socketOut != null)
				socketOut.close();
		}
		catch (Exception ignored)
		{
		}
		try
		{
			if (streamConnection != null)
				streamConnection.close();
		}
		catch (Exception ignored)
		{
		}
		socketIn = null;
		socketOut = null;
		streamConnection = null;
	}

	/**
	 * Works only in socket mode; in any other mode the thread ends at once. It checks socketIn
	 * without holding the lock, and while the stream is null it waits up to one second on this,
	 * woken early by connect.
	 */
	public void run()
	{
		if (Main.connectionMode != Main.socketMode)
			return;
		while (true)
		{
			if (socketIn != null)
			{
				pushMessage = new Packet();
				try
				{
					// A read failure is not rethrown. It becomes a kind-301 Packet saying the
					// connection is lost, delivered like any other message. socketIn is not
					// cleared here, so only disconnect stops this reading branch.
					pushMessage.read(socketIn);
				}
				catch (Exception e)
				{
					pushMessage = new Packet((short)301);
					pushMessage.add(new Field((short)1, "Connection to server is lost. Please reconnect."));
				}
				try
				{
					handler.processResponses(new Packet[] { pushMessage });
				}
				catch (Exception e)
				{
					// Errors thrown by the handler go to handleDisconnect with the exception text,
					// and the loop carries on.
					handler.handleDisconnect(e.toString());
				}
				continue;
			}
			synchronized (this)
			{
				try
				{
					wait(1000L);
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}

	/**
	 * Sends headers carrying the session id, screen size and version, and returns the body split
	 * by parseText. Any failure, including a non-200 status, yields the tokens of a fixed error
	 * page instead, so callers always get a Vector.
	 */
	private synchronized Vector fetchPage(String url, String postData)
	{
		pageBuffer = null;
		pageInput = null;
		pageConn = null;
		pageOut = null;
		pageIn = null;
		try
		{
			pageConn = (HttpConnection)FakeConnector.open(url, Connector.READ_WRITE);
			pageConn.setRequestProperty("mig33", Main.version);
			pageConn.setRequestProperty("sid", sessionId);
			pageConn.setRequestProperty("sw", "" + MainCanvas.screenWidth);
			pageConn.setRequestProperty("sh", "" + MainCanvas.screenHeight);
			pageConn.setRequestProperty("ver", Main.version + "");
			if (MainCanvas.userAgent != null)
				pageConn.setRequestProperty("User-Agent", MainCanvas.userAgent);
			if (postData == null)
			{
				pageConn.setRequestMethod("GET");
				pageOut = pageConn.openOutputStream();
				pageOut.flush();
			}
			else
			{
				pageConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				pageConn.setRequestMethod("POST");
				// Content-Length is the byte length of postData in the default encoding, which
				// matches the bytes written next; a character count would differ for non-ASCII
				// text.
				pageConn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
				pageOut = pageConn.openOutputStream();
				pageOut.write(postData.getBytes());
			}
			if (pageConn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception();
			pageIn = pageConn.openInputStream();
			pageBuffer = new ByteArrayOutputStream();
			do
			{
				int value = pageIn.read();
				if (value == -1)
					break;
				pageBuffer.write(value);
			}
			while (true);
			pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			return parseText(new InputStreamReader(pageInput));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			pageBuffer = new ByteArrayOutputStream();
			try
			{
				pageBuffer.write(errorPage.getBytes());
			}
			catch (Exception ignored)
			{
			}
			pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			return parseText(new InputStreamReader(pageInput));
		}
		finally
		{
			try
			{
				if (pageConn != null)
					pageConn.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (pageIn != null)
					pageIn.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (pageBuffer != null)
					pageBuffer.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (pageInput != null)
					pageInput.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (pageOut != null)
					pageOut.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Always returns one kind-1 Packet. On success, field 1 holds a type code and field 2 the raw
	 * bytes; on any failure the Packet is returned with no fields.
	 */
	public synchronized Packet[] fetchImage(Packet request)
	{
		imageResponse = new Packet((short)1);
		imageBuffer = null;
		imageConn = null;
		imageIn = null;
		try
		{
			// The lower-cased copy is used only for the extension check; the URL is opened in its
			// original case.
			String url = request.getString((short)1).toLowerCase();
			imageConn = ((HttpConnection)FakeConnector.open(request.getString((short)1)));
			if (imageConn.getResponseCode() != HttpConnection.HTTP_OK)
			{
				imageConn.close();
				imageConn = null;
				throw new Exception();
			}
			imageIn = imageConn.openInputStream();
			imageBuffer = new ByteArrayOutputStream();
			do
			{
				int value = imageIn.read();
				if (value == -1)
					break;
				imageBuffer.write(value);
			}
			while (true);
			// The type comes from the URL ending: "a.GIF" gives 1 and "a.jpg" gives 2. Anything
			// else, including ".jpeg" or a query string after the extension, gives 3.
			int imageType;
			if (url.endsWith(".gif"))
				imageType = 1;
			else if (url.endsWith(".jpg"))
				imageType = 2;
			else
				imageType = 3;
			imageResponse.add(new Field((short)1, imageType));
			imageResponse.add(new Field((short)2, imageBuffer.toByteArray()));
			return new Packet[] { imageResponse };
		}
		catch (Exception e)
		{
			return new Packet[] { imageResponse };
		}
		finally
		{
			try
			{
				if (imageConn != null)
					imageConn.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (imageIn != null)
					imageIn.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (imageBuffer != null)
					imageBuffer.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Reads up to a newline and drops carriage returns, so "ab\r\n" yields "ab". Returns null only
	 * when end of stream comes before any character; a blank line gives "". Read errors end the
	 * line without being reported.
	 */
	public String readLine(InputStreamReader reader)
	{
		lineBuffer = new StringBuffer();
		int ch = -1;
		try
		{
			while ((ch = reader.read()) != -1)
			{
				char c = (char)ch;
				if (c == '\n')
					break;
				if (c != '\r')
					lineBuffer.append(c);
			}
		}
		catch (Exception ignored)
		{
		}
		if (lineBuffer.length() == 0)
		{
			if (ch == -1)
				return null;
			return "";
		}
		return lineBuffer.toString();
	}

	// Splits the text into tags and the text between them
	public Vector parseText(InputStreamReader reader)
	{
		// Lines are trimmed and joined with one space, so text and tags may span lines, and each
		// tag becomes one element with its angle brackets kept. For example, "a<b>c" gives "a" and
		// "<b>", while "c" waits in pending until the next tag or the end.
		textParts = new Vector();
		String pending = "";
		do
		{
			String line;
			if ((line = readLine(reader)) == null)
				break;
			line = line.trim();
			if (line.length() != 0)
			{
				if (pending.length() > 0)
					pending = pending + " ";
				do
				{
					// A tag still open at the end of a line stays in pending, so "<a" followed by
					// the line "href>" becomes the single element "<a href>".
					int start = line.indexOf("<");
					if (start != -1)
					{
						String part = pending + line.substring(0, start);
						if (part.length() > 0)
							textParts.addElement(part);
						pending = "<";
						line = line.substring(start + 1);
					}
					int end = line.indexOf(">");
					if (end != -1)
					{
						String part = pending + line.substring(0, end + 1);
						if (part.length() > 0)
							textParts.addElement(part);
						pending = "";
						line = line.substring(end + 1);
					}
				}
				while ((line.indexOf("<") != -1) || (line.indexOf(">") != -1));
				pending = pending + line;
			}
		}
		while (true);
		// Trailing text with no tag after it is kept as the final element.
		if (pending.length() > 0)
			textParts.addElement(pending);
		return textParts;
	}

	/**
	 * Repeats the static initialisation: it reports the class again and restores the gateway
	 * defaults that staticSuperCleaningRoutine nulls.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("aa");
		baseUrl = "http://gateway.app.example/";
		gatewayHost = "gateway.app.example";
		gatewayPort = "25";
	}

	/**
	 * Nulls every static, including sessionId; staticClinitSuperClone restores all of them except
	 * sessionId.
	 */
	public static void staticSuperCleaningRoutine()
	{
		baseUrl = null;
		gatewayHost = null;
		gatewayPort = null;
		sessionId = null;
	}

	/**
	 * The unchecked cast to T erases to Throwable, so any throwable, checked or not, is thrown
	 * unchanged. The RuntimeException return type lets callers write "throw" to satisfy flow
	 * analysis; nothing is ever returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
