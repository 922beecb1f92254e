// Stands in for the messenger gateway, which can't be had: serves this client's packets on this machine over a socket and over HTTP.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.Packet;

/**
 * The stand-in gateway. Two doors lead to the same sessions:
 * <ul>
 * <li>the socket port: one TCP stream of packets each way (unnamed.Packet's wire form); replies carry
 * the request's id, pushes carry id 0 and are written as soon as they happen;</li>
 * <li>the HTTP port: a small HTTP/1.0-1.1 server that the client reaches through the JVM's
 * http.proxyHost/http.proxyPort. A POST to http://gateway.messenger.example/ (kinds 200, 100, 2,
 * 904) or to .../&lt;sessionId&gt; carries one packet; the response body is what is queued for the
 * session followed by the replies, with a Content-Length. A GET (or a POST with an empty body) to
 * .../&lt;sessionId&gt; is a poll: the body is what is queued. Requests for any other host are passed
 * on to it unchanged, so the client's web pages and images (998, 999) still load through the same
 * proxy setting.</li>
 * </ul>
 * What each request kind is answered with is in {@link GatewayAnswers}; the users, contacts and
 * rooms come from the data file ({@link GatewayData}).
 */
public class GatewayStub
{
	static final String GATEWAY_HOST = "gateway.messenger.example";
	/** An HTTP session with no request for this long is signed out (the client polls every 5 s). */
	static final long HTTP_SESSION_TIMEOUT = 60000;

	/** One signed-in (or signing-in) client, whichever door it came through. */
	static final class Session
	{
		final String id;
		String challenge;
		String requestedName;
		GatewayData.User user;
		/** Where pushes go at once; null for an HTTP session, whose pushes wait in queue for its next request. */
		SocketLink link;
		final List<Packet> queue = new ArrayList<Packet>();
		long lastSeen = System.currentTimeMillis();
		/** The presence byte its contacts see (404 field 2): 1 after sign-in, then what request 600 sets. */
		byte presence = 1;

		Session(String id)
		{
			this.id = id;
		}
	}

	/** One accepted socket: a reader thread that answers packets and a writer thread that sends them in order. */
	final class SocketLink
	{
		final Socket socket;
		private final LinkedBlockingQueue<Object> outgoing = new LinkedBlockingQueue<Object>();
		private final Object closeMark = new Object();
		/** The session this stream carries now (a stream can sign out and in again). */
		Session session;

		SocketLink(Socket socket)
		{
			this.socket = socket;
		}

		void send(Packet packet)
		{
			outgoing.add(packet);
		}

		/** Closes the socket once everything queued before this call has been written. */
		void closeAfterSending()
		{
			outgoing.add(closeMark);
		}

		void closeNow()
		{
			try
			{
				socket.close();
			}
			catch (IOException err)
			{
			}
			outgoing.add(closeMark);
		}

		void start()
		{
			Thread writer = new Thread("gateway-socket-writer-" + socket.getPort())
			{
				public void run()
				{
					try
					{
						OutputStream out = socket.getOutputStream();
						for (;;)
						{
							Object next = outgoing.take();
							if (next == closeMark)
								break;
							Packet packet = (Packet)next;
							log("socket " + socket.getPort() + " <- " + describe(packet));
							out.write(packet.toByteArray());
							out.flush();
						}
					}
					catch (Exception err)
					{
					}
					try
					{
						socket.close();
					}
					catch (IOException err)
					{
					}
				}
			};
			writer.setDaemon(true);
			writer.start();

			Thread reader = new Thread("gateway-socket-reader-" + socket.getPort())
			{
				public void run()
				{
					try
					{
						InputStream in = socket.getInputStream();
						for (;;)
						{
							Packet request = new Packet();
							request.read(in);
							log("socket " + socket.getPort() + " -> " + describe(request));
							List<Packet> replies;
							synchronized (GatewayStub.this)
							{
								replies = answers.answer(SocketLink.this, session, request);
							}
							for (Packet reply : replies)
								send(reply);
						}
					}
					catch (IOException err)
					{
						// The client went away (or stop() closed the socket)
					}
					catch (RuntimeException err)
					{
						err.printStackTrace();
					}
					lost(SocketLink.this);
				}
			};
			reader.setDaemon(true);
			reader.start();
		}
	}

	private final int requestedSocketPort;
	private final int requestedHttpPort;
	private final String dataFile;
	final GatewayData data;
	final GatewayAnswers answers;
	private final SecureRandom random = new SecureRandom();
	/** Every session by id, signed in or between 200 and 202. */
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final Set<SocketLink> links = Collections.synchronizedSet(new LinkedHashSet<SocketLink>());
	private final Set<Socket> httpSockets = Collections.synchronizedSet(new LinkedHashSet<Socket>());
	private ServerSocket socketServer;
	private ServerSocket httpServer;
	private volatile boolean running;
	private volatile PrintStream log;
	private volatile long httpSessionTimeout = HTTP_SESSION_TIMEOUT;

	public GatewayStub(int socketPort, int httpPort, String dataFile) throws IOException
	{
		this.requestedSocketPort = socketPort;
		this.requestedHttpPort = httpPort;
		this.dataFile = dataFile == null ? "stubs/gateway.txt" : dataFile;
		this.data = GatewayData.load(this.dataFile);
		this.answers = new GatewayAnswers(this);
	}

	/** Ports 9119 and 9120, data file stubs/gateway.txt (relative to the working directory). */
	public GatewayStub() throws IOException
	{
		this(9119, 9120, "stubs/gateway.txt");
	}

	/** Logs every packet in and out to the stream given; null (the default) logs nothing. */
	public void setLog(PrintStream log)
	{
		this.log = log;
	}

	public synchronized void start() throws IOException
	{
		if (running)
			return;
		InetAddress any = null;
		socketServer = new ServerSocket();
		socketServer.setReuseAddress(true);
		socketServer.bind(new InetSocketAddress(any, requestedSocketPort));
		httpServer = new ServerSocket();
		httpServer.setReuseAddress(true);
		try
		{
			httpServer.bind(new InetSocketAddress(any, requestedHttpPort));
		}
		catch (IOException err)
		{
			socketServer.close();
			throw err;
		}
		running = true;

		final ServerSocket sockets = socketServer;
		Thread socketAcceptor = new Thread("gateway-socket-accept")
		{
			public void run()
			{
				while (running)
				{
					try
					{
						Socket socket = sockets.accept();
						socket.setTcpNoDelay(true);
						SocketLink link = new SocketLink(socket);
						links.add(link);
						if (!running)
						{
							link.closeNow();
							continue;
						}
						log("socket " + socket.getPort() + " connected");
						link.start();
					}
					catch (IOException err)
					{
						// stop() closed the server socket
					}
				}
			}
		};
		socketAcceptor.setDaemon(true);
		socketAcceptor.start();

		final ServerSocket http = httpServer;
		Thread httpAcceptor = new Thread("gateway-http-accept")
		{
			public void run()
			{
				while (running)
				{
					try
					{
						final Socket socket = http.accept();
						httpSockets.add(socket);
						Thread exchange = new Thread("gateway-http-" + socket.getPort())
						{
							public void run()
							{
								try
								{
									serveHttp(socket);
								}
								catch (Exception err)
								{
								}
								finally
								{
									try
									{
										socket.close();
									}
									catch (IOException err)
									{
									}
									httpSockets.remove(socket);
								}
							}
						};
						exchange.setDaemon(true);
						exchange.start();
					}
					catch (IOException err)
					{
						// stop() closed the server socket
					}
				}
			}
		};
		httpAcceptor.setDaemon(true);
		httpAcceptor.start();

		Thread reaper = new Thread("gateway-http-timeout")
		{
			public void run()
			{
				while (running)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException err)
					{
						return;
					}
					expireIdleHttpSessions();
				}
			}
		};
		reaper.setDaemon(true);
		reaper.start();
	}

	/**
	 * Closes both ports and every client socket at once, so a connected client reads the end of its
	 * stream (and shows its lost-connection message); every session ends.
	 */
	public void stop()
	{
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
			sessions.clear();
		}
		close(socketServer);
		close(httpServer);
		SocketLink[] open;
		synchronized (links)
		{
			open = links.toArray(new SocketLink[links.size()]);
		}
		for (SocketLink link : open)
			link.closeNow();
		Socket[] exchanges;
		synchronized (httpSockets)
		{
			exchanges = httpSockets.toArray(new Socket[httpSockets.size()]);
		}
		for (Socket socket : exchanges)
		{
			try
			{
				socket.close();
			}
			catch (IOException err)
			{
			}
		}
	}

	public int getSocketPort()
	{
		return socketServer != null ? socketServer.getLocalPort() : requestedSocketPort;
	}

	public int getHttpPort()
	{
		return httpServer != null ? httpServer.getLocalPort() : requestedHttpPort;
	}

	public boolean isRunning()
	{
		return running;
	}

	/** The user names signed in now, in the order they signed in. */
	public synchronized List<String> signedInUsers()
	{
		List<String> names = new ArrayList<String>();
		for (Session session : sessions.values())
			if (session.user != null)
				names.add(session.user.name);
		return names;
	}

	private static void close(ServerSocket server)
	{
		try
		{
			if (server != null)
				server.close();
		}
		catch (IOException err)
		{
		}
	}

	// ---------------------------------------------------------------- sessions

	synchronized Session newSession()
	{
		String id;
		do
		{
			id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(random.nextInt() & 0xfffffff);
		}
		while (sessions.containsKey(id));
		Session session = new Session(id);
		sessions.put(id, session);
		return session;
	}

	String newChallenge()
	{
		StringBuilder challenge = new StringBuilder();
		String letters = "abcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < 12; i++)
			challenge.append(letters.charAt(random.nextInt(letters.length())));
		return challenge.toString();
	}

	/** The session the user is signed in with, or null. */
	synchronized Session sessionOf(GatewayData.User user)
	{
		if (user == null)
			return null;
		for (Session session : sessions.values())
			if (session.user == user)
				return session;
		return null;
	}

	/** Sends a packet to a session: written at once on its socket, or queued for its next HTTP request. */
	synchronized void deliver(Session session, Packet packet)
	{
		if (session.link != null)
			session.link.send(packet);
		else
			session.queue.add(packet);
	}

	synchronized List<Packet> drain(Session session)
	{
		List<Packet> queued = new ArrayList<Packet>(session.queue);
		session.queue.clear();
		return queued;
	}

	/** A socket ended (client gone or stop()): its session, if any, signs out. */
	private void lost(SocketLink link)
	{
		links.remove(link);
		synchronized (this)
		{
			Session session = link.session;
			link.session = null;
			if (session != null && sessions.get(session.id) == session)
				answers.signOut(session);
		}
		link.closeNow();
		log("socket " + link.socket.getPort() + " closed");
	}

	private synchronized void expireIdleHttpSessions()
	{
		long now = System.currentTimeMillis();
		for (Session session : new ArrayList<Session>(sessions.values()))
			if (session.link == null && now - session.lastSeen > httpSessionTimeout)
			{
				log("http session " + session.id + " timed out");
				answers.signOut(session);
			}
	}

	// ---------------------------------------------------------------- HTTP

	private void serveHttp(Socket socket) throws IOException
	{
		socket.setSoTimeout(30000);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String requestLine = readLine(in);
		if (requestLine == null || requestLine.length() == 0)
			return;
		String[] parts = requestLine.split(" ");
		if (parts.length < 2)
		{
			respond(out, 400, "Bad Request", "text/plain", "Bad request line\n".getBytes("UTF-8"));
			return;
		}
		String method = parts[0].toUpperCase(Locale.ROOT);
		String target = parts[1];
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0)
		{
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		byte[] body = readBody(in, headers);

		// Absolute form (through the proxy setting) or origin form (straight to this port)
		String host = null;
		String path = target;
		if (target.regionMatches(true, 0, "http://", 0, 7))
		{
			int slash = target.indexOf('/', 7);
			host = target.substring(7, slash < 0 ? target.length() : slash);
			path = slash < 0 ? "/" : target.substring(slash);
		}
		else if (method.equals("CONNECT"))
		{
			respond(out, 501, "Not Implemented", "text/plain", "This stand-in does not tunnel\n".getBytes("UTF-8"));
			return;
		}
		if (host != null && !isGatewayHost(host))
		{
			forward(method, target, headers, body, out);
			return;
		}
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		String sessionId = path.startsWith("/") ? path.substring(1) : path;
		while (sessionId.endsWith("/"))
			sessionId = sessionId.substring(0, sessionId.length() - 1);

		if (!method.equals("GET") && !method.equals("POST"))
		{
			respond(out, 405, "Method Not Allowed", "text/plain", "GET or POST\n".getBytes("UTF-8"));
			return;
		}
		List<Packet> replies;
		if (body.length == 0)
		{
			log("http " + (sessionId.length() == 0 ? "/" : sessionId) + " -> poll (" + method + ")");
			synchronized (this)
			{
				replies = answers.poll(sessionId);
			}
		}
		else
		{
			Packet[] requests;
			try
			{
				requests = Packet.parse(body);
			}
			catch (IOException err)
			{
				respond(out, 400, "Bad Request", "text/plain", ("Not a packet: " + err + "\n").getBytes("UTF-8"));
				return;
			}
			replies = new ArrayList<Packet>();
			for (Packet request : requests)
			{
				log("http " + (sessionId.length() == 0 ? "/" : sessionId) + " -> " + describe(request));
				synchronized (this)
				{
					replies.addAll(answers.answerHttp(sessionId, request));
				}
			}
		}
		ByteArrayOutputStream packets = new ByteArrayOutputStream();
		for (Packet reply : replies)
		{
			log("http " + (sessionId.length() == 0 ? "/" : sessionId) + " <- " + describe(reply));
			packets.write(reply.toByteArray());
		}
		respond(out, 200, "OK", "application/octet-stream", packets.toByteArray());
	}

	/** The gateway's own name (any port), or this stand-in's own HTTP port on this machine. */
	private boolean isGatewayHost(String hostAndPort)
	{
		String host = hostAndPort.toLowerCase(Locale.ROOT);
		int port = 80;
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(']') < colon)
		{
			try
			{
				port = Integer.parseInt(host.substring(colon + 1));
			}
			catch (NumberFormatException err)
			{
				port = -1;
			}
			host = host.substring(0, colon);
		}
		if (host.equals(GATEWAY_HOST))
			return true;
		boolean local = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
		return local && port == getHttpPort();
	}

	/** Passes a request for any other host on to it, with no proxy, and its answer back. */
	private void forward(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException
	{
		log("http forward " + method + " " + target);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(target).openConnection(Proxy.NO_PROXY);
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				String name = header.getKey();
				if (name.equals("host") || name.equals("content-length") || name.equals("connection") || name.startsWith("proxy-")
						|| name.equals("transfer-encoding") || name.equals("keep-alive"))
					continue;
				connection.setRequestProperty(name, header.getValue());
			}
			if (body.length > 0)
			{
				connection.setDoOutput(true);
				connection.getOutputStream().write(body);
			}
			int status = connection.getResponseCode();
			InputStream answer = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] bytes = answer == null ? new byte[0] : readAll(answer);
			String type = connection.getContentType();
			// Only the fetched answer's status, Content-Type and Location header come back to the
			// client; every other response header, Set-Cookie and caching headers among them, is
			// dropped, where a general HTTP proxy would relay them.
			StringBuilder extra = new StringBuilder();
			String location = connection.getHeaderField("Location");
			if (location != null)
				extra.append("Location: ").append(location).append("\r\n");
			respond(out, status, connection.getResponseMessage() == null ? "" : connection.getResponseMessage(),
					type == null ? "application/octet-stream" : type, bytes, extra.toString());
		}
		catch (IOException err)
		{
			respond(out, 502, "Bad Gateway", "text/plain", ("Could not fetch " + target + ": " + err + "\n").getBytes("UTF-8"));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void respond(OutputStream out, int status, String reason, String type, byte[] body) throws IOException
	{
		respond(out, status, reason, type, body, "");
	}

	private static void respond(OutputStream out, int status, String reason, String type, byte[] body, String extraHeaders) throws IOException
	{
		String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
				+ "Content-Type: " + type + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ extraHeaders
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int ch;
		while ((ch = in.read()) != -1)
		{
			if (ch == '\n')
				break;
			if (ch != '\r')
				line.append((char)ch);
		}
		if (ch == -1 && line.length() == 0)
			return null;
		return line.toString();
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException
	{
		String encoding = headers.get("transfer-encoding");
		if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked"))
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (;;)
			{
				String sizeLine = readLine(in);
				if (sizeLine == null)
					break;
				int semicolon = sizeLine.indexOf(';');
				int size = Integer.parseInt((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
				if (size == 0)
				{
					String trailer;
					while ((trailer = readLine(in)) != null && trailer.length() > 0)
					{
					}
					break;
				}
				body.write(readFully(in, size));
				readLine(in);
			}
			return body.toByteArray();
		}
		String length = headers.get("content-length");
		if (length == null)
			return new byte[0];
		return readFully(in, Integer.parseInt(length.trim()));
	}

	private static byte[] readFully(InputStream in, int size) throws IOException
	{
		byte[] bytes = new byte[size];
		int done = 0;
		while (done < size)
		{
			int count = in.read(bytes, done, size - done);
			if (count < 0)
				throw new IOException("body ended after " + done + " of " + size + " bytes");
			done += count;
		}
		return bytes;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			bytes.write(buffer, 0, count);
		in.close();
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- logging

	void log(String text)
	{
		PrintStream out = log;
		if (out != null)
			out.println("[gateway] " + text);
	}

	static String describe(Packet packet)
	{
		return "kind " + packet.getKind() + " id " + packet.getId() + " (" + (packet.toByteArray().length - 8) + " bytes of fields)";
	}

	// ---------------------------------------------------------------- main

	/** Arguments: socket port, HTTP port, data file (defaults 9119, 9120, stubs/gateway.txt). */
	public static void main(String[] args) throws Exception
	{
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 9119;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9120;
		String dataFile = args.length > 2 ? args[2] : "stubs/gateway.txt";
		final GatewayStub stub = new GatewayStub(socketPort, httpPort, dataFile);
		stub.setLog(System.out);
		stub.start();
		System.out.println("Stand-in messenger gateway: socket port " + stub.getSocketPort() + ", HTTP port " + stub.getHttpPort()
				+ " (run the client with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + stub.getHttpPort() + "), users "
				+ stub.data.users.keySet() + " from " + dataFile);
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				stub.stop();
			}
		});
		synchronized (stub)
		{
			while (stub.isRunning())
				stub.wait(1000);
		}
	}
}
