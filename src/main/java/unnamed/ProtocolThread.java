/*
 * Runs the client's single protocol worker. The send and login helpers only build a Packet and
 * append it to a shared outbox. run takes one packet at a time, stamps it with a sequence id,
 * makes sure a socket or HTTP connection exists, dispatches it and passes the answer packets to
 * processResponses. processResponses matches each answer against the one request in flight by kind
 * and id, then updates the host canvas, the contact list, the chat handler and many static
 * MainCanvas flags. It finally sets responseReceived and notifies, which ends run's wait in socket
 * mode. Login runs as a chain through these handlers: credentials, challenge, password hash,
 * account data, contact list download, then periodic keep-alives.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.projectgoth.Roshan.Main;
import calrarel.CalraRel;

/**
 * Start one instance. Requests from other threads reach it only through the outbox, and answers
 * are handled while holding this object's monitor.
 */
public class ProtocolThread extends Thread {
   /**
    * Index 0 holds the username and index 1 the password. It is read when building transfers,
    * password hashes and participant lists, so it must be filled by loadCredentials or login
    * before those run.
    */
   public static String[] credentials;
   /**
    * FIFO of Packets waiting to be sent. It is guarded by its own monitor, and enqueue notifies it
    * so run wakes before its one-second idle timeout ends.
    */
   private Vector outbox;
   /**
    * Created lazily by ensureConnection. It is dropped (set to null) whenever a login fails or the
    * session ends, so the next request builds a fresh one.
    */
   private ServerConnection connection;
   private MainCanvas host;
   private ChatHandler chatHandler;
   private Main midlet;
   private ContactList contactList;
   /**
    * The packet currently in flight, set by run before each dispatch. Response handlers compare
    * answer ids with its id and branch on its kind. It is null for an HTTP keep-alive poll.
    */
   private Packet pendingRequest;
   /**
    * Cleared by run before each dispatch and set by any handler that has finished the current
    * request. In socket mode run checks it after waiting to decide whether the server went silent.
    */
   private boolean responseReceived;
   /**
    * Despite its name, this flag gates the keep-alive traffic in run. A kind 403 answer (contact
    * list finished) sets it true. A failed login or a kind 301 logout sets it false.
    */
   private boolean waitingForReconnect;
   /**
    * Set only by a kind 203 answer. The disconnect paths tear down the connection only while it is
    * true.
    */
   private boolean loggedIn;
   /**
    * Scratch state for the static credential helpers. These fields are shared by all instances, so
    * concurrent calls to loadCredentials or saveCredentials would overwrite each other's streams.
    */
   private static RecordStore readStore;
   private static RecordStore writeStore;
   private static boolean credentialsValid;
   private static DataInputStream reader;
   private static ByteArrayOutputStream buffer;
   private static DataOutputStream writer;
   /**
    * Entry being built by a kind 402 answer; it is kept in a static field and replaced by each new
    * contact packet.
    */
   private static Entry contactEntry;
   /**
    * Holds the selected entry while a kind 411 move is applied, so it can be re-added after
    * removal.
    */
   private static Entry currentEntry;

   /**
    * Only stores the collaborators and resets the flags; no connection is opened until run
    * processes the first packet.
    */
   public ProtocolThread(MainCanvas host, Main midlet, ContactList contactList, ChatHandler chatHandler) {
      this.outbox = new Vector();
      this.pendingRequest = null;
      this.responseReceived = false;
      this.waitingForReconnect = false;
      this.loggedIn = false;
      this.host = host;
      this.midlet = midlet;
      this.chatHandler = chatHandler;
      this.contactList = contactList;
   }

   /**
    * Returns false only when a socket connect fails. HTTP mode needs no connect step, so it
    * returns true at once. An already-connected socket is reused as is.
    */
   private boolean ensureConnection() {
      if(this.connection == null) {
         this.connection = new ServerConnection(this);
      }

      // Only socket mode needs an explicit connect. An existing live socket skips the whole block.
      if(Main.connectionMode == Main.socketMode && !this.connection.isConnected()) {
         // Screen 13 connects to the host and port already held in ServerConnection's static
         // fields, instead of the saved settings.
         if(MainCanvas.screenId == 13) {
            try {
               this.connection.connect("socket://" + ServerConnection.gatewayHost + ":" + ServerConnection.gatewayPort);
            } catch (Exception e) {
               // On failure the half-open connection is closed and discarded, so the next attempt
               // in run starts from a new ServerConnection.
               this.connection.disconnect();
               this.connection = null;
               return false;
            }
         } else if(MainCanvas.getStringSetting(1) == null) {
            // Try the default gateway on port 25 first, then fall back to port 9119
            try {
               this.connection.connect("socket://gateway.messenger.example:25");
               // The working host and port are recorded so that a later kind 3 answer can persist
               // them to settings 1 and 2.
               ServerConnection.gatewayHost = "gateway.messenger.example";
               ServerConnection.gatewayPort = "25";
            } catch (Exception e) {
               this.connection.disconnect();
               this.connection = null;
               this.connection = new ServerConnection(this);

               try {
                  this.connection.connect("socket://gateway.messenger.example:9119");
                  ServerConnection.gatewayHost = "gateway.messenger.example";
                  ServerConnection.gatewayPort = "9119";
               } catch (Exception e1) {
                  this.connection.disconnect();
                  Main.connectionMode = Main.httpMode;
                  this.connection = new ServerConnection(this);
               }
            }
         } else {
            try {
               // Uses the host and port saved in string settings 1 and 2. These are the values a
               // successful connection test writes back in the kind 3 handler.
               this.connection.connect("socket://" + MainCanvas.getStringSetting(1) + ":" + MainCanvas.getStringSetting(2));
            } catch (Exception e) {
               this.connection.disconnect();
               this.connection = null;
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Appends under the outbox monitor and wakes run if it is idle. Packets are sent in enqueue
    * order, one at a time, each only after the previous one has been handled.
    */
   public void enqueue(Packet packet) {
      synchronized(this.outbox) {
         this.outbox.addElement(packet);
         this.outbox.notify();
      }
   }

   /**
    * Reads two UTF strings from record 1 of the SignIn store into a fresh credentials array. Any
    * failure, including a missing store, leaves the unread slots null and makes the result false.
    * The store is closed in every case.
    */
   public static boolean loadCredentials() {
      readStore = null;
      credentialsValid = true;
      credentials = new String[2];
      reader = null;

      try {
         readStore = CalraRel.openRecordStore("SignIn", false, "et");
         reader = new DataInputStream(new ByteArrayInputStream(readStore.getRecord(1)));
         credentials[0] = reader.readUTF();
         credentials[1] = reader.readUTF();
         reader.close();
      } catch (Exception e) {
         credentialsValid = false;
      } finally {
         MainCanvas.closeStore(readStore);
      }

      // Also covers a read that stopped between the two strings, where index 0 was filled but
      // index 1 stays null.
      if(credentials[0] == null || credentials[1] == null) {
         credentialsValid = false;
      }

      return credentialsValid;
   }

   /**
    * Replaces the SignIn store with one holding a single record: username then password, both as
    * UTF strings. All errors are ignored, so callers confirm the write by calling loadCredentials
    * afterwards.
    */
   public static void saveCredentials(String username, String password) {
      writeStore = null;

      try {
         // Deleting first leaves the store with exactly one record. In a newly created MIDP record
         // store the first record gets ID 1, the ID loadCredentials reads. The exception for a
         // store that does not yet exist is ignored.
         CalraRel.deleteRecordStore("SignIn", "et");
      } catch (RecordStoreException e) {
      }

      try {
         writeStore = CalraRel.openRecordStore("SignIn", true, "et");
         buffer = new ByteArrayOutputStream();
         writer = new DataOutputStream(buffer);
         writer.writeUTF(username);
         writer.writeUTF(password);
         writer.close();
         writeStore.addRecord(buffer.toByteArray(), 0, buffer.size());
         buffer.close();
      } catch (Exception e) {
      } finally {
         MainCanvas.closeStore(writeStore);
      }

   }

   /**
    * Sends the given kind with text as field 1. The caller chooses the command.
    */
   public void sendTextCommand(short kind, String text) {
      Packet packet = new Packet(kind);
      packet.add(new Field((short)1, text));
      this.enqueue(packet);
   }

   /**
    * Field 2 is optional and is left out entirely when second is null.
    */
   public void sendTwoTextCommand(short kind, String first, String second) {
      Packet packet = new Packet(kind);
      packet.add(new Field((short)1, first));
      if(second != null) {
         packet.add(new Field((short)2, second));
      }

      this.enqueue(packet);
   }

   /**
    * Builds a kind 504 packet. A successful answer shows field 1 of the reply, or
    * MainCanvas.textSlot1 when the reply has none, on detail screen 48.
    */
   public void sendBinaryCommand(short type, byte[] data, short format) {
      Packet packet = new Packet((short)504);
      packet.add(new Field((short)1, type));
      packet.add(new Field((short)2, data));
      packet.add(new Field((short)4, format));
      this.enqueue(packet);
   }

   /**
    * Builds a kind 910 packet. The success handler reads the type byte from this request to choose
    * which MainCanvas.textSlot receives the reply: 1, 3, 4, 5 or 6. Type 2 selects detail screen
    * 44 instead of 48.
    */
   public void sendByteTextCommand(byte type, String text) {
      Packet packet = new Packet((short)910);
      packet.add(new Field((short)1, type));
      if(text != null) {
         packet.add(new Field((short)2, text));
      }

      this.enqueue(packet);
   }

   /**
    * run sends kind 999 through fetchImage rather than dispatch, and does not count it as activity
    * for the keep-alive timer. The number in field 2 is passed back to host.showImage along with
    * the image bytes.
    */
   public void sendImageRequest(String url, int number) {
      Packet packet = new Packet((short)999);
      packet.add(new Field((short)1, url));
      packet.add(new Field((short)2, number));
      this.enqueue(packet);
   }

   public void sendStatusRequest(String text) {
      Packet packet = new Packet((short)904);
      packet.add(new Field((short)2, text));
      this.enqueue(packet);
   }

   /**
    * The boolean is sent as a byte: true becomes 2 and false becomes 1, never 0.
    */
   public void sendBooleanSetting(String text, boolean enabled) {
      Packet packet = new Packet((short)417);
      packet.add(new Field((short)1, text));
      packet.add(new Field((short)2, (byte)(enabled?2:1)));
      this.enqueue(packet);
   }

   /**
    * The arguments are placed in reverse order: second goes into field 1 and first into field 2.
    */
   public void sendRoomAction(String first, String second) {
      Packet packet = new Packet((short)706);
      packet.add(new Field((short)1, second));
      packet.add(new Field((short)2, first));
      this.enqueue(packet);
   }

   /**
    * A non-null target sends kind 752 carrying the target. Otherwise it sends kind 751 carrying
    * the name. A kind 750 answer to a 751 opens a chat for the returned name.
    */
   public void sendRoomOrContactRequest(String name, String text, String target) {
      Packet packet;
      if(target != null) {
         packet = new Packet((short)752);
         packet.add(new Field((short)1, target));
      } else {
         packet = new Packet((short)751);
         packet.add(new Field((short)1, name));
      }

      packet.add(new Field((short)2, text));
      this.enqueue(packet);
   }

   /**
    * Saves the credentials, then reads them back. If the store cannot be read, the in-memory pair
    * is used instead, because the kind 201 challenge handler later needs credentials[1] to hash.
    */
   public void login(String username, String password) {
      saveCredentials(username, password);
      if(!loadCredentials()) {
         credentials = new String[]{username, password};
      }
      Packet packet = new Packet((short)200);
      packet.add(new Field((short)1, (short)1));
      packet.add(new Field((short)2, (byte)2));
      // Version "major.minor" is sent as major * 100 + minor
      int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
      packet.add(new Field((short)3, (short)version));
      packet.add(new Field((short)5, username));
      packet.add(new Field((short)7, "J2MEv" + Main.version));
      // The platform property is looked up once and cached in MainCanvas.platform. A platform
      // string that contains "Sony" also sets MainCanvas.sonyPhone for the rest of the session.
      if(MainCanvas.platform == null) {
         try {
            MainCanvas.platform = System.getProperty("microedition.platform");
         } catch (Exception e) {
         }

         if(MainCanvas.platform != null && MainCanvas.platform.indexOf("Sony") != -1) {
            MainCanvas.sonyPhone = 1;
         }
      }

      packet.add(new Field((short)8, MainCanvas.platform != null?MainCanvas.platform:"Unknown"));
      // Field 9 is 99 when int setting 13 is 1, and 1 otherwise.
      if(MainCanvas.getIntSetting(13) == 1) {
         packet.add(new Field((short)9, (byte)99));
      } else {
         packet.add(new Field((short)9, (byte)1));
      }

      packet.add(new Field((short)11, MainCanvas.locale));
      // Reports the usable display area: the width minus 6 pixels and the height minus the title
      // bar. For example, a 176x208 screen with a 20-pixel title sends 170 and 188.
      packet.add(new Field((short)12, MainCanvas.screenWidth - 6));
      packet.add(new Field((short)13, MainCanvas.screenHeight - MainCanvas.titleHeight));
      // Int setting 14 is the value a kind 912 answer stores along with its data blob, so the
      // server learns which data the client already holds.
      packet.add(new Field((short)14, MainCanvas.getIntSetting(14)));
      this.enqueue(packet);
   }

   /**
    * mode is cast to a byte. A success answer to mode 1 opens a confirmation screen that stores
    * both strings in confirmName and confirmValue. Any other mode just shows a success message.
    */
   public void sendTextTextIntRequest(String first, String second, int mode) {
      Packet packet = new Packet((short)800);
      packet.add(new Field((short)1, first));
      packet.add(new Field((short)2, second));
      packet.add(new Field((short)4, (byte)mode));
      this.enqueue(packet);
   }

   /**
    * Does not build a new packet. It relabels host.accountSettings, the packet received in the
    * kind 906 answer, as kind 907 and sends it back with whatever fields it holds. The kind 907
    * success handler reads fields 15, 18, 24 and 21 from it. accountSettings must already be set.
    */
   public void sendSettingsRequest() {
      Packet packet = this.host.accountSettings;
      packet.kind = 907;
      this.enqueue(packet);
   }

   /**
    * Only kind 206 carries the network byte and the flag. Every other kind sends the status byte
    * alone.
    */
   public void sendStatusUpdate(short kind, int status, int network, boolean flag) {
      Packet packet = new Packet(kind);
      packet.add(new Field((short)1, (byte)status));
      if(kind == 206) {
         packet.add(new Field((short)2, (byte)network));
         packet.add(new Field((short)3, (byte)(flag?1:0)));
      }

      this.enqueue(packet);
   }

   /**
    * Clearing listScreen makes the first kind 701 answer build a fresh "Chat Rooms" list. A
    * non-null filter (field 3) instead collects the results in host.roomResults. page -1 and null
    * arguments leave their fields out.
    */
   public void sendRoomListRequest(String name, int page, String filter) {
      this.host.listScreen = null;
      Packet packet = new Packet((short)700);
      if(name != null) {
         packet.add(new Field((short)1, name));
      }

      if(page != -1) {
         packet.add(new Field((short)2, (byte)page));
      }

      if(filter != null) {
         packet.add(new Field((short)3, filter));
      }

      this.enqueue(packet);
   }

   /**
    * Builds a kind 413 packet. Success, whether answered with kind 1 or kind 402, removes the
    * oldest element of host.pendingEntries, which kind 412 answers fill in arrival order.
    */
   public void sendContactRequest(String name, boolean first, boolean second, int group) {
      Packet packet = new Packet((short)413);
      packet.add(new Field((short)1, name));
      packet.add(new Field((short)2, (byte)(first?1:0)));
      packet.add(new Field((short)3, group));
      packet.add(new Field((short)4, (byte)(second?1:0)));
      this.enqueue(packet);
   }

   /**
    * On success the kind 1 handler saves fields 2 and 3 of this very packet as the stored username
    * and password.
    */
   public void sendRegistration(String username, String password, String third) {
      Packet packet = new Packet((short)100);
      packet.add(new Field((short)1, (byte)1));
      packet.add(new Field((short)2, username));
      packet.add(new Field((short)3, password));
      packet.add(new Field((short)4, third));
      this.enqueue(packet);
   }

   /**
    * Sends kind 7 with the value in field 1.
    */
   public void sendPing(int value) {
      Packet packet = new Packet((short)7);
      packet.add(new Field((short)1, value));
      this.enqueue(packet);
   }

   public void sendEmptyCommand(short kind) {
      this.enqueue(new Packet(kind));
   }

   /**
    * Answers the kind 201 challenge with the Java hashCode of the challenge followed by the
    * lower-cased password. For example, challenge "a" with password "B" hashes "ab" to 97 * 31 +
    * 98 = 3105.
    */
   public void sendPasswordHash(String password, String challenge) {
      Packet packet = new Packet((short)202);
      packet.add(new Field((short)1, (challenge + password.toLowerCase()).hashCode()));
      this.enqueue(packet);
   }

   /**
    * Builds a kind 900 packet. A success answer shows the text of reply field 1 as a message.
    */
   public void sendMessage(String first, String second) {
      Packet packet = new Packet((short)900);
      packet.add(new Field((short)1, first));
      packet.add(new Field((short)2, second));
      this.enqueue(packet);
   }

   /**
    * Kind 500 message. Field 2 is the sender: MainCanvas.userId for type 2 and the stored username
    * otherwise. A chatId of -1 leaves out field 5, which the error handler uses to send failures
    * to the open chat. When data is non-null it replaces text in field 8.
    */
   public void sendTransfer(short type, String destination, int chatId, String text, byte[] data, short contentType) {
      Packet packet = new Packet((short)500);
      packet.add(new Field((short)1, (byte)type));
      packet.add(new Field((short)2, type == 2?MainCanvas.userId:credentials[0]));
      packet.add(new Field((short)3, (byte)1));
      packet.add(new Field((short)4, destination));
      if(chatId != -1) {
         packet.add(new Field((short)5, chatId));
      }

      packet.add(new Field((short)6, contentType));
      if(data == null) {
         packet.add(new Field((short)8, text));
      } else {
         packet.add(new Field((short)8, data));
      }

      this.enqueue(packet);
   }

   /**
    * Same kind 500 layout as sendTransfer, but the caller sets the destination type in field 3 and
    * there is no chat id. On failure, a field 3 greater than 1 makes the error alert use the
    * destination as its group target.
    */
   public void sendFileTransfer(short type, String destination, String text, int destinationType, byte[] data, short contentType) {
      Packet packet = new Packet((short)500);
      packet.add(new Field((short)1, (byte)type));
      packet.add(new Field((short)2, credentials[0]));
      packet.add(new Field((short)3, (byte)destinationType));
      packet.add(new Field((short)4, destination));
      packet.add(new Field((short)6, contentType));
      if(data == null) {
         packet.add(new Field((short)8, text));
      } else {
         packet.add(new Field((short)8, data));
      }

      this.enqueue(packet);
   }

   /**
    * Sends the given kind with value in field 1. The command is chosen by the caller.
    */
   public void sendIntCommand(short kind, int value) {
      Packet packet = new Packet(kind);
      packet.add(new Field((short)1, value));
      this.enqueue(packet);
   }

   /**
    * Builds a kind 408 packet. A matching kind 401 answer adds the returned group to the contact
    * list, returns to screen 10 and finishes the request.
    */
   public void sendTextOnlyRequest(String text) {
      Packet packet = new Packet((short)408);
      packet.add(new Field((short)2, text));
      this.enqueue(packet);
   }

   /**
    * Builds a kind 410 packet. On success the handler removes the contact list entry whose name
    * equals the text sent here in field 2.
    */
   public void sendTextIntRequest(String text, int value) {
      Packet packet = new Packet((short)410);
      packet.add(new Field((short)1, value));
      packet.add(new Field((short)2, text));
      this.enqueue(packet);
   }

   /**
    * value is cast to a byte. On success the host goes back to the progress view's back screen.
    */
   public void sendIntRequest(int value) {
      Packet packet = new Packet((short)600);
      packet.add(new Field((short)1, (byte)value));
      this.enqueue(packet);
   }

   /**
    * Builds a kind 411 packet. On success the handler moves host.selectedEntry: it removes the
    * entry, sets property 54 to groupId and adds it back. If the removal fails, it selects the
    * contact with contactId instead.
    */
   public void sendMoveContact(int contactId, int groupId) {
      Packet packet = new Packet((short)411);
      packet.add(new Field((short)1, contactId));
      packet.add(new Field((short)2, groupId));
      this.enqueue(packet);
   }

   /**
    * Sends kind 415 with a fixed byte 2 in field 1.
    */
   public void sendCloseRequest() {
      Packet packet = new Packet((short)415);
      packet.add(new Field((short)1, (byte)2));
      this.enqueue(packet);
   }

   /**
    * Builds a kind 405 packet where every argument that is null, or a groupId of -1, is left out.
    * Field 24 carries the flag i and is sent only together with primaryName. The answer is a kind
    * 402 contact packet, or a plain kind 1 success.
    */
   public void sendExtendedProfile(String name, String displayName, String primaryName, String quinaryName, String secondaryName, String tertiaryName, String quaternaryName, int groupId, boolean i) {
      Packet packet = new Packet((short)405);
      if(groupId != -1) {
         packet.add(new Field((short)2, groupId));
      }

      if(name != null) {
         packet.add(new Field((short)3, name));
      }

      if(primaryName != null) {
         packet.add(new Field((short)12, primaryName));
         packet.add(new Field((short)24, (byte)(i?1:0)));
      }

      if(secondaryName != null) {
         packet.add(new Field((short)14, secondaryName));
      }

      if(quinaryName != null) {
         packet.add(new Field((short)16, quinaryName));
      }

      if(tertiaryName != null) {
         packet.add(new Field((short)18, tertiaryName));
      }

      if(quaternaryName != null) {
         packet.add(new Field((short)22, quaternaryName));
      }

      if(displayName != null) {
         packet.add(new Field((short)8, displayName));
      }

      this.enqueue(packet);
   }

   /**
    * Builds a kind 407 packet that always carries contactId in field 1 and groupId in field 2. The
    * other fields appear only when non-null. A matching kind 402 answer replaces
    * host.selectedEntry with the returned contact.
    */
   public void sendExtendedRequest(String name, String displayName, String primaryName, String secondaryName, String tertiaryName, String quinaryName, String quaternaryName, int contactId, int groupId) {
      Packet packet = new Packet((short)407);
      packet.add(new Field((short)1, contactId));
      if(name != null) {
         packet.add(new Field((short)3, name));
      }

      if(quaternaryName != null) {
         packet.add(new Field((short)22, quaternaryName));
      }

      if(displayName != null) {
         packet.add(new Field((short)8, displayName));
      }

      if(primaryName != null) {
         packet.add(new Field((short)12, primaryName));
      }

      if(secondaryName != null) {
         packet.add(new Field((short)14, secondaryName));
      }

      if(quinaryName != null) {
         packet.add(new Field((short)16, quinaryName));
      }

      if(tertiaryName != null) {
         packet.add(new Field((short)18, tertiaryName));
      }

      packet.add(new Field((short)2, groupId));
      this.enqueue(packet);
   }

   /**
    * Lets other code mark the current request as answered and wake run's wait without passing any
    * packets.
    */
   public synchronized void signalWaiter() {
      this.responseReceived = true;
      this.notify();
   }

   /**
    * Handles one batch of answers to pendingRequest, plus unsolicited packets. An answer counts as
    * belonging to the request when its id equals the request's id or is zero or less. Handlers
    * that finish the request set responseReceived and notify. Because the method is synchronized
    * on this object, it can run only while run is waiting or between dispatches.
    */
   public synchronized void processResponses(Packet[] responses) throws Exception {
      Packet request = this.pendingRequest;
      // While a kind 300 request is pending, any answer, even none, ends the application through
      // midlet.expire.
      if(request != null && request.getKind() == 300) {
         this.midlet.expire();
         this.responseReceived = true;
         this.notify();
         return;
      }

      if(responses != null) {
         for(int i = 0; i < responses.length; i++) {
            switch(responses[i].getKind()) {
            // Kind 0 reports an error. Its text is in field 2. The request that failed decides how
            // the error is shown.
            case 0:
               if(request != null) {
                  this.host.progressView.hide();
                  switch(request.getKind()) {
                  case 200:
                     // A failed login stops keep-alives, closes the connection and restores the
                     // connection mode saved in int setting 10, so the next try starts clean.
                     this.waitingForReconnect = false;
                     if(this.connection != null) {
                        this.connection.disconnect();
                        this.connection = null;
                        Main.connectionMode = MainCanvas.getIntSetting(10);
                     }

                     this.host.showMessage(responses[i].getString((short)2), MainCanvas.dialogType, "Error", this.host.progressView.getBackScreen(), MainCanvas.screenId, 21);
                     this.loggedIn = false;
                     break;
                  case 300:
                     this.midlet.expire();
                     break;
                  case 500:
                     // The message type sent in field 1 decides whether the failure goes to a chat
                     // alert or to a dialog.
                     switch(request.getByte((short)1).byteValue()) {
                     case 1:
                     case 4:
                     case 5:
                     case 6:
                     case 8:
                        // The chat id in field 5 sends the error into that chat. Otherwise a
                        // destination type above 1 (field 3) makes an alert with the destination
                        // as group target. Otherwise the destination is the alert's title.
                        if(request.getInt((short)5) != null) {
                           this.chatHandler.showAlert(2, request.getInt((short)5).intValue(), responses[i].getString((short)2), request.getByte((short)1).byteValue(), request.getString((short)4).toString(), "Error", 1, null, null, (short)1);
                        } else if(request.getByte((short)3) != null && request.getByte((short)3).byteValue() > 1) {
                           this.chatHandler.showAlert(2, -1, responses[i].getString((short)2), request.getByte((short)1).byteValue(), null, "Error", request.getByte((short)3).byteValue(), request.getString((short)4), null, (short)1);
                        } else {
                           this.chatHandler.showAlert(2, -1, responses[i].getString((short)2), request.getByte((short)1).byteValue(), request.getString((short)4).toString(), "Error", 1, null, null, (short)1);
                        }
                        break;
                     case 2:
                     case 9:
                        this.host.showMessage(responses[i].getString((short)2), MainCanvas.dialogType, "Error", this.host.progressView.getBackScreen(), MainCanvas.screenId, 21);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 913:
                     synchronized(Roster.lock) {
                        // A failed kind 913 lookup still adds a roster entry, with the status text
                        // "not found", so the user sees the outcome.
                        Roster.addEntry(request.getString((short)1), MainCanvas.getString(41), null, "not found");
                        this.host.refreshRoster();
                     }
                     break;
                  default:
                     this.host.showMessage(responses[i].getString((short)2), MainCanvas.dialogType, "Error", this.host.progressView.getBackScreen(), MainCanvas.screenId, 21);
                     break;
                  }

                  this.responseReceived = true;
                  this.notify();
               }
               break;
            // Kind 1 reports success. Kinds 998 and 999 are matched by request kind alone, before
            // any id check.
            case 1:
               if(request != null && request.getKind() == 998) {
                  MainCanvas.pendingFlag = 1;
                  this.host.showPage(request.getString((short)1));
                  this.responseReceived = true;
                  this.notify();
                  break;
               }

               if(request != null && request.getKind() == 999) {
                  if(responses[i].getBytes((short)2) != null) {
                     // Passes the image bytes, the caller's number from request field 2 and reply
                     // field 1. With no bytes, it passes null and -1.
                     this.host.showImage(responses[i].getBytes((short)2), request.getInt((short)2).intValue(), responses[i].getInt((short)1).intValue());
                  } else {
                     this.host.showImage(null, request.getInt((short)2).intValue(), -1);
                  }

                  this.responseReceived = true;
                  this.notify();
                  break;
               }

               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  this.host.progressView.hide();
                  switch(request.getKind()) {
                  case 100:
                     // Registration succeeded, so the username and password that were submitted
                     // become the stored credentials.
                     saveCredentials(request.getString((short)2), request.getString((short)3));
                     loadCredentials();
                     this.host.showMessage(responses[i].getString((short)1), 12, "Success", 0, 15, 20);
                     break;
                  case 204:
                     MainCanvas.premium = true;
                     this.host.showMessage(responses[i].getString((short)1), 18, "Success", 0, 10, 20);
                     break;
                  case 205:
                     // Sets screen 0 before changing screenId.
                     this.host.setScreen(0);
                     MainCanvas.screenId = 41;
                     MainCanvas.userId = request.getString((short)1);
                     break;
                  case 206:
                     // In setup phase 1, each network's step marks it linked and moves to the next
                     // step. Step 85 (MSN) goes to 86, 86 (Yahoo!) goes to 88, 87 (Google Talk)
                     // stays at 87, and 88 (AIM) goes to 89. Outside setup, the step marks the
                     // same flag and returns to screen 10.
                     if(this.host.phase == 1) {
                        if(this.host.step == 85) {
                           MainCanvas.msnLinked = true;
                           this.host.step = 86;
                           this.host.advanceSetup();
                        } else if(this.host.step == 86) {
                           MainCanvas.yahooLinked = true;
                           this.host.step = 88;
                           this.host.advanceSetup();
                        } else if(this.host.step == 87) {
                           MainCanvas.gtalkLinked = true;
                           this.host.step = 87;
                           this.host.advanceSetup();
                        } else if(this.host.step == 88) {
                           MainCanvas.aimLinked = true;
                           this.host.step = 89;
                           this.host.advanceSetup();
                        }
                     } else {
                        MainCanvas.screenId = 10;
                        this.host.setScreen(0);
                        if(this.host.step == 85) {
                           MainCanvas.msnLinked = true;
                        } else if(this.host.step == 86) {
                           MainCanvas.yahooLinked = true;
                        } else if(this.host.step == 87) {
                           MainCanvas.gtalkLinked = true;
                        } else if(this.host.step == 88) {
                           MainCanvas.aimLinked = true;
                        }
                     }
                     break;
                  case 302:
                     MainCanvas.screenId = 10;
                     this.host.setScreen(24);
                     this.host.updateMenus();
                     break;
                  case 405:
                     this.host.setScreen(0);
                     MainCanvas.screenId = 10;
                     break;
                  case 406:
                  case 409:
                  case 410:
                  case 413:
                  case 414:
                     // Each of these kinds removes something different, then they all return to
                     // the contact screen. 406 removes the selected entry, 409 removes
                     // host.pendingRemoval, 410 removes by name, and 413 and 414 remove the head
                     // of pendingEntries.
                     if(request.getKind() == 406) {
                        this.contactList.removeEntry(this.host.selectedEntry);
                     } else if(request.getKind() == 409) {
                        this.contactList.removeEntry(this.host.pendingRemoval);
                     } else if(request.getKind() == 410) {
                        this.contactList.removeEntryByName(request.getString((short)2));
                     } else if(request.getKind() == 413 || request.getKind() == 414) {
                        synchronized(this.host.pendingEntries) {
                           this.host.pendingEntries.removeElementAt(0);
                        }
                     }

                     MainCanvas.screenId = 10;
                     this.host.setScreen(0);
                     break;
                  case 411:
                     // The entry is held before removal so it can be re-added with its new group
                     // in property 54. addEntry is called with true, the same flag used when a
                     // reply finishes a user action.
                     currentEntry = this.host.selectedEntry;
                     if(this.contactList.removeEntry(this.host.selectedEntry)) {
                        currentEntry.setProperty(54, String.valueOf(request.getInt((short)2).intValue()));
                        this.contactList.addEntry(currentEntry, true, false);
                     } else {
                        this.contactList.setSelected(this.contactList.findContactIndex(request.getInt((short)1).intValue()));
                     }

                     this.host.setScreen(0);
                     break;
                  case 417:
                  case 703:
                  case 705:
                  case 706:
                  case 752:
                     this.host.setScreen(0);
                     // Kinds 703 and 705 also show a prompt named after request field 1. They move
                     // to screen 10 unless the current screen is already 10 or 6.
                     if(request.getKind() == 703 || request.getKind() == 705) {
                        if(MainCanvas.screenId != 10 && MainCanvas.screenId != 6) {
                           MainCanvas.screenId = 10;
                        }

                        this.host.showPrompt(request.getString((short)1));
                     }
                     break;
                  case 500:
                     // Field 1 type 2 shows the SMS confirmation and type 9 shows the mail reply.
                     // Content types 2 and 5 show "Photo Sent!" in the chat. Any other transfer
                     // finishes quietly.
                     if(request.getByte((short)1).byteValue() == 2) {
                        this.host.showMessage("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas.screenId, 20);
                     } else if(request.getByte((short)1).byteValue() == 9) {
                        this.host.showMessage(responses[i].getString((short)1), 43, "Send Mail", 0, MainCanvas.screenId, 20);
                     } else if(request.getShort((short)6) != null && (request.getShort((short)6).shortValue() == 2 || request.getShort((short)6).shortValue() == 5)) {
                        this.chatHandler.showAlert(2, request.getInt((short)5) != null?request.getInt((short)5).intValue():-1, "Photo Sent!", request.getByte((short)1).byteValue(), request.getString((short)4), "Info", request.getByte((short)3).byteValue(), request.getString((short)4), null, (short)1);
                     } else {
                        // This return skips any remaining packets in the batch and the final
                        // repaint.
                        this.responseReceived = true;
                        this.notify();
                        return;
                     }
                     break;
                  case 504:
                     if(responses[i].getString((short)1) != null) {
                        this.host.showDetail(responses[i].getString((short)1), null, 48);
                     } else {
                        this.host.showDetail(MainCanvas.textSlot1, null, 48);
                     }
                     break;
                  case 600:
                     MainCanvas.screenId = 10;
                     this.host.setScreen(this.host.progressView.getBackScreen());
                     break;
                  case 704:
                  case 753:
                     this.host.setScreen(0);
                     this.chatHandler.reset();
                     break;
                  case 800:
                     // Mode 1 keeps both strings for a later confirm action and opens a Confirm
                     // list (screen 22) that shows the server's text.
                     if(request.getByte((short)4).byteValue() == 1) {
                        MainCanvas.confirmName = request.getString((short)1);
                        MainCanvas.confirmValue = request.getString((short)2);
                        MainCanvas.dialogType = 29;
                        this.host.confirmScreen = new ListScreen(this.host, 22, "Confirm", 0);
                        this.host.confirmScreen.setMessage(responses[i].getString((short)1));
                        this.host.setScreen(22);
                     } else {
                        this.host.showMessage(responses[i].getString((short)1), 16, "Success", 0, 10, 20);
                     }
                     break;
                  case 900:
                     this.host.showMessage(responses[i].getString((short)1), 16, "Success", 0, 10, 20);
                     break;
                  case 904:
                     this.host.setScreen(0);
                     MainCanvas.screenId = 15;
                     break;
                  case 907:
                     // Phase 3 means a network was being switched off. The current step says which
                     // one: 85 is MSN, 86 is Yahoo!, 87 is Google Talk and 88 is AIM. After that
                     // the settings flow ends in phase 4.
                     if(this.host.phase == 3) {
                        if(this.host.step == 85) {
                           MainCanvas.msnOn = false;
                        }

                        if(this.host.step == 86) {
                           MainCanvas.yahooOn = false;
                        }

                        if(this.host.step == 87) {
                           MainCanvas.gtalkOn = false;
                        }

                        if(this.host.step == 88) {
                           MainCanvas.aimOn = false;
                        }

                        this.host.phase = 4;
                        this.host.updateMenus();
                        break;
                     }

                     // Any network account field present in the settings packet that was sent back
                     // marks that network as on: 15 is MSN, 18 is Yahoo!, 24 is Google Talk and 21
                     // is AIM.
                     if(request.getString((short)15) != null) {
                        MainCanvas.msnOn = true;
                     }

                     if(request.getString((short)18) != null) {
                        MainCanvas.yahooOn = true;
                     }

                     if(request.getString((short)24) != null) {
                        MainCanvas.gtalkOn = true;
                     }

                     if(request.getString((short)21) != null) {
                        MainCanvas.aimOn = true;
                     }

                     // Phase 0 hands control to the host's mode 3. Any other phase ends the flow
                     // in phase 4 on screen 10.
                     if(this.host.phase == 0) {
                        this.host.setMode(3);
                        break;
                     }

                     this.host.phase = 4;
                     MainCanvas.screenId = 10;
                     this.host.updateMenus();
                     break;
                  case 908:
                     this.host.showMessage("Your password has been changed.", 34, "Success", 26, 10, 20);
                     // Keeps the new pair in memory so it can be restored if reading the rewritten
                     // store fails, the same fallback login uses.
                     String[] changed = new String[]{credentials[0], request.getString((short)2)};
                     saveCredentials(credentials[0], request.getString((short)2));
                     if(!loadCredentials()) {
                        credentials = changed;
                     }
                     break;
                  case 910:
                     // Reads the type byte from this.pendingRequest, the same object held in
                     // request. Type 2 has no slot of its own and only chooses detail screen 44.
                     switch(this.pendingRequest.getField((short)1).getByte()) {
                     case 1:
                        MainCanvas.textSlot1 = responses[i].getString((short)1);
                        break;
                     case 3:
                        MainCanvas.textSlot3 = responses[i].getString((short)1);
                        break;
                     case 4:
                        MainCanvas.textSlot4 = responses[i].getString((short)1);
                        break;
                     case 5:
                        MainCanvas.textSlot5 = responses[i].getString((short)1);
                        break;
                     case 6:
                        MainCanvas.textSlot6 = responses[i].getString((short)1);
                        break;
                     default:
                        break;
                     }

                     this.host.showDetail(responses[i].getString((short)1), null, this.pendingRequest.getField((short)1).getByte().byteValue() == 2 ? 44 : 48);
                     break;
                  default:
                     break;
                  }

                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 3:
               // Kind 3 answers a connection test. From screen 42 or 13, the working mode, host
               // and port are saved to settings 10, 1 and 2. The next screen is 15 with automatic
               // sign-in, or 43 without it, and the test connection is closed.
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  if(MainCanvas.screenId == 42 || MainCanvas.screenId == 13) {
                     this.host.progressView.hide();
                     this.host.setScreen(0);
                     MainCanvas.setSetting(10, Main.connectionMode);
                     MainCanvas.setStringSetting(1, ServerConnection.gatewayHost);
                     MainCanvas.setStringSetting(2, ServerConnection.gatewayPort);
                     if(MainCanvas.autoSignIn) {
                        MainCanvas.screenId = 15;
                     } else {
                        MainCanvas.screenId = 43;
                     }

                     this.connection.disconnect();
                     this.connection = null;
                  }

                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 5:
               // Notices are stored for the host to show and do not finish the pending request.
               MainCanvas.noticeText = responses[i].getString((short)2);
               MainCanvas.noticeType = responses[i].getByte((short)3);
               break;
            case 6:
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  this.host.progressView.hide();
                  // Request field 1 picks the form to open: 1 is room search, 2 is room creation,
                  // 4 is a call and 5 is registration help. Reply field 1 is the form's content.
                  // Other values open no new form, but the request still finishes.
                  if(request.getInt((short)1).intValue() == 1) {
                     this.host.form = new Form("Search Room", 35, responses[i].getString((short)1));
                     MainCanvas.screenId = 35;
                  } else if(request.getInt((short)1).intValue() == 2) {
                     this.host.form = new Form("Create Room", 12, responses[i].getString((short)1));
                     MainCanvas.screenId = 12;
                  } else if(request.getInt((short)1).intValue() == 4) {
                     this.host.form = new Form("Make Call", 18, responses[i].getString((short)1));
                     MainCanvas.screenId = 18;
                  } else if(request.getInt((short)1).intValue() == 5) {
                     this.host.form = new Form("Registration Help?", 36, responses[i].getString((short)1));
                     MainCanvas.screenId = 36;
                  }

                  this.host.setScreen(0);
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 201:
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  // Kind 201 is the login challenge. It keeps the session id from field 2, then
                  // queues the kind 202 hash of credentials[1] with the challenge in field 1. The
                  // queued packet goes out on the next loop of run.
                  ServerConnection.sessionId = responses[i].getString((short)2);
                  this.host.progressView.show("Logging in...");
                  this.sendPasswordHash(credentials[1], responses[i].getString((short)1));
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 203:
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  // Kind 203 accepts the login. Each network byte means: nonzero is on, and 2 is
                  // also linked. For example, byte 6 equal to 1 turns MSN on without linking it,
                  // and 2 does both. Google Talk's byte 17 is optional.
                  this.loggedIn = true;
                  MainCanvas.userId = responses[i].getString((short)1);
                  MainCanvas.premium = responses[i].getByte((short)2).byteValue() != 0;
                  MainCanvas.msnOn = responses[i].getByte((short)6).byteValue() != 0;
                  MainCanvas.msnLinked = responses[i].getByte((short)6).byteValue() == 2;
                  if(responses[i].getByte((short)17) != null) {
                     MainCanvas.gtalkOn = responses[i].getByte((short)17).byteValue() != 0;
                     MainCanvas.gtalkLinked = responses[i].getByte((short)17).byteValue() == 2;
                  }

                  MainCanvas.yahooOn = responses[i].getByte((short)8).byteValue() != 0;
                  MainCanvas.yahooLinked = responses[i].getByte((short)8).byteValue() == 2;
                  MainCanvas.aimOn = responses[i].getByte((short)7).byteValue() != 0;
                  MainCanvas.aimLinked = responses[i].getByte((short)7).byteValue() == 2;
                  MainCanvas.balanceLabel = responses[i].getString((short)11);
                  MainCanvas.balanceText = responses[i].getString((short)12);
                  MainCanvas.balanceMessage = responses[i].getString((short)13);
                  if(MainCanvas.balanceMessage != null) {
                     MainCanvas.balanceId = responses[i].getInt((short)14);
                  }

                  // The roster and all catalog vectors filled by kind 911 answers are emptied, so
                  // a new login does not keep items from an earlier session.
                  this.host.roster.clear();
                  MainCanvas.type9Items.removeAllElements();
                  MainCanvas.type6Items.removeAllElements();
                  MainCanvas.type10Items.removeAllElements();
                  MainCanvas.type11Items.removeAllElements();
                  MainCanvas.type12Items.removeAllElements();
                  MainCanvas.type13Items.removeAllElements();
                  MainCanvas.type14Items.removeAllElements();
                  MainCanvas.type8Items.removeAllElements();
                  MainCanvas.amountLabel = "Amount (" + MainCanvas.balanceLabel + ")";
                  // Field 4 says how to read field 3: type 1 stores it as the balance amount, and
                  // any other type stores it as a suffix.
                  if(responses[i].getString((short)3) != null) {
                     MainCanvas.currencyType = responses[i].getByte((short)4);
                     if(MainCanvas.currencyType == 1) {
                        MainCanvas.balanceAmount = responses[i].getString((short)3);
                     } else {
                        MainCanvas.balanceSuffix = responses[i].getString((short)3);
                     }
                  }

                  // A changed room version in field 16 is saved to int setting 12, and the static
                  // Roster is cleared and refreshed.
                  if(responses[i].getInt((short)16) != null && MainCanvas.roomVersion != responses[i].getInt((short)16).intValue()) {
                     MainCanvas.roomVersion = responses[i].getInt((short)16).intValue();
                     MainCanvas.setSetting(12, MainCanvas.roomVersion);
                     Roster.clear();
                     Roster.refresh();
                  }

                  this.host.progressView.show("Downloading contact list...");
                  // Login continues with the kind 400 contact list request. run allows 90 seconds
                  // instead of 60 for its answers.
                  this.sendEmptyCommand((short)400);
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 207:
               // Field 2 equal to 1 links the network named in field 1: 2 is MSN, 4 is Yahoo!, 6
               // is Google Talk and 3 is AIM. Any other value unlinks a network that is linked
               // now, clears its contacts' linked state through setLinked and shows field 3 on
               // screen 21.
               if(responses[i].getByte((short)2).byteValue() == 1) {
                  if(responses[i].getByte((short)1).byteValue() == 2) {
                     MainCanvas.msnLinked = true;
                  } else if(responses[i].getByte((short)1).byteValue() == 4) {
                     MainCanvas.yahooLinked = true;
                  } else if(responses[i].getByte((short)1).byteValue() == 6) {
                     MainCanvas.gtalkLinked = true;
                  } else if(responses[i].getByte((short)1).byteValue() == 3) {
                     MainCanvas.aimLinked = true;
                  }
               } else {
                  if(MainCanvas.msnLinked && responses[i].getByte((short)1).byteValue() == 2) {
                     this.host.networkScreen = new ListScreen(this.host, 21, "MSN", 0);
                     this.contactList.setLinked(1, false);
                     MainCanvas.msnLinked = false;
                  } else if(MainCanvas.yahooLinked && responses[i].getByte((short)1).byteValue() == 4) {
                     this.host.networkScreen = new ListScreen(this.host, 21, "Yahoo!", 0);
                     this.contactList.setLinked(2, false);
                     MainCanvas.yahooLinked = false;
                  } else if(MainCanvas.gtalkLinked && responses[i].getByte((short)1).byteValue() == 6) {
                     this.host.networkScreen = new ListScreen(this.host, 21, "MSN", 0);
                     this.contactList.setLinked(4, false);
                     MainCanvas.gtalkLinked = false;
                  } else if(MainCanvas.aimLinked && responses[i].getByte((short)1).byteValue() == 3) {
                     this.host.networkScreen = new ListScreen(this.host, 21, "AIM", 0);
                     this.contactList.setLinked(3, false);
                     MainCanvas.aimLinked = false;
                  }

                  this.host.networkScreen.setText(responses[i].getString((short)3));
                  this.host.setScreen(21);
               }
               break;
            case 301:
               // Kind 301 ends the session. It is what the server sends, and also what run makes
               // up itself when a socket request gets no answer. When logged in, it closes the
               // connection and restores the saved mode, shows the text and returns home. The
               // request counts as finished either way.
               if(this.loggedIn) {
                  this.waitingForReconnect = false;
                  this.host.progressView.hide();
                  if(this.connection != null) {
                     this.connection.disconnect();
                     this.connection = null;
                     Main.connectionMode = MainCanvas.getIntSetting(10);
                  }

                  this.loggedIn = false;
                  this.host.showMessage(responses[i].getString((short)1), MainCanvas.dialogType, "Error", -1, MainCanvas.screenId, 21);
                  this.host.display.setCurrent(this.host);
                  this.host.showHome();
               }

               this.responseReceived = true;
               this.notify();
               break;
            case 401: {
               // Kind 401 is a contact group. A matching 408 request adds it through the path that
               // finishes a user action. A matching answer to any other request adds the group
               // only if no group with that id exists yet. An unsolicited one is always added.
               Entry entry = new Entry(responses[i].getString((short)2), responses[i].getInt((short)1).intValue(), false, 0);
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  if(request != null && request.getKind() == 408) {
                     MainCanvas.screenId = 10;
                     this.host.setScreen(0);
                     this.host.progressView.hide();
                     this.contactList.addEntry(entry, true, false);
                     this.responseReceived = true;
                     this.notify();
                  } else if(this.contactList.findGroupIndex(entry.id) == -1) {
                     this.contactList.addEntry(entry, false, false);
                  }
                  break;
               }

               this.contactList.addEntry(entry, true, false);
               break;
            }
            case 402: {
               boolean propertySet = false;
               // Copies the kind 402 contact fields into entry properties. Field 1 becomes
               // property 53, field 2 (the group) becomes 54, field 3 becomes 4 and field 8
               // becomes 1. Each network account goes into its own property pair, and missing
               // presence bytes become 99.
               contactEntry = new Entry(null, 99, -1, 0);
               contactEntry.setProperty(53, String.valueOf(responses[i].getInt((short)1)));
               if(responses[i].getInt((short)2) != null) {
                  contactEntry.setProperty(54, String.valueOf(responses[i].getInt((short)2)));
               }

               if(responses[i].getString((short)3) != null) {
                  contactEntry.setProperty(4, responses[i].getString((short)3));
               }

               if(responses[i].getString((short)8) != null) {
                  contactEntry.setProperty(1, responses[i].getString((short)8));
               }

               // Property 69 takes the value of the first network present
               if(responses[i].getString((short)12) != null) {
                  contactEntry.setProperty(57, responses[i].getString((short)12));
                  contactEntry.setProperty(58, String.valueOf(responses[i].getByte((short)13).byteValue()));
                  // propertySet makes property 69 take the presence of the first account found,
                  // checked in the order field 12, 14, 18, 22, 16. For example, a contact with
                  // accounts only in fields 18 and 16 gets the field 18 presence.
                  if(!propertySet) {
                     contactEntry.setProperty(69, String.valueOf(contactEntry.primaryPresence));
                     propertySet = true;
                  }
               }

               if(responses[i].getString((short)14) != null) {
                  contactEntry.setProperty(59, responses[i].getString((short)14));
                  contactEntry.setProperty(60, String.valueOf(responses[i].getByte((short)15) != null?responses[i].getByte((short)15).byteValue():99));
                  if(!propertySet) {
                     contactEntry.setProperty(69, String.valueOf(contactEntry.secondaryPresence));
                     propertySet = true;
                  }
               }

               if(responses[i].getString((short)18) != null) {
                  contactEntry.setProperty(75, responses[i].getString((short)18));
                  contactEntry.setProperty(76, String.valueOf(responses[i].getByte((short)19) != null?responses[i].getByte((short)19).byteValue():99));
                  if(!propertySet) {
                     contactEntry.setProperty(69, String.valueOf(contactEntry.tertiaryPresence));
                     propertySet = true;
                  }
               }

               if(responses[i].getString((short)22) != null) {
                  contactEntry.setProperty(79, responses[i].getString((short)22));
                  contactEntry.setProperty(80, String.valueOf(responses[i].getByte((short)23) != null?responses[i].getByte((short)23).byteValue():99));
                  if(!propertySet) {
                     contactEntry.setProperty(69, String.valueOf(contactEntry.quaternaryPresence));
                     propertySet = true;
                  }
               }

               if(responses[i].getString((short)16) != null) {
                  contactEntry.setProperty(77, responses[i].getString((short)16));
                  contactEntry.setProperty(78, String.valueOf(responses[i].getByte((short)17) != null?responses[i].getByte((short)17).byteValue():99));
                  if(!propertySet) {
                     contactEntry.setProperty(69, String.valueOf(contactEntry.quinaryPresence));
                  }
               }

               // Only a matching 405, 407 or 413 request finishes here. A 407 first removes the
               // selected entry being edited, and a 413 removes the head of pendingEntries.
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)
                     && (request.getKind() == 405 || request.getKind() == 407 || request.getKind() == 413)) {
                  this.host.progressView.hide();
                  this.host.setScreen(0);
                  if(request.getKind() == 407) {
                     this.contactList.removeEntry(this.host.selectedEntry);
                  }

                  if(request.getKind() == 413) {
                     synchronized(this.host.pendingEntries) {
                        this.host.pendingEntries.removeElementAt(0);
                     }
                  }

                  this.contactList.addEntry(contactEntry, true, false);
                  if(this.chatHandler.getSelected() == -1) {
                     MainCanvas.screenId = 10;
                  } else {
                     MainCanvas.screenId = 6;
                     // If the selected chat tab is talking to this contact, it gets the new entry
                     // so its data stays current.
                     if(this.chatHandler.getTab(this.chatHandler.getSelected()).getName() != null && this.chatHandler.getTab(this.chatHandler.getSelected()).getName().equals(contactEntry.name)) {
                        this.chatHandler.getTab(this.chatHandler.getSelected()).setEntry(contactEntry);
                     }
                  }

                  // Clearing the local request stops any later packet in the same batch from being
                  // treated as an answer to this request.
                  request = null;
                  this.responseReceived = true;
                  this.notify();
                  break;
               }

               int foundIndex;
               // An unsolicited contact replaces any existing entry that has the same contact id,
               // so repeated updates do not create duplicates.
               if((foundIndex = this.contactList.findContactIndex(responses[i].getInt((short)1).intValue())) != -1) {
                  this.contactList.removeEntry(this.contactList.entryAt(foundIndex));
               }

               this.contactList.addEntry(contactEntry, false, false);
               break;
            }
            case 403:
               // Kind 403 ends the contact list download. It resets the selection and chat tab,
               // saves the connection mode if int setting 10 is still -1, and turns on keep-alives
               // in run.
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  this.host.progressView.hide();
                  this.host.setScreen(0);
                  this.contactList.setSelected(0);
                  this.chatHandler.select(-1);
                  this.host.setMode(0);
                  if(MainCanvas.getIntSetting(10) == -1) {
                     MainCanvas.setSetting(10, Main.connectionMode);
                  }

                  this.waitingForReconnect = true;
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 404:
               // Missing presence bytes are passed as -1. Fields are passed in the order 2, 3, 5,
               // 4, 7.
               this.contactList.setPresence(responses[i].getInt((short)1).intValue(), responses[i].getByte((short)2) != null?responses[i].getByte((short)2).byteValue():-1, responses[i].getByte((short)3) != null?responses[i].getByte((short)3).byteValue():-1, responses[i].getByte((short)5) != null?responses[i].getByte((short)5).byteValue():-1, responses[i].getByte((short)4) != null?responses[i].getByte((short)4).byteValue():-1, responses[i].getByte((short)7) != null?responses[i].getByte((short)7).byteValue():-1);
               break;
            case 412:
               synchronized(this.host.pendingEntries) {
                  // Kind 412 stores the two strings as a pair at the end of pendingEntries. 413
                  // and 414 replies remove pairs from the front, oldest first.
                  String[] pending = new String[]{responses[i].getString((short)1), responses[i].getString((short)2)};
                  this.host.pendingEntries.addElement(pending);
               }
               break;
            case 416: {
               this.host.progressView.hide();
               this.host.listScreen = new ListScreen(this.host, 34, "Blocked Users", 29);
               int end;
               // Names are separated by ';'
               for(int start = 0; responses[i].getString((short)2) != null && start < responses[i].getString((short)2).length(); start = end + 1) {
                  end = responses[i].getString((short)2).indexOf(";", start);
                  this.host.listScreen.addItem(-1, responses[i].getString((short)2).substring(start, end), (byte)1, null, -1);
               }

               if(this.host.listScreen.itemCount() == 0) {
                  this.host.showMessage("Your block list is empty.", MainCanvas.dialogType, "Error", 3, MainCanvas.screenId, 21);
               } else {
                  this.host.setScreen(34);
               }

               this.responseReceived = true;
               this.notify();
               break;
            }
            case 500:
               // A destination type in field 3 other than 2 or 3 is a private message, alerted as
               // type 1 with the optional chat id. Types 2 and 3 are group messages, alerted as
               // type 4 when field 9 is present and with field 4 as the group.
               if(responses[i].getByte((short)3).byteValue() != 3 && responses[i].getByte((short)3).byteValue() != 2) {
                  this.chatHandler.showAlert(1, responses[i].getInt((short)5) != null?responses[i].getInt((short)5).intValue():-1, responses[i].getString((short)8), responses[i].getByte((short)1).byteValue(), responses[i].getString((short)2), responses[i].getString((short)2), responses[i].getByte((short)3).byteValue(), null, responses[i].getString((short)11), responses[i].getShort((short)6).shortValue());
                  break;
               }

               this.chatHandler.showAlert(responses[i].getByte((short)9) != null?4:1, -1, responses[i].getString((short)8), responses[i].getByte((short)1).byteValue(), null, responses[i].getString((short)2), responses[i].getByte((short)3).byteValue(), responses[i].getString((short)4), responses[i].getString((short)11), responses[i].getShort((short)6).shortValue());
               break;
            case 502:
               // Message packets are handed to the host while holding its messageLock.
               synchronized(this.host.messageLock) {
                  this.host.handleMessagePacket(responses[i]);
               }
               break;
            case 503:
               MainCanvas.balanceId = responses[i].getInt((short)1);
               break;
            case 701:
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  // When the room request had a filter, each room packet is kept raw in
                  // roomResults. Otherwise it becomes a list item whose suffix is built from
                  // fields 4 and 3, for example "(5/25)".
                  if(request.getKind() == 700 && request.getString((short)3) != null) {
                     this.host.roomResults.addElement(responses[i]);
                     break;
                  }

                  // Reuses the current list while it is the rooms list (type 7), so every packet
                  // in the answer adds to the same screen.
                  if(this.host.listScreen == null || this.host.listScreen.screenType != 7) {
                     this.host.listScreen = new ListScreen(this.host, 7, "Chat Rooms", 0);
                  }

                  this.host.listScreen.addItem(40, responses[i].getString((short)1), (byte)1, "(" + responses[i].getInt((short)4) + "/" + responses[i].getInt((short)3) + ")", -1);
               }
               break;
            case 702:
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  this.host.progressView.hide();
                  // Kind 702 closes a room listing. Field 1 is the page count. For example, page 2
                  // of 3 gets the title "Chat Rooms (2/3)", a blank separator, "Next" and
                  // "Previous".
                  if(request.getKind() == 700 && request.getString((short)3) != null) {
                     this.host.showRoomResults();
                  } else {
                     if(this.host.listScreen == null || this.host.listScreen.itemCount() == 0) {
                        this.host.showMessage("No chat rooms found.", MainCanvas.dialogType, "Error", 7, MainCanvas.screenId, 21);
                        this.host.repaint();
                        this.responseReceived = true;
                        this.notify();
                        // Returns right after the "no rooms" message and skips the rest of the
                        // batch. It repaints here because the final repaint is skipped.
                        return;
                     }

                     this.host.listScreen.title = "Chat Rooms (" + MainCanvas.roomPage + "/" + responses[i].getByte((short)1).byteValue() + ")";
                     if(MainCanvas.roomPage < responses[i].getByte((short)1).byteValue() || MainCanvas.roomPage > 1) {
                        this.host.listScreen.addItem(-1, null, (byte)1, null, -1);
                     }

                     if(MainCanvas.roomPage < responses[i].getByte((short)1).byteValue()) {
                        this.host.listScreen.addItem(-1, "Next", (byte)1, null, 4);
                     }

                     if(MainCanvas.roomPage > 1) {
                        this.host.listScreen.addItem(-1, "Previous", MainCanvas.roomPage == 1 ? (byte)2 : (byte)1, null, 5);
                     }
                  }

                  MainCanvas.screenId = 10;
                  this.host.setScreen(7);
                  if(responses[i].getString((short)2) != null) {
                     this.host.showMessage(responses[i].getString((short)2), 43, "Info", this.host.getCurrentScreen(), MainCanvas.screenId, 20);
                  }

                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 708:
            case 755: {
               this.host.progressView.hide();
               int adminStart = 0;
               // MainCanvas.dialogType chooses the list screen for the participant list: 39 is
               // kick (30), 41 is private chat (31), 42 is add contact (35), 44 is emote target
               // (33) and 40 is view profile (33).
               if(MainCanvas.dialogType == 39) {
                  this.host.listScreen = new ListScreen(this.host, 30, "Kick User", 0);
                  this.host.setScreen(30);
               } else if(MainCanvas.dialogType != 40 && MainCanvas.dialogType != 44) {
                  if(MainCanvas.dialogType == 41) {
                     this.host.listScreen = new ListScreen(this.host, 31, "Private Chat", 0);
                     this.host.setScreen(31);
                  } else if(MainCanvas.dialogType == 42) {
                     this.host.listScreen = new ListScreen(this.host, 35, "Add to Contact List", 0);
                     this.host.setScreen(35);
                  }
               } else {
                  if(MainCanvas.dialogType == 44) {
                     this.host.listScreen = new ListScreen(this.host, 33, "Emote Target", 0);
                  } else {
                     this.host.listScreen = new ListScreen(this.host, 33, "View User\'s Profile", 0);
                  }

                  this.host.setScreen(33);
               }

               Vector admins = new Vector();
               int adminEnd;
               // Field 3 holds the admin names, each ending with ';', for example "x;y;". They are
               // gathered first so that each user in field 2 can be compared against them.
               for(; responses[i].getString((short)3) != null && adminStart < responses[i].getString((short)3).length(); adminStart = adminEnd + 1) {
                  adminEnd = responses[i].getString((short)3).indexOf(";", adminStart);
                  admins.addElement(responses[i].getString((short)3).substring(adminStart, adminEnd));
               }

               int userEnd;
               for(int userStart = 0; responses[i].getString((short)2) != null && userStart < responses[i].getString((short)2).length(); userStart = userEnd + 1) {
                  userEnd = responses[i].getString((short)2).indexOf(";", userStart);
                  String userName = responses[i].getString((short)2).substring(userStart, userEnd);
                  // The user's own name is left out only of the add-to-contacts screen (35).
                  if(userName.equals(credentials[0])) {
                     if(this.host.getCurrentScreen() != 35) {
                        this.host.listScreen.addItem(-1, userName, (byte)1, null, -1);
                     }
                  } else {
                     this.host.listScreen.addItem(-1, userName, (byte)1, null, -1);
                  }

                  for(int adminIndex = 0; adminIndex < admins.size(); ++adminIndex) {
                     if(userName.equals(admins.elementAt(adminIndex).toString())) {
                        // Tags the item just added for this user, so it assumes that user was
                        // actually added to the list.
                        this.host.listScreen.setItemSuffix(this.host.listScreen.itemCount() - 1, "(Admin)");
                        break;
                     }
                  }
               }

               // An add-to-contacts list with one item or none counts as empty. The private chat
               // screen gets an extra numbered "Enter Username" item and a blank numbered item
               // after the names.
               if(this.host.getCurrentScreen() == 35 && this.host.listScreen.itemCount() <= 1) {
                  this.host.showMessage("The chat room is empty.", MainCanvas.dialogType, "Error", 0, MainCanvas.screenId, 21);
               } else if(this.host.getCurrentScreen() == 31) {
                  this.host.listScreen.addNumberedItem(-1, 0, "Enter Username", (byte)1, null);
                  this.host.listScreen.addNumberedItem(-1, 1, null, (byte)1, null);
               }

               this.responseReceived = true;
               this.notify();
               break;
            }
            case 750:
               // A kind 750 answer to a matching 751 request opens the chat without field 2 and
               // finishes the request. An unsolicited one opens a chat with field 2 as its second
               // argument.
               if(request != null && request.getKind() == 751 && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  this.host.progressView.hide();
                  this.chatHandler.openChat(responses[i].getString((short)1), null);
                  this.responseReceived = true;
                  this.notify();
               } else {
                  this.chatHandler.openChat(responses[i].getString((short)1), responses[i].getString((short)2));
               }

               this.host.setScreen(0);
               break;
            case 906:
               if(request != null && (responses[i].getId() == request.getId() || responses[i].getId() <= 0)) {
                  // The whole settings packet is kept so that sendSettingsRequest can send it back
                  // as kind 907.
                  this.host.accountSettings = responses[i];
                  // The setup step picks the network whose form opens: 85 is MSN (field 15), 86 is
                  // Yahoo! (18), 88 is AIM (21) and 87 is Google Talk (24). A stored account fills
                  // the form.
                  if(this.host.step == 85) {
                     this.host.setupForm = new Form("MSN Setup", 22, "MSN");
                     if(responses[i].getString((short)15) != null) {
                        this.host.setupForm.setValue(responses[i].getString((short)15), null);
                     }
                  } else if(this.host.step == 86) {
                     this.host.setupForm = new Form("Yahoo! Setup", 22, "Yahoo!");
                     if(responses[i].getString((short)18) != null) {
                        this.host.setupForm.setValue(responses[i].getString((short)18), null);
                     }
                  } else if(this.host.step == 88) {
                     this.host.setupForm = new Form("AIM Setup", 22, "AIM");
                     if(responses[i].getString((short)21) != null) {
                        this.host.setupForm.setValue(responses[i].getString((short)21), null);
                     }
                  } else if(this.host.step == 87) {
                     this.host.setupForm = new Form("Gtalk Setup", 22, "Google Talk");
                     if(responses[i].getString((short)24) != null) {
                        this.host.setupForm.setValue(responses[i].getString((short)24), null);
                     }
                  }

                  MainCanvas.screenId = 22;
                  this.host.setScreen(0);
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 911: {
               // Kind 911 is a catalog item. Field 1 is its category. Categories 1 to 5 go into
               // the host's numbered lists. Categories 6 and 8 to 14 go into MainCanvas vectors.
               // Any other category builds an item and drops it.
               int category = responses[i].getInt((short)1).intValue();
               switch(category) {
               case 1:
                  synchronized(this.host.categoryOneList) {
                     this.host.categoryOneList.addNumberedItem(-1, responses[i].getInt((short)2).intValue(), responses[i].getString((short)3).toString(), (byte)1, responses[i].getString((short)4).toString());
                  }
                  break;
               case 2:
                  synchronized(this.host.categoryTwoList) {
                     this.host.categoryTwoList.addNumberedItem(-1, responses[i].getInt((short)2).intValue(), responses[i].getString((short)3).toString(), (byte)1, responses[i].getString((short)4).toString());
                  }
                  break;
               case 3:
                  synchronized(this.host.categoryThreeList) {
                     this.host.categoryThreeList.addNumberedItem(-1, responses[i].getInt((short)2).intValue(), responses[i].getString((short)3).toString(), (byte)1, responses[i].getString((short)4).toString());
                  }
                  break;
               case 4:
                  synchronized(this.host.categoryFourList) {
                     this.host.categoryFourList.addNumberedItem(-1, responses[i].getInt((short)2).intValue(), responses[i].getString((short)3).toString(), (byte)1, responses[i].getString((short)4).toString());
                  }
                  break;
               case 5:
                  synchronized(this.host.categoryFiveList) {
                     this.host.categoryFiveList.addNumberedItem(-1, responses[i].getInt((short)2).intValue(), responses[i].getString((short)3).toString(), (byte)1, responses[i].getString((short)4).toString());
                  }
                  break;
               default: {
                  ListItem item = new ListItem(-1, responses[i].getString((short)3).toString(), (byte)1, null, responses[i].getInt((short)2), responses[i].getString((short)4).toString());
                  if(category == 9) {
                     synchronized(MainCanvas.type9Items) {
                        MainCanvas.type9Items.addElement(item);
                     }
                  } else if(category == 6) {
                     synchronized(MainCanvas.type6Items) {
                        MainCanvas.type6Items.addElement(item);
                     }
                  } else if(category == 10) {
                     synchronized(MainCanvas.type10Items) {
                        MainCanvas.type10Items.addElement(item);
                     }
                  } else if(category == 11) {
                     synchronized(MainCanvas.type11Items) {
                        MainCanvas.type11Items.addElement(item);
                     }
                  } else if(category == 12) {
                     synchronized(MainCanvas.type12Items) {
                        MainCanvas.type12Items.addElement(item);
                     }
                  } else if(category == 13) {
                     synchronized(MainCanvas.type13Items) {
                        MainCanvas.type13Items.addElement(item);
                     }
                  } else if(category == 14) {
                     synchronized(MainCanvas.type14Items) {
                        MainCanvas.type14Items.addElement(item);
                     }
                  } else if(category == 8) {
                     synchronized(MainCanvas.type8Items) {
                        MainCanvas.type8Items.addElement(item);
                     }
                  }
                  break;
               }
               }
               break;
            }
            case 912:
               // Saves the number from field 1 to int setting 14, which login reports back, then
               // stores the data in field 2 and reloads it.
               MainCanvas.setSetting(14, responses[i].getInt((short)1).intValue());
               MainCanvas.storeBytes(responses[i].getBytes((short)2));
               MainCanvas.loadStoredData();
               break;
            case 914:
               synchronized(Roster.lock) {
                  // Adds the entry and redraws the roster together under Roster.lock, then
                  // finishes the pending request.
                  Roster.addEntryWithData(responses[i].getString((short)1), responses[i].getString((short)2), responses[i].getString((short)3), responses[i].getBytes((short)4));
                  this.host.refreshRoster();
               }

               this.responseReceived = true;
               this.notify();
               break;
            case 915:
               Roster.refresh();
               break;
            case 916:
               this.host.showPopup(responses[i].getString((short)1), responses[i].getString((short)2));
               break;
            default:
               break;
            }
         }
      } else if(request != null) {
         // A null batch while a request is pending means the transport gave no usable answer. The
         // progress view is hidden and the connection help text is shown.
         this.host.progressView.hide();
         this.host.showMessage("Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.dialogType, "Error", this.host.progressView.getBackScreen(), MainCanvas.screenId, 21);
      }

      this.host.repaint();
   }

   /**
    * Called when processResponses throws. It shows the reason and, if logged in, closes the
    * connection and restores the saved mode, then resets the host and returns home. loggedIn stays
    * true when the user was not logged in.
    */
   public void handleDisconnect(String reason) {
      this.host.progressView.hide();
      this.host.showMessage("Unexpected disconnection. Please reconnect." + reason, MainCanvas.dialogType, "Error", -1, MainCanvas.screenId, 21);
      if(this.loggedIn) {
         if(this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
            Main.connectionMode = MainCanvas.getIntSetting(10);
         }

         this.loggedIn = false;
      }

      this.host.reset();
      this.host.showHome();
      this.host.repaint();
   }

   /**
    * Runs forever. Each loop sends one packet (a queued one or a keep-alive), handles its answer,
    * then increments sequence. Any failure becomes a kind 0 error packet for processResponses.
    */
   public void run() {
      long lastSent = 0L;
      short sequence = 0;

      while(true) {
         synchronized(this.outbox) {
            if(this.outbox.isEmpty()) {
               // Idle: send a keep-alive once the interval has passed
               if(!this.waitingForReconnect || System.currentTimeMillis() - lastSent <= (Main.connectionMode == Main.httpMode?5000:60000)) {
                  try {
                     this.outbox.wait(1000L);
                  } catch (Exception e) {
                  }
                  continue;
               }

               if(Main.connectionMode == Main.httpMode) {
                  // The HTTP keep-alive is a null request, so the dispatch only polls the server.
                  // In socket mode a kind 2 packet is sent.
                  this.pendingRequest = null;
               } else if(Main.connectionMode == Main.socketMode) {
                  this.pendingRequest = new Packet((short)2);
                  // Packet ids come from sequence % Short.MAX_VALUE + 1, so they stay above zero
                  // and never collide with the ≤0 ids used for unsolicited answers. For example,
                  // sequence 0 gives id 1, 32766 gives 32767, and 32767 gives 1 again.
                  this.pendingRequest.setId((short)(sequence % Short.MAX_VALUE + 1));
               }
            } else {
               this.pendingRequest = (Packet)this.outbox.firstElement();
               this.pendingRequest.setId((short)(sequence % Short.MAX_VALUE + 1));
               this.outbox.removeElementAt(0);
            }
         }

         // Cleared before sending, so any true value seen later comes from this request's own
         // answer.
         this.responseReceived = false;

         try {
            if(!this.ensureConnection()) {
               throw new Exception("Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone.");
            }

            // Holding this object's monitor keeps processResponses, which is synchronized, from
            // running in the middle of a dispatch. The wait calls below release the monitor, so
            // another thread can deliver answers then.
            synchronized(this) {
               Packet[] received;
               if(this.pendingRequest != null && this.pendingRequest.getKind() == 999) {
                  received = this.connection.fetchImage(this.pendingRequest);
               } else {
                  received = this.connection.dispatch(this.pendingRequest);
               }

               // Image requests (999 and 998) do not reset the keep-alive timer.
               if(this.pendingRequest == null || this.pendingRequest.getKind() != 999 && this.pendingRequest.getKind() != 998) {
                  lastSent = System.currentTimeMillis();
               }

               // In socket mode a null result means the answer comes later from another thread,
               // which calls processResponses or signalWaiter. Kind 400 gets 90 seconds because
               // the contact list can take longer.
               if(Main.connectionMode == Main.socketMode && received == null) {
                  try {
                     if(this.pendingRequest.getKind() == 400) {
                        this.wait(90000L);
                     } else {
                        this.wait(60000L);
                     }
                  } catch (Exception e) {
                  }

                  if(!this.responseReceived) {
                     // No answer within the timeout is handled as a server logout (kind 301). The
                     // message includes the request kind, for example "...reconnect.400".
                     Packet lostPacket = new Packet((short)301);
                     lostPacket.add(new Field((short)1, "Connection to server is lost. Please reconnect." + this.pendingRequest.getKind()));

                     try {
                        this.processResponses(new Packet[]{lostPacket});
                     } catch (Exception e) {
                        this.handleDisconnect(e.getMessage());
                     }
                  }
               } else {
                  try {
                     this.processResponses(received);
                  } catch (Exception e) {
                     this.handleDisconnect(e.getMessage());
                  }
               }
            }
         } catch (Exception e) {
            // Connect and dispatch failures become a kind 0 error packet carrying the exception
            // message. The request-specific error handling then runs as if the server had sent it.
            Packet errorPacket = new Packet((short)0);
            errorPacket.add(new Field((short)2, e.getMessage()));

            try {
               this.processResponses(new Packet[]{errorPacket});
            } catch (Exception e1) {
               this.handleDisconnect(e.getMessage());
            }
         }

         // The short counter overflows when it is incremented past Short.MAX_VALUE.
         ++sequence;
      }
   }

   static {
      // Registers the class with CalraRel under "et", the same name the record store calls use,
      // and sets the static fields to their starting values.
      CalraRel.classLoaded("et");
      credentials = new String[2];
      readStore = null;
      writeStore = null;
      credentialsValid = true;
      reader = null;
      buffer = null;
      writer = null;
      contactEntry = null;
      currentEntry = null;
   }

   /**
    * Repeats the static initializer, so credentials becomes a new empty pair and credentialsValid
    * is true again.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("et");
      credentials = new String[2];
      readStore = null;
      writeStore = null;
      credentialsValid = true;
      reader = null;
      buffer = null;
      writer = null;
      contactEntry = null;
      currentEntry = null;
   }

   /**
    * Drops all static state. credentials becomes null, so loadCredentials or login has to run
    * again before any code reads credentials.
    */
   public static void staticSuperCleaningRoutine() {
      credentials = null;
      readStore = null;
      writeStore = null;
      credentialsValid = false;
      reader = null;
      buffer = null;
      writer = null;
      contactEntry = null;
      currentEntry = null;
   }
}
