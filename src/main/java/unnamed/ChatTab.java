/*
 * Holds one chat's state in public fields that ChatHandler updates in place, together with its
 * lines, which addLine appends and trims to the last MAX_LINES.
 */
package unnamed;

import java.util.Vector;

/**
 * One open chat: a private chat with a contact (destinationType 1) or a group chat or chat room
 * (2, 3), named by the contact or the room. It keeps the last lines shown in it.
 */
public class ChatTab {
   // Lines kept; older ones are dropped to spare the phone's memory
   private static final int MAX_LINES = 100;
   public Vector lines;
   public int destinationType;
   public int chatId;
   public byte messageType;
   public Entry entry;
   private String name;

   public ChatTab(String name, int destinationType, int chatId, byte messageType) {
      this.lines = new Vector();
      this.name = name;
      this.destinationType = destinationType;
      this.chatId = chatId;
      this.messageType = messageType;
   }

   public String getName() {
      return this.name;
   }

   public void setEntry(Entry entry) {
      this.entry = entry;
   }

   public void addLine(String line) {
      // Adding and trimming happen under the Vector's own lock, so anything else that locks lines
      // sees both steps done or neither.
      synchronized(this.lines) {
         this.lines.addElement(line);
         // After each add there are at most MAX_LINES + 1 lines, so this drops only the oldest:
         // the 101st line pushes out the first.
         while(this.lines.size() > MAX_LINES) {
            this.lines.removeElementAt(0);
         }
      }
   }
}
