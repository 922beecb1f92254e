/*
 * Carries the program's traffic to its server, either as Packet objects over a stream socket read
 * by this thread or as single HTTP POST exchanges, and also fetches web pages and images over
 * HTTP. In socket mode connect opens the stream and wakes run, which reads packets one at a time
 * and passes each to the ProtocolThread handler; sendRequest only writes, so replies come back
 * through that loop. In HTTP mode, and for one request type, sendRequest posts the packet and
 * parses the reply at once. Failures become packets carrying an error message rather than
 * exceptions, except in connect.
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

import com.projectgoth.Roshan.Main;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public class ServerLink
extends Thread {

    /**
     * The thread starts at once; in socket mode it waits until connect supplies an input stream.
     */
    public ServerLink(ProtocolThread handler) {
        this.handler = handler;
        this.start();
    }

    /**
     * Opens the connection and both streams, then wakes the run loop; on any failure disconnect
     * closes what was opened and the original exception reaches the caller.
     */
    public synchronized void connect(String url) throws ConnectionNotFoundException {
        try {
            // The streams are stored before notify so the waiting run loop finds serverInput set
            // when it wakes.
            streamConnection = (StreamConnection)FakeConnector.open(url, Connector.READ_WRITE, false);
            serverOutput = streamConnection.openOutputStream();
            serverInput = streamConnection.openInputStream();
            this.notify();
        }
        catch (Throwable thrown) {
            // I/O failures are passed on unchanged although the signature only declares ConnectionNotFoundException
            this.disconnect();
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each close has its own try so one failure does not stop the others; nulling serverInput
     * afterwards sends the run loop back to waiting and makes isConnected false.
     */
    public synchronized void disconnect() {
        try {
            if (serverInput != null) {
                serverInput.close();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        try {
            if (serverOutput != null) {
                serverOutput.close();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        try {
            if (streamConnection != null) {
                streamConnection.close();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        serverInput = null;
        serverOutput = null;
        streamConnection = null;
    }

    public synchronized boolean isConnected() {
        // True only in socket mode with an open connection; in HTTP mode it is always false.
        if (Main.connectionMode == Main.socketMode && this.streamConnection != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns reply packets for HTTP exchanges, null when a socket write succeeds or an HTTP reply
     * is empty, and a kind-0 packet whose field 2 holds an error message when the exchange fails.
     */
    public synchronized Packet[] sendRequest(Packet request) {
        int ch;
        // type 998 asks for a web page; its parsed tokens are handed to the UI
        if (request != null && request.getKind() == 998) {
            // Field 1 is the page URL and field 2 the form body; a null body makes fetchPage send
            // a GET. The reply is a bare kind-1 packet.
            Browser.pageTokens = this.fetchPage(request.getString((short)1), request.getString((short)2));
            return new Packet[]{new Packet((short)1)};
        }
        // HTTP is used in HTTP mode and for type 903 requests whose field 2 is 3
        if (Main.connectionMode == Main.httpMode || request.getKind() == 903 && request.getByte((short)2).byteValue() == 3) {
            // The HTTP fields are reset so the finally block closes only what this call opens.
            this.responseBuffer = null;
            this.httpConnection = null;
            this.httpInput = null;
            this.httpOutput = null;
            try {
                // Kinds 200, 100, 2 and 904 go to the base URL alone; every other kind has
                // sessionId appended.
                if (request != null && (request.getKind() == 200 || request.getKind() == 100 || request.getKind() == 2 || request.getKind() == 904)) {
                    this.httpConnection = (HttpConnection)FakeConnector.open(baseUrl, Connector.READ_WRITE);
                } else {
                    if (request != null && request.kind == 200) {
                        sessionId = null;
                    }
                    // If sessionId is still null, the text "null" is added to the URL.
                    this.httpConnection = (HttpConnection)FakeConnector.open(baseUrl + sessionId, Connector.READ_WRITE);
                }
                // A null request is sent as a GET with an empty body.
                if (request == null) {
                    this.httpConnection.setRequestMethod("GET");
                    this.httpOutput = this.httpConnection.openOutputStream();
                    this.httpOutput.flush();
                } else {
                    this.httpConnection.setRequestProperty("Content-Type", "image/gif");
                    this.httpConnection.setRequestMethod("POST");
                    this.requestBody = request.toByteArray();
                    this.httpConnection.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));
                    this.httpOutput = this.httpConnection.openOutputStream();
                    this.httpOutput.write(this.requestBody);
                }
                // getResponseCode sends the request, so headers and body are all written before
                // it; a code other than 200 becomes an error packet through the catch below.
                if (this.httpConnection.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception("Response Code: " + this.httpConnection.getResponseCode());
                String contentLength = this.httpConnection.getHeaderField("Content-Length");
                // A reply without a Content-Length header, or with length 0, yields null even if a
                // body follows.
                if (contentLength == null || contentLength.equals("0")) return null;
                this.httpInput = this.httpConnection.openInputStream();
                this.responseBuffer = new ByteArrayOutputStream();
                // The body is read one byte at a time to end of stream and parsed as a whole.
                while ((ch = this.httpInput.read()) != -1) {
                    this.responseBuffer.write(ch);
                }
                return Packet.parse(this.responseBuffer.toByteArray());
            }
            catch (ConnectionNotFoundException ce) {
                request = new Packet((short)0);
                request.add(new Field((short)2, "Connection Error. Please go to HELP on http://wap.chatapp.example for info on how to setup your mobile phone."));
                return new Packet[]{request};
            }
            catch (Exception e) {
                // The exception message is appended, e.g. the response code text thrown above.
                request = new Packet((short)0);
                request.add(new Field((short)2, "Connection Error. Please go to HELP on http://wap.chatapp.example for info on how to setup your mobile phone. :" + e.getMessage()));
                return new Packet[]{request};
            }
            finally {
                // Each resource is closed on every path, including the returns above, and close
                // failures are ignored.
                try {
                    if (this.httpConnection != null) {
                        this.httpConnection.close();
                    }
                }
                catch (Exception e) {
                    // empty catch block
                }
                try {
                    if (this.httpInput != null) {
                        this.httpInput.close();
                    }
                }
                catch (Exception e) {
                    // empty catch block
                }
                try {
                    if (this.responseBuffer != null) {
                        this.responseBuffer.close();
                    }
                }
                catch (Exception e) {
                    // empty catch block
                }
                try {
                    if (this.httpOutput != null) {
                        this.httpOutput.close();
                    }
                }
                catch (Exception e) {
                    // empty catch block
                }
            }
        } else {
            // Outside socket mode nothing is written and null is returned.
            if (Main.connectionMode != Main.socketMode) return null;
            try {
                // Socket replies are not awaited here; run reads them and hands them to the
                // handler.
                request.write(this.serverOutput);
                return null;
            }
            catch (Exception e) {
                request = new Packet((short)0);
                request.add(new Field((short)2, "Connection Error. Please go to HELP on http://wap.chatapp.example for info on how to setup your mobile phone."));
                return new Packet[]{request};
            }
        }
    }

    /**
     * The mode is checked once when the thread starts; in any mode other than socket mode the
     * thread ends at once.
     */
    public void run() {
        if (Main.connectionMode == Main.socketMode) {
            while (true) {
                if (this.serverInput != null) {
                    // Each pass blocks in Packet.read until a whole packet arrives.
                    this.incoming = new Packet();
                    try {
                        this.incoming.read(this.serverInput);
                    }
                    catch (Exception e) {
                        // A read failure becomes a kind-301 packet with a field-1 message, so the
                        // handler learns of the loss like any other reply.
                        this.incoming = new Packet((short)301);
                        this.incoming.add(new Field((short)1, "Connection to server is lost. Please reconnect."));
                    }
                    try {
                        this.handler.processResponses(new Packet[]{this.incoming});
                        continue;
                    }
                    catch (Exception e) {
                        // An exception from the handler is reported through handleDisconnect and
                        // the loop goes on reading.
                        this.handler.handleDisconnect(e.toString());
                    }
                    continue;
                }
                synchronized (this) {
                    try {
                        // Without a connection it polls once a second; connect's notify ends the
                        // wait sooner.
                        this.wait(1000);
                    }
                    catch (Exception ex) {
                        // empty catch block
                    }
                }
            }
        }
    }

    /**
     * Fetches a page and returns its tokens from parseHtml. Any failure, including a status other
     * than 200, is replaced by a small fixed error page tokenised the same way, so callers always
     * get a Vector.
     */
    private synchronized Vector fetchPage(String requestUrl, String requestBody) {
        Vector<String> tokens;
        this.pageBuffer = null;
        this.pageInput = null;
        this.pageConnection = null;
        this.pageOutput = null;
        this.pageStream = null;
        try {
            this.pageConnection = (HttpConnection)FakeConnector.open(requestUrl, Connector.READ_WRITE);
            // The headers carry the program version, sessionId, screen size and, when known, the
            // user agent.
            this.pageConnection.setRequestProperty("mig33", Main.version);
            this.pageConnection.setRequestProperty("sid", sessionId);
            this.pageConnection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
            this.pageConnection.setRequestProperty("sh", "" + MainCanvas.screenHeight);
            this.pageConnection.setRequestProperty("ver", "" + Main.version);
            if (MainCanvas.userAgent != null) {
                this.pageConnection.setRequestProperty("User-Agent", MainCanvas.userAgent);
            }
            if (requestBody == null) {
                this.pageConnection.setRequestMethod("GET");
                this.pageOutput = this.pageConnection.openOutputStream();
                this.pageOutput.flush();
            } else {
                this.pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.pageConnection.setRequestMethod("POST");
                // Content-Length is the byte length of the body in the default encoding, which is
                // also what is written.
                this.pageConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes().length));
                this.pageOutput = this.pageConnection.openOutputStream();
                this.pageOutput.write(requestBody.getBytes());
            }
            if (this.pageConnection.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception();
            this.pageStream = this.pageConnection.openInputStream();
            this.pageBuffer = new ByteArrayOutputStream();
            int ch;
            while ((ch = this.pageStream.read()) != -1) {
                this.pageBuffer.write(ch);
            }
            // The whole body is buffered, then read as characters in the platform default
            // encoding.
            this.pageInput = new ByteArrayInputStream(this.pageBuffer.toByteArray(), 0, this.pageBuffer.size());
            tokens = this.parseHtml(new InputStreamReader(this.pageInput));
        }
        catch (Exception e) {
            e.printStackTrace();
            StringBuffer dummyHtml = new StringBuffer("<html>");
            dummyHtml.append("<head><title>Error</title></head>");
            dummyHtml.append("<body><p>There was an error loading the page.</p></body>");
            dummyHtml.append("</html>");
            this.pageBuffer = new ByteArrayOutputStream();
            try {
                this.pageBuffer.write(dummyHtml.toString().getBytes());
            }
            catch (Exception ex) {
                // empty catch block
            }
            this.pageInput = new ByteArrayInputStream(this.pageBuffer.toByteArray(), 0, this.pageBuffer.size());
            tokens = this.parseHtml(new InputStreamReader(this.pageInput));
        }
        finally {
            try {
                if (this.pageConnection != null) {
                    this.pageConnection.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (this.pageStream != null) {
                    this.pageStream.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (this.pageBuffer != null) {
                    this.pageBuffer.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (this.pageInput != null) {
                    this.pageInput.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (this.pageOutput != null) {
                    this.pageOutput.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        return tokens;
    }

    public synchronized Packet[] loadImage(Packet request) {
        // The result starts as an empty kind-1 packet; any failure returns it without fields.
        this.imageResult = new Packet((short)1);
        this.imageBuffer = null;
        this.imageConnection = null;
        this.imageInput = null;
        try {
            // The URL is lowercased for the format test only; the request goes to it as given.
            String imageUrl = request.getString((short)1).toLowerCase();
            this.imageConnection = (HttpConnection)FakeConnector.open(request.getString((short)1));
            if (this.imageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                // The connection is closed and nulled here so the finally block does not close it
                // again.
                this.imageConnection.close();
                this.imageConnection = null;
                throw new Exception();
            }
            this.imageInput = this.imageConnection.openInputStream();
            this.imageBuffer = new ByteArrayOutputStream();
            int ch;
            while ((ch = this.imageInput.read()) != -1) {
                this.imageBuffer.write(ch);
            }
            // field 1 holds the image format: 1 = GIF, 2 = JPEG, 3 = other
            this.imageResult.add(new Field((short)1, imageUrl.endsWith(".gif") ? 1 : (imageUrl.endsWith(".jpg") ? 2 : 3)));
            // Field 2 holds the raw bytes; e.g. a URL ending in .GIF still gets format 1 because
            // the test uses the lowercased copy.
            this.imageResult.add(new Field((short)2, this.imageBuffer.toByteArray()));
            return new Packet[]{this.imageResult};
        }
        catch (Exception e) {
            return new Packet[]{this.imageResult};
        }
        finally {
            try {
                if (this.imageConnection != null) {
                    this.imageConnection.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (this.imageInput != null) {
                    this.imageInput.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (this.imageBuffer != null) {
                    this.imageBuffer.close();
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    /**
     * Reads characters up to a newline, dropping every carriage return; e.g. ab followed by CR LF
     * gives ab. Returns null only at end of stream with nothing read and an empty string for a
     * blank line; a read error ends the line with what was read.
     */
    public String readLine(InputStreamReader reader) {
        this.lineBuffer = new StringBuffer();
        int ch = -1;
        try {
            while ((ch = reader.read()) != -1) {
                char c = (char)ch;
                if (c == '\n') break;
                if (c == '\r') continue;
                this.lineBuffer.append(c);
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        if (this.lineBuffer.length() == 0) {
            if (ch == -1) {
                return null;
            }
            return "";
        }
        return this.lineBuffer.toString();
    }

    /**
     * Splits HTML into tokens: each tag from < to > is one token and each text run between tags
     * another. Lines are trimmed, blank ones skipped and the rest joined with single spaces, so
     * lines <a and href=x> give <a href=x>. E.g. Hi <b>there</b> gives "Hi ", "<b>", "there" and
     * "</b>".
     */
    public Vector parseHtml(InputStreamReader reader) {
        this.textParts = new Vector();
        String currentToken = "";
        String currentLine = null;
        while ((currentLine = this.readLine(reader)) != null) {
            currentLine = currentLine.trim();
            if (currentLine.length() == 0) continue;
            if (currentToken.length() > 0) {
                currentToken = currentToken + " ";
            }
            do {
                int pos;
                // Text before a < is emitted together with any pending text, and the < starts a
                // new pending tag.
                if ((pos = currentLine.indexOf("<")) != -1) {
                    String tagText = currentToken + currentLine.substring(0, pos);
                    if (tagText.length() > 0) {
                        this.textParts.addElement(tagText);
                    }
                    currentToken = "<";
                    currentLine = currentLine.substring(pos + 1);
                }
                // Everything up to and including > closes the pending tag; empty tokens are not
                // added.
                if ((pos = currentLine.indexOf(">")) != -1) {
                    String tagText = currentToken + currentLine.substring(0, pos + 1);
                    if (tagText.length() > 0) {
                        this.textParts.addElement(tagText);
                    }
                    currentToken = "";
                    currentLine = currentLine.substring(pos + 1);
                }
            } while (currentLine.indexOf("<") != -1 || currentLine.indexOf(">") != -1);
            // Text after the last bracket stays pending and may join the next line.
            currentToken = currentToken + currentLine;
        }
        // Pending text at the end of input becomes the last token, even an unclosed tag.
        if (currentToken.length() > 0) {
            this.textParts.addElement(currentToken);
        }
        return this.textParts;
    }

    private InputStream serverInput = null;
    private OutputStream serverOutput = null;
    private StreamConnection streamConnection;
    private ProtocolThread handler;
    private ByteArrayOutputStream responseBuffer = null;
    private HttpConnection httpConnection = null;
    private InputStream httpInput = null;
    private OutputStream httpOutput = null;
    private ByteArrayOutputStream pageBuffer = null;
    private ByteArrayInputStream pageInput = null;
    private HttpConnection pageConnection = null;
    private OutputStream pageOutput = null;
    private InputStream pageStream = null;
    private ByteArrayOutputStream imageBuffer = null;
    private HttpConnection imageConnection = null;
    private InputStream imageInput = null;
    private byte[] requestBody = null;
    private Packet imageResult = null;
    private StringBuffer lineBuffer = null;
    private Vector textParts = null;
    private Packet incoming = null;
    private static String baseUrl = "http://gateway.chatapp.example/";
    public static String gatewayHost = "gateway.chatapp.example";
    /**
     * Session id appended to most HTTP request URLs and sent as a header with page fetches.
     */
    public static String sessionId;
    public static String gatewayPort = "25";

    static {
        CalraRel.classLoaded("ew");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ew");
        // Restores the URL and gateway values but leaves sessionId unchanged.
        baseUrl = "http://gateway.chatapp.example/";
        gatewayHost = "gateway.chatapp.example";
        gatewayPort = "25";
    }

    public static void staticSuperCleaningRoutine() {
        // Clears every static string, sessionId included.
        baseUrl = null;
        gatewayHost = null;
        sessionId = null;
        gatewayPort = null;
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so checked
     * exceptions pass through. The RuntimeException return type lets callers write throw, though
     * no value is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
