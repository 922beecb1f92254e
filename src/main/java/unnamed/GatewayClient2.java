/*
 * Carries protocol packets to a gateway, either as one HTTP POST per packet or over a persistent
 * stream connection, and also fetches web pages and images over HTTP. sendRequest chooses the
 * route from Main.connectionMode and the packet kind. In socket mode it only writes, and the
 * thread started by the constructor reads incoming packets and hands them to the ProtocolThread.
 * connect opens the stream and wakes that thread, and disconnect closes the stream and sets it to
 * null. Pages become a Vector of tag and text tokens through readLine and parseTokens, and
 * connection failures become kind 0 packets with a message in field 2.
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

public class GatewayClient2 extends Thread {
  static {
    CalraRel.classLoaded("bb");
  }

  private static String gatewayUrl = "http://gateway.messenger.example/";
  public static String gatewayHost = "gateway.messenger.example";
  public static String gatewayPort = "25";
  /**
   * This is the session id appended to the gateway URL for most packet kinds; fetchPage also sends
   * it as the sid header.
   */
  public static String sessionId;
  
  /**
   * connect sets these socket streams and disconnect clears them. run checks inputStream for null
   * to decide whether to read or to wait.
   */
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  
  private StreamConnection streamConnection;  
  private ProtocolThread handler;
  /**
   * The reader thread starts at once, and run reads Main.connectionMode only then; in HTTP mode
   * run returns immediately.
   */
  public GatewayClient2(ProtocolThread messageListener) {
    handler = messageListener;
    this.start();
  }
  
  /**
   * This is true only in socket mode with an open stream connection, so it is always false in HTTP
   * mode.
   */
  public synchronized boolean isConnected() {
    if (Main.connectionMode == Main.socketMode && streamConnection != null)
      return true;
    else
      return false;
  }
  
  private ByteArrayOutputStream responseBuffer = null;
  private HttpConnection httpConnection = null;
  private InputStream responseStream = null;
  private OutputStream requestStream = null;  
  
  public synchronized Packet[] sendRequest(Packet packet) {
    // Kind 998 is not sent to the gateway. Fields 1 and 2 are the page URL and the form data, the
    // parsed tokens go to Browser.pageTokens, and a bare kind 1 packet is returned.
    if (packet != null && packet.getKind() == 998) {
      Browser.pageTokens = fetchPage(packet.getString((short) 1), packet.getString((short) 2));
      return new Packet[] { new Packet((short) 1) };
    }    
    else if ((Main.connectionMode == Main.httpMode) || (packet.getKind() == 903 && packet.getByte((short) 2).byteValue() == 3)) {
      // This branch runs in HTTP mode, or in socket mode for a kind 903 packet whose field 2 byte
      // is 3. The per-call fields are nulled first so the finally block closes only what this call
      // opened.
      responseBuffer = null;
      httpConnection = null;
      responseStream = null;
      requestStream = null;
            
      try {
        // Kinds 200, 100, 2 and 904 post to gatewayUrl alone; every other kind posts to gatewayUrl
        // followed by sessionId.
        if (packet != null && (packet.getKind() == 200 || packet.getKind() == 100 || packet.getKind() == 2  || packet.getKind() == 904))     
          httpConnection = (HttpConnection)FakeConnector.open(gatewayUrl, Connector.READ_WRITE);
        else {
          if (packet != null &&  packet.kind == 200)
            sessionId = null;
          httpConnection = (HttpConnection)FakeConnector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
        }
        
        if (packet == null) {
          // GET
          httpConnection.setRequestMethod("GET");      
          
          // Open the request stream
          requestStream = httpConnection.openOutputStream();
          requestStream.flush();
        } else {
          // POST
          httpConnection.setRequestProperty("Content-Type", "image/gif");
          // The body is the packet's binary form, sent with an image/gif content type and an
          // explicit Content-Length.
          httpConnection.setRequestMethod("POST");
          
          // Retrieve the bytes to be sent
          requestBytes = packet.toByteArray();
  
          // Set the content length and push out the data
          httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
          requestStream = httpConnection.openOutputStream();
          requestStream.write(requestBytes);
        }
        
        // Ensure the server response was OK
        if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
          throw new Exception("Response Code: " + httpConnection.getResponseCode());
        
        // Get the content length
        String contentLength = httpConnection.getHeaderField("Content-Length");
        
        // Read the packet
        if (contentLength != null && !contentLength.equals("0")) {
          // The body is read byte by byte to the end of the stream, whatever Content-Length says.
          // A missing or "0" length skips reading and returns null, meaning no reply packets.
          responseStream = httpConnection.openInputStream();
          responseBuffer = new ByteArrayOutputStream();
          int responseByte;
          
          while ((responseByte = responseStream.read()) != -1)
            responseBuffer.write(responseByte);
          
          // Parse the packet
          return Packet.parse(responseBuffer.toByteArray());
        }
        return null;
      } 
      catch (ConnectionNotFoundException connectionNotFoundException) {
        // Notify the user
        packet = new Packet((short) 0);
        // Field 2 of a kind 0 packet holds the text shown to the user; the general handler below
        // also appends the exception message.
        packet.add(new Field((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
        return new Packet[] { packet };
      } 
      catch (Exception ex) {
        // Notify the user
        packet = new Packet((short) 0);
        packet.add(new Field((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + ex.getMessage()));
        return new Packet[] { packet };
      } 
      finally {
        // Each close has its own try because any of these may still be null if the request failed
        // early.
        try { httpConnection.close(); } catch (Exception ex) { }
        try { responseStream.close(); } catch (Exception ex) { }
        try { responseBuffer.close(); } catch (Exception ex) { }
        try { requestStream.close(); } catch (Exception ex) { }
      }
    } 
    
    else if (Main.connectionMode == Main.socketMode) {
      try {
          // In socket mode only the write happens here and null is returned; replies arrive later
          // through run.
          packet.write(outputStream);
      } catch (Exception e) {
          packet = new Packet((short) 0);
          packet.add(new Field((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
          return new Packet[] { packet };
      }
    }
    
    return null;
  }
  
  public synchronized void connect(String url) throws ConnectionNotFoundException {
    try {
      streamConnection = (StreamConnection)FakeConnector.open(url, Connector.READ_WRITE, false);
      outputStream = streamConnection.openOutputStream();
      inputStream = streamConnection.openInputStream();
      // This wakes run from its one-second wait so that it starts reading without waiting for the
      // timeout.
      notify();
    } catch (Throwable thrown) {
      // On any failure the partly opened streams are closed, and the original throwable is
      // rethrown unchanged, even a checked one this method does not declare.
      disconnect();
      throw sneakyThrow(thrown);
    }
  }
  
  public synchronized void disconnect() {
    // Setting inputStream to null is what sends run back to waiting instead of reading.
    try { inputStream.close(); } catch (Exception ex) { }
    try { outputStream.close(); } catch (Exception ex) { }
    try { streamConnection.close(); } catch (Exception ex) { }
    inputStream = null;
    outputStream = null;
    streamConnection = null;
  }
  
  private Packet streamMessage;
  public void run() {
    // The mode is checked once, and the loop below has no exit.
    if (Main.connectionMode == Main.socketMode) {
      while (true) {
        if (inputStream != null) {
          streamMessage = new Packet();
          
          try {
						// This blocks until a whole packet arrives. A read failure becomes a kind
						// 301 packet with a lost-connection message in field 1, and that packet
						// still goes to the handler.
						streamMessage.read(inputStream);
					} catch (Exception e) {
            streamMessage = new Packet((short) 301);  
            streamMessage.add(new Field((short) 1, "Connection to server is lost. Please reconnect."));
					}
          
          try {
						this.handler.processResponses(new Packet[] { streamMessage });
					} catch (Exception e) {
            // If the handler throws, it is given the exception text through handleDisconnect and
            // the loop keeps running.
            this.handler.handleDisconnect(e.toString());
					}
          
        } else {
          synchronized (this) {
            try {
              // With no stream yet, the thread waits up to one second or until connect calls
              // notify, then checks again.
              wait(1000L);
            } catch (Exception ex) { }
          } 
        } 
      } 
    }
  }

  private ByteArrayOutputStream pageBuffer = null;
  private ByteArrayInputStream pageInput = null;
  private HttpConnection pageConnection = null;
  private OutputStream pageRequestStream = null;
  private InputStream pageResponseStream = null;
  
  /**
   * Sends a GET when data is null, or else a form-encoded POST of data, with the session id,
   * screen size and version as headers. Any failure, including a non-200 status, returns the
   * tokens of a small built-in error page, so callers always get a Vector.
   */
  private synchronized Vector fetchPage(String url, String data) {
    pageBuffer = null;
    pageInput = null;
    pageConnection = null;
    pageRequestStream = null;
    pageResponseStream = null;
    
    try {
      pageConnection = (HttpConnection)FakeConnector.open(url, Connector.READ_WRITE);

      // Set headers
      pageConnection.setRequestProperty("mig33", Main.version);
      pageConnection.setRequestProperty("sid", sessionId);
      pageConnection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
      pageConnection.setRequestProperty("sh", "" + MainCanvas.screenHeight);
      pageConnection.setRequestProperty("ver", "" + Main.version);
      if (MainCanvas.userAgent != null)
      	pageConnection.setRequestProperty("User-Agent", MainCanvas.userAgent);
        
      // Specify the method
      if (data == null) {
        // GET
        pageConnection.setRequestMethod("GET");
        
        // Open the request stream
        pageRequestStream = pageConnection.openOutputStream();
        pageRequestStream.flush();
      } else {
        // POST
        pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        pageConnection.setRequestMethod("POST");

        // Set the content length and push out the data
        pageConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
        pageRequestStream = pageConnection.openOutputStream();
        pageRequestStream.write(data.getBytes());
      }

      // Ensure the server response was OK
      if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK)
        throw new Exception();
      
      // Get the input stream
      pageResponseStream = pageConnection.openInputStream();
      
      // Read the response
      pageBuffer = new ByteArrayOutputStream();
      int b;
      while ((b = pageResponseStream.read()) != -1)
        pageBuffer.write(b);
      
      // Open the input
      pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
      
      // Return the tokens
      return parseTokens(new InputStreamReader(pageInput));
    } 
    
    catch (Exception ex) {
      String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
      ex.printStackTrace();
      
      pageBuffer = new ByteArrayOutputStream();
      try {
        pageBuffer.write(errorPage.getBytes());
      } catch (Exception e) { }
      
      // pageInput is assigned inside the call so that the finally block also closes this stream.
      return parseTokens(new InputStreamReader(pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size())));
    } 
    
    finally {
      try { pageConnection.close(); } catch (Exception ex) { }
      try { pageResponseStream.close(); } catch (Exception ex) { }
      try { pageBuffer.close(); } catch (Exception ex) { }
      try { pageInput.close(); } catch (Exception ex) { }
      try { pageRequestStream.close(); } catch (Exception ex) { }
    }
  }
  
  private ByteArrayOutputStream imageBuffer = null;
  private HttpConnection imageConnection = null;
  private InputStream imageStream = null;
  
  private byte[] requestBytes = null;
  private Packet imageResponse = null;
  
  /**
   * Always returns one kind 1 packet. On success, field 1 is a type chosen from the URL ending and
   * field 2 holds the raw bytes; on any failure the packet has no fields.
   */
  public synchronized Packet[] fetchImage(Packet packetInfo) {
    imageResponse = new Packet((short) 1);
    imageBuffer = null;
    imageConnection = null;
    imageStream = null;
      
    try {
      // The URL is lower-cased only for the extension test, and the connection uses it as given.
      String url = packetInfo.getString((short) 1).toLowerCase();
    
    // Open the connection
    imageConnection = (HttpConnection)FakeConnector.open(packetInfo.getString((short) 1));
    
    // Ensure the server response was OK
      if (imageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        imageConnection.close();
        
        imageConnection = null;
        throw new Exception();
      }
      
      // Get the input stream
      imageStream = imageConnection.openInputStream();
      
      // Read the response
      imageBuffer = new ByteArrayOutputStream();
      int b;
      while ((b = imageStream.read()) != -1)
        imageBuffer.write(b);
      
      // Set the response fields: 1 = GIF, 2 = JPG, 3 = anything else
      int contentType;
      // For example, a URL ending in .JPG gives 2, and one ending in .jpeg gives 3.
      if (url.endsWith(".gif"))
        contentType = 1;
      else if (url.endsWith(".jpg"))
        contentType = 2;
      else
        contentType = 3;
      imageResponse.add(new Field((short) 1, contentType));
      imageResponse.add(new Field((short) 2, imageBuffer.toByteArray()));
      
      // Return the packet
      return new Packet[] { imageResponse };
    } 
    
    catch (Exception ex) {
      // Return an empty packet
      return new Packet[] { imageResponse };
    }
    
    finally {
      // Clean up
      try { imageConnection.close(); } catch (Exception e) { }
      try { imageStream.close(); } catch (Exception e) { }
      try { imageBuffer.close(); } catch (Exception e) { }
    }
  }
  
  private StringBuffer lineBuffer = null;
  
  /**
   * Returns one line without its newline and with every carriage return dropped, and returns null
   * only at end of stream with nothing read. A read error ends the line where it stands.
   */
  public String readLine(InputStreamReader reader) {
    lineBuffer = new StringBuffer();
    int c = -1;
    
    try {
      while ((c = reader.read()) != -1) {
        if (c == '\n')
          break;
        if (c != '\r')
          lineBuffer.append((char)c);
      }
    } 
    
    catch (Exception e) {
    }
    
    // An empty buffer means either end of stream (c is -1) or a blank line such as "\r\n", which
    // returns "".
    if (lineBuffer.length() == 0) {
      if (c == -1)
        return null;
      return "";
    }
    
    return lineBuffer.toString();
  }

  private Vector tokens = null;
  
  /**
   * Splits text into tokens that are either a whole tag from < to > or the text between tags, line
   * by line. Lines are trimmed, blank ones are skipped, and a line break inside text becomes one
   * space. For example, the lines "<p>Hello" and "world</p>" give "<p>", "Hello world" and "</p>".
   */
  public Vector parseTokens(InputStreamReader reader) {
    String line, token = "";
    int index;
    
    tokens = new Vector();
    
    while ((line = readLine(reader)) != null) {
      line = line.trim();
      if (line.length() == 0)
        continue;
      
      if (token.length() > 0)
        token = token + " ";
      
      // Each pass takes at most one < and one >, and the loop repeats while the rest of the line
      // still holds either.
      while (true) {
        // Do we have the start of a tag
        if ((index = line.indexOf("<")) != -1) {
          // Add the token to the list
          if ((token = token + line.substring(0, index)).length() > 0)
            tokens.addElement(token);
          
          // Set up for the next token
          token = "<";
          line = line.substring(index + 1);
        }
        
        // Do we have the end of a tag
        if ((index = line.indexOf(">")) != -1) {
          // Add the token to the list
          if ((token = token + line.substring(0, index + 1)).length() > 0)
            tokens.addElement(token);
          
          // Set up for the next token
          token = "";
          line = line.substring(index + 1);
        }
        
        if (line.indexOf("<") == -1 && line.indexOf(">") == -1)
          break;
      }
      
      // Text after the last tag on a line, or an unclosed tag, carries over to be joined with the
      // next line.
      token = token + line;
    }
    
    // Is there a token left over
    if (token.length() > 0)
      tokens.addElement(token);
    
    return tokens;
  }

  // Re-runs the static initialisation
  public static void staticClinitSuperClone() {
    // Restores the static strings to their initial values.
    CalraRel.classLoaded("bb");
    gatewayUrl = "http://gateway.messenger.example/";
    gatewayHost = "gateway.messenger.example";
    gatewayPort = "25";
  }

  // Clears the static state
  public static void staticSuperCleaningRoutine() {
    // sessionId is cleared as well, and staticClinitSuperClone does not restore it.
    gatewayUrl = null;
    gatewayHost = null;
    gatewayPort = null;
    sessionId = null;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the throwable is thrown as it is. The RuntimeException return
    // type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
