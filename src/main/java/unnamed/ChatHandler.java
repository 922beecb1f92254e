/*
 * Routes incoming lines and user requests into ChatTabs kept in a Vector, one per chat name, and
 * tracks which one is shown. showAlert and openChat change the tabs under the handler's lock, then
 * call the host canvas outside it to switch to the chat screen and repaint. Contact lookups go
 * through the host's ContactList, which locks itself. reset drops the shown tab.
 */
package unnamed;

import java.util.Vector;

/**
 * The open chats, one ChatTab each, and which one is shown (-1 for none).
 */
public class ChatHandler {
   private MainCanvas host;
   private Vector tabs;
   /**
    * Index into tabs of the chat shown, or -1; it is never shifted, because only reset removes a
    * tab and reset clears it.
    */
   private int selected;

   public ChatHandler(MainCanvas host) {
      this.host = host;
      this.tabs = new Vector();
      this.selected = -1;
   }

   // Puts one line in the chat it belongs to (private: the contact's, 2 and 3: the room's),
   // opening the chat if needed and showing it when no chat is shown. Style 1 is a message,
   // 4 an emote, 2 a notice titled by sender; content type 2 is a photo whose bytes are text.
   public void showAlert(int style, int chatId, String text, byte msgType, String contact, String sender, int destinationType, String room, String extra, short contentType) {
      boolean show = false;
      // The tab list changes under the lock, while the screen change and the repaint run after it
      // is released, so the host is never called with the lock held.
      synchronized(this) {
         // Destination types above 1 are keyed by room and the others by contact, each falling
         // back to the other when null: type 3 with a null room and contact "bob" uses the tab
         // "bob".
         String name = destinationType > 1 ? room : contact;
         if(name == null) {
            name = destinationType > 1 ? contact : room;
         }

         int index = this.findTab(name);
         ChatTab tab;
         if(index == -1) {
            tab = new ChatTab(name, destinationType, chatId, msgType);
            // Only a private chat is linked to a contact row; a null result leaves it unlinked.
            if(destinationType == 1) {
               tab.setEntry(this.contactNamed(name));
            }

            this.tabs.addElement(tab);
            index = this.tabs.size() - 1;
         } else {
            tab = this.getTab(index);
            // A reused tab takes the latest destination and message types, but a chatId of -1
            // keeps the one it already had.
            tab.destinationType = destinationType;
            tab.messageType = msgType;
            if(chatId != -1) {
               tab.chatId = chatId;
            }
         }

         String from = sender != null ? sender : contact;
         String body = text != null ? text : "";
         // The checks run in this order, so a notice wins over a photo and a photo over an emote:
         // style 4 with content type 2 gives "bob sent a photo.". A null text shows as empty.
         if(style == 2) {
            tab.addLine("[" + from + "] " + body);
         } else if(contentType == 2) {
            tab.addLine(from + " sent a photo.");
         } else if(style == 4) {
            tab.addLine("* " + from + " " + body);
         } else {
            tab.addLine(from + ": " + body);
         }

         // Only the first chat to arrive while none is shown takes the screen; later lines only go
         // into their tabs.
         if(this.selected == -1) {
            this.selected = index;
            show = true;
         }
      }

      if(show) {
         MainCanvas.screenId = 6;
         this.host.setScreen(0);
      }

      this.host.repaint();
   }

   // Finds or opens the chat called name and shows it: a private chat if a contact has that
   // user name, else a chat room (750). info, if any, is put in it as a line.
   public void openChat(String name, String info) {
      // Looked up before this lock is taken, so the ContactList lock is never taken while this one
      // is held.
      Entry contact = this.contactNamed(name);
      synchronized(this) {
         int index = this.findTab(name);
         if(index == -1) {
            // A name with no matching contact opens a room tab (type 3) with no chat id and
            // message type 1.
            ChatTab tab = new ChatTab(name, contact != null ? 1 : 3, -1, (byte)1);
            tab.setEntry(contact);
            this.tabs.addElement(tab);
            index = this.tabs.size() - 1;
         }

         if(info != null) {
            this.getTab(index).addLine(info);
         }

         // Unlike showAlert, this always switches to the tab, even when another chat is shown.
         this.selected = index;
      }

      MainCanvas.screenId = 6;
      this.host.setScreen(0);
   }

   public synchronized int getSelected() {
      return this.selected;
   }

   public synchronized void select(int index) {
      // Any out-of-range index, such as 5 with three tabs, clears the selection.
      this.selected = index >= 0 && index < this.tabs.size() ? index : -1;
   }

   // The chat at index, or null when there is none.
   public synchronized ChatTab getTab(int index) {
      if(index < 0 || index >= this.tabs.size()) {
         return null;
      }

      return (ChatTab)this.tabs.elementAt(index);
   }

   public synchronized int tabCount() {
      return this.tabs.size();
   }

   // Closes the chat shown (the room left) and shows none; the contact list takes the screen.
   public synchronized void reset() {
      if(this.selected != -1) {
         // Tabs after the removed one move down one place.
         this.tabs.removeElementAt(this.selected);
      }

      this.selected = -1;
      // Screen 10 takes over only when screen 6, the one showAlert and openChat switch to, is up;
      // any other screen is left alone.
      if(MainCanvas.screenId == 6) {
         MainCanvas.screenId = 10;
      }
   }

   // The contact in the host's contact list with that user name, or null.
   private Entry contactNamed(String name) {
      ContactList list = this.host.roster;
      // A null name or a host without a list finds nothing; group rows are skipped below.
      for(int i = 0; name != null && list != null && i < list.size(); i++) {
         Entry entry = list.entryAt(i);
         if(entry != null && !entry.isGroup() && name.equals(entry.name)) {
            return entry;
         }
      }

      return null;
   }

   private int findTab(String name) {
      for(int i = 0; i < this.tabs.size(); i++) {
         String tabName = this.getTab(i).getName();
         // A null-safe compare: a tab named null matches only a null name.
         if(tabName == null ? name == null : tabName.equals(name)) {
            return i;
         }
      }

      return -1;
   }
}
