/*
 * Sends protocol packets to the server and fetches web pages and images. dispatch routes each
 * packet: kind 998 becomes a page fetch whose tokens go into Browser.pageTokens, and HTTP mode, or
 * kind 903 with byte field 2 equal to 3, POSTs the packet and parses the reply into packets. In
 * socket mode dispatch writes the packet to the socket, and replies arrive on the run thread,
 * which passes each packet it reads to the listener. connect opens the socket streams and wakes
 * run, which polls every second while none are open. fetchPage and fetchImage read whole bodies
 * into memory; fetchPage splits HTML into tag and text tokens through tokenize and readLine.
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

/**
 * Owns either one socket stream or a fresh HTTP connection per request, chosen by
 * Main.connectionMode. The constructor starts the thread at once, so run() may begin before
 * the creator has finished setting up.
 */
public class ServerConnection extends Thread
{
    /**
     * Socket-mode streams, set by connect and cleared by disconnect under the lock; run reads
     * inputStream without it.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private StreamConnection streamConnection;
    private ProtocolThread listener;

    // New Http connection vars
    private ByteArrayOutputStream responseBuffer = null;
    /**
     * Per-request HTTP objects, reset at the start of each dispatch and held in fields so the
     * finally block can close them.
     */
    private HttpConnection httpConnection = null;
    private InputStream responseStream = null;
    private OutputStream requestStream = null;

    // Page loading vars
    private ByteArrayOutputStream pageBuffer = null;
    /**
     * Page-fetch objects, kept in fields so the finally block in fetchPage can close whichever
     * were opened.
     */
    private ByteArrayInputStream pageInput = null;
    private HttpConnection pageConnection = null;
    private OutputStream pageOutput = null;
    private InputStream pageStream = null;

    // Image loading vars
    private ByteArrayOutputStream imageBuffer = null;
    /**
     * Image-fetch objects, closed in the finally block of fetchImage.
     */
    private HttpConnection imageConnection = null;
    private InputStream imageStream = null;

    private static String baseUrl;
    public static String gatewayHost;
    public static String gatewayPort;
    /**
     * Appended to baseUrl for most packet kinds and sent as a page header; within this class it is
     * only ever cleared, and string concatenation with null appends the text null.
     */
    public static String sessionId;

    private byte requestBody[] = null;
    private Packet imageResponse = null;
    private StringBuffer lineBuffer = null;
    private Vector lines = null;
    private Packet inboundMessage = null;

    static
    {
        CalraRel.classLoaded("dp");
        baseUrl = "http://gateway.messenger.example/";
        gatewayHost = "gateway.messenger.example";
        gatewayPort = "25";
    }

    /**
     * The thread starts here. In socket mode run loops for the object's lifetime, waiting until
     * connect provides streams.
     */
    public ServerConnection(ProtocolThread listener)
    {
        this.listener = listener;
        this.start();
    }

    public synchronized boolean isConnected()
    {
        if (Main.connectionMode == Main.socketMode && streamConnection != null) return true;
        return false;
    }

    /**
     * Returns null when a request succeeds with no reply packets, as in socket mode or with an
     * empty HTTP body. A failure returns one kind 0 packet whose field 2 holds the error text, so
     * callers must handle null and error packets.
     */
    public synchronized Packet[] dispatch(Packet message)
    {
        // Page requests are fetched over HTTP and handed to the browser
        if (message != null && message.getKind() == 998)
        {
            // Field 1 is the URL and field 2 the form body, where null means GET; the page is
            // fetched before the kind 1 reply is returned.
            Browser.pageTokens = fetchPage(message
                .getString((short) 1), message
                .getString((short) 2));
            return new Packet[] { new Packet((short) 1) };
        }

        // HTTP is used in HTTP mode and, in either mode, for kind 903 whose byte field 2 is 3.
        if (Main.connectionMode == Main.httpMode
                || (message.getKind() == 903 && message.getByte((short) 2).byteValue() == 3))
        {
            responseBuffer = null;
            httpConnection = null;
            responseStream = null;
            requestStream = null;

            try
            {
                // Kinds 200, 100, 2 and 904 go to the bare base URL; all other kinds append the
                // session id.
                if (message != null
                        && (message.getKind() == 200 || message.getKind() == 100
                                || message.getKind() == 2 || message
                                .getKind() == 904))
                {
                    httpConnection = (HttpConnection) FakeConnector.open(
                        baseUrl,
                        Connector.READ_WRITE);
                }
                else
                {
                    if (message != null && message.kind == 200)
                    {
                        sessionId = null;
                    }
                    httpConnection = (HttpConnection) FakeConnector.open(
                        baseUrl + sessionId,
                        Connector.READ_WRITE);
                }

                // With no message the request is a GET with an empty body.
                if (message == null)
                {
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    requestStream = httpConnection.openOutputStream();
                    requestStream.flush();
                }
                else
                {
                    // The body is the packet's serialized bytes, and the headers are set before
                    // the body is written.
                    httpConnection.setRequestProperty(
                        "Content-Type",
                        "image/gif");
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    requestBody = message.toByteArray();
                    httpConnection.setRequestProperty(
                        "Content-Length",
                        Integer.toString(requestBody.length));
                    requestStream = httpConnection.openOutputStream();
                    requestStream.write(requestBody);
                }

                // Reading the response code sends the request along with any written body.
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK)
                {
                    String lengthStr = httpConnection
                        .getHeaderField("Content-Length");
                    // A missing or "0" Content-Length gives null without reading the stream.
                    if (lengthStr != null && !lengthStr.equals("0"))
                    {
                        responseStream = httpConnection.openInputStream();
                        responseBuffer = new ByteArrayOutputStream();
                        int ch;
                        while ((ch = responseStream.read()) != -1)
                        {
                            responseBuffer.write(ch);
                        }
                        // One response body may parse into several packets.
                        return Packet.parse(responseBuffer
                            .toByteArray());
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    // Any other status goes to the general catch, so the status code is added to
                    // the error text.
                    throw new Exception("Response Code: " + httpConnection.getResponseCode());
                }
            }
            catch (ConnectionNotFoundException e)
            {
                // Unlike the general catch, this message carries no exception detail.
                final Packet errorMessage = new Packet((short) 0);
                errorMessage.add(new Field(
                    (short) 2,
                    "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
                return new Packet[] { errorMessage };
            }
            catch (Exception e)
            {
                final Packet errorMessage = new Packet((short) 0);
                errorMessage
                    .add(new Field(
                        (short) 2,
                        "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :"
                            + e.getMessage()));
                return new Packet[] { errorMessage };
            }
            finally
            {
                // Each close has its own try so one failure doesn't skip the rest; this runs after
                // the return value has been built.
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
                    if (responseStream != null)
                    {
                        responseStream.close();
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
                    if (requestStream != null)
                    {
                        requestStream.close();
                    }
                }
                catch (Exception e)
                {
                }

            }
        }
        else
        {
            // Replies to socket writes come through run, which is why success returns null.
            if (Main.connectionMode == Main.socketMode)
            {
                try
                {
                    message.write(outputStream);
                    return null;
                }
                catch (Exception e)
                {
                    final Packet errorMessage = new Packet((short) 0);
                    errorMessage.add(new Field(
                        (short) 2,
                        "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
                    return new Packet[] { errorMessage };
                }
            }
        }
        return null;
    }

    public synchronized void connect(String url)
        throws ConnectionNotFoundException
    {
        try
        {
            // On success, notify wakes run from its one-second wait so reading starts at once.
            streamConnection = (StreamConnection) FakeConnector.open(
                url,
                Connector.READ_WRITE,
                false);
            outputStream = streamConnection.openOutputStream();
            inputStream = streamConnection.openInputStream();
            this.notify();
        }
        catch (Throwable t)
        {
            // Passes on I/O errors that the signature does not declare
            disconnect();
            // Half-open streams are closed first, and the caught Throwable is then thrown
            // unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Streams and connection are closed one by one, ignoring errors, then nulled so isConnected is
     * false and run goes back to waiting.
     */
    public synchronized void disconnect()
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (outputStream != null)
            {
                outputStream.close();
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
        inputStream = null;
        outputStream = null;
        streamConnection = null;
    }

    /**
     * Only socket mode loops; in HTTP mode the thread ends at once. Each pass blocks reading one
     * packet and hands it to the listener.
     */
    public void run()
    {
        if (Main.connectionMode == Main.socketMode)
        {
            for (;;)
            {
                if (inputStream != null)
                {
                    inboundMessage = new Packet();
                    try
                    {
                        inboundMessage.read(inputStream);
                    }
                    catch (Exception e)
                    {
                        // A failed read becomes a kind 301 packet carrying a lost-connection text.
                        // The loop keeps reading the same stream until something calls disconnect.
                        inboundMessage = new Packet(
                            (short) 301);
                        inboundMessage.add(new Field(
                            (short) 1,
                            "Connection to server is lost. Please reconnect."));
                    }

                    try
                    {
                        listener
                            .processResponses(new Packet[] { inboundMessage });
                    }
                    catch (Exception e)
                    {
                        // An exception from the listener is reported as a disconnect with its
                        // text.
                        listener.handleDisconnect(e.toString());
                    }
                }
                else
                {
                    synchronized (this)
                    {
                        try
                        {
                            // wait gives up the lock, so connect can run; its notify ends the wait
                            // early.
                            this.wait(1000);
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
     * Always returns a token Vector. A 200 response gives the body's tokens, and any failure,
     * including another status, gives the tokens of a small error page.
     */
    private synchronized Vector fetchPage(String url, String postString)
    {
        pageBuffer = null;
        pageInput = null;
        pageConnection = null;
        pageOutput = null;
        pageStream = null;

        try
        {
            pageConnection = (HttpConnection) FakeConnector.open(
                url,
                Connector.READ_WRITE);
            // Headers carry the client version under two names, the session id, the screen size
            // and, when known, the user agent.
            pageConnection
                .setRequestProperty("mig33", Main.version);
            pageConnection.setRequestProperty("sid", sessionId);
            pageConnection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
            pageConnection.setRequestProperty(
                "sh",
                "" + MainCanvas.screenHeight);
            pageConnection.setRequestProperty(
                "ver",
                "" + Main.version);
            if (MainCanvas.userAgent != null)
            {
                pageConnection
                    .setRequestProperty("User-Agent", MainCanvas.userAgent);
            }
            if (postString == null)
            {
                pageConnection.setRequestMethod(HttpConnection.GET);
                pageOutput = pageConnection.openOutputStream();
                pageOutput.flush();
            }
            else
            {
                pageConnection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded");
                pageConnection.setRequestMethod(HttpConnection.POST);
                // The length counts the bytes of the platform default encoding, the same bytes
                // written next.
                pageConnection.setRequestProperty(
                    "Content-Length",
                    Integer.toString(postString.getBytes().length));
                pageOutput = pageConnection.openOutputStream();
                pageOutput.write(postString.getBytes());
            }

            if (pageConnection.getResponseCode() == HttpConnection.HTTP_OK)
            {
                pageStream = pageConnection.openInputStream();
                pageBuffer = new ByteArrayOutputStream();
                int ch;
                while ((ch = pageStream.read()) != -1)
                {
                    pageBuffer.write(ch);
                }
                // The buffered body is wrapped again so tokenize can read characters in the
                // platform default encoding.
                pageInput = new ByteArrayInputStream(
                    pageBuffer.toByteArray(),
                    0,
                    pageBuffer.size());
                return tokenize(new InputStreamReader(pageInput));
            }
            else
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(); // Catch exceptions such as timeouts or bad
                                    // characters in the URL
            // Let the user know that there was an error fetching the page
            String errorHtml = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
            // The error page replaces any partial body, so tokenize sees only the error text.
            pageBuffer = new ByteArrayOutputStream();
            try
            {
                pageBuffer.write(errorHtml.getBytes());
            }
            catch (Exception e2)
            {
            }
            pageInput = new ByteArrayInputStream(
                pageBuffer.toByteArray(),
                0,
                pageBuffer.size());
            return tokenize(new InputStreamReader(pageInput));
        }
        finally
        { // Make sure to close all streams
            try
            {
                if (pageConnection != null)
                {
                    pageConnection.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (pageStream != null)
                {
                    pageStream.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (pageBuffer != null)
                {
                    pageBuffer.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (pageInput != null)
                {
                    pageInput.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (pageOutput != null)
                {
                    pageOutput.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns one kind 1 packet. On success field 1 is a type code from the URL suffix, 1 for
     * .gif, 2 for .jpg and 3 otherwise, in any letter case, and field 2 holds the bytes; on
     * failure the packet has no fields.
     */
    public synchronized Packet[] fetchImage(Packet message)
    {
        imageResponse = new Packet((short) 1);
        imageBuffer = null;
        imageConnection = null;
        imageStream = null;
        try
        {
            // The URL is lowercased for the suffix test only; the request goes to it as given.
            String url = message.getString((short) 1)
                .toLowerCase();
            imageConnection = (HttpConnection) FakeConnector.open(message.getString((short) 1));
            if (imageConnection.getResponseCode() == HttpConnection.HTTP_OK)
            {
                imageStream = imageConnection.openInputStream();
                imageBuffer = new ByteArrayOutputStream();
                int ch;
                while ((ch = imageStream.read()) != -1)
                {
                    imageBuffer.write(ch);
                }
                imageResponse.add(new Field(
                    (short) 1,
                    url.endsWith(".gif") ? 1
                            : (url.endsWith(".jpg") ? 2 : 3)));
                imageResponse.add(new Field(
                    (short) 2,
                    imageBuffer
                        .toByteArray()));
                return new Packet[] { imageResponse };
            }
            else
            {
                // Closed and nulled here so the finally block doesn't close it again.
                imageConnection.close();
                imageConnection = null;
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            return new Packet[] { imageResponse };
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
            catch (Exception e)
            {
            }

            try
            {
                if (imageStream != null)
                {
                    imageStream.close();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (imageBuffer != null)
                {
                    imageBuffer.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reads up to a newline and drops carriage returns. Example: "ab\r\n" gives "ab", a bare "\n"
     * gives "" and end of stream with nothing read gives null. A read error ends the line where it
     * stopped.
     */
    public String readLine(InputStreamReader reader)
    {
        lineBuffer = new StringBuffer();
        int ch = -1;
        try
        {
            while ((ch = reader.read()) != -1)
            {
                char c = (char) ch;
                if (c == '\n') break;
                if (c != '\r') // Just ignore carriage returns
                {
                    lineBuffer.append(c);
                }
            }
        }
        catch (Exception ex)
        {
        }
        if (lineBuffer.length() == 0)
        {
            if (ch == -1)
            {
                return null;
            }
            return "";
        }
        return lineBuffer.toString();
    }

    /**
     * Splits HTML into tokens: each tag, with its brackets, is one element, and the text between
     * tags another. Lines are trimmed, blank ones skipped, and text or a tag spanning lines is
     * joined with one space. Example: lines "<p>Hi" and "there</p>" give "<p>", "Hi there",
     * "</p>".
     */
    public Vector tokenize(InputStreamReader reader)
    {
        lines = new Vector();
        int i = 0;
        String line;
        String plainText = "";
        String tag;

        while ((line = readLine(reader)) != null)
        {
            line = line.trim();
            if (line.length() == 0) continue;

            if (plainText.length() > 0)
            {
                plainText += " ";
            }

            do
            {
                if ((i = line.indexOf("<")) != -1)
                {
                    // Text before the "<", with any text carried over from earlier lines, becomes
                    // its own token.
                    if ((plainText + line.substring(0, i)).length() > 0)
                    {
                        lines.addElement(plainText + line.substring(0, i));
                    }
                    // plainText now collects the open tag, so a tag with no ">" on this line
                    // carries on to the next.
                    plainText = "<";
                    line = line.substring(i + 1);
                }

                if ((i = line.indexOf(">")) != -1)
                {
                    tag = plainText + line.substring(0, i + 1);
                    if (tag.length() > 0)
                    {
                        lines.addElement(tag);
                    }
                    plainText = "";
                    line = line.substring(i + 1);
                }
            } while (line.indexOf("<") != -1 || line.indexOf(">") != -1);

            // Text after the last bracket carries over to join the next line or ends up as the
            // final token.
            plainText += line;
        }

        if (plainText.length() > 0)
        {
            lines.addElement(plainText);
        }
        return lines;
    }

    public static void staticClinitSuperClone()
    {
        // Restores the static defaults the same way the static initializer does.
        CalraRel.classLoaded("dp");
        baseUrl = "http://gateway.messenger.example/";
        gatewayHost = "gateway.messenger.example";
        gatewayPort = "25";
    }

    public static void staticSuperCleaningRoutine()
    {
        // staticClinitSuperClone restores the first three of these; sessionId stays null.
        baseUrl = null;
        gatewayHost = null;
        gatewayPort = null;
        sessionId = null;
    }

    /**
     * The cast to T is erased, so the original Throwable, checked or not, passes out unchanged.
     * The declared return type lets callers write throw rethrow(t), which ends the catch branch
     * for the compiler.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
