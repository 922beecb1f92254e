/*
 * Keeps the group and contact rows in one Vector in display order, plus the selected index.
 * Inserts go through place, which finds the group's block, or the trailing block of contacts
 * without a group, and sorts by lower-case row text. Removals go through removeAt, which keeps
 * group counts right and re-places orphaned contacts. Every change shifts indices, so callers note
 * the selected Entry first and reselect restores it afterwards. Presence packets write an Entry's
 * slot properties, and showPresence derives the row's presence from them.
 */
package unnamed;

import java.util.Vector;

/**
 * The contact list in display order: each group followed by its contacts (sorted by their row
 * text), then the contacts whose group is not (yet) in the list. The protocol thread and the UI
 * thread both use it, so every public member is synchronized.
 */
public class ContactList {
   // Presence of a network that has sent none
   private static final int NO_STATUS = 99;
   // The five network slots of an Entry, in the order 402 fills property 69
   private static final int[] NAME_PROPERTIES = new int[]{57, 59, 75, 79, 77};
   /**
    * Parallel to NAME_PROPERTIES: index i holds the presence property of slot i, so network n of
    * setLinked uses index n and index 0 is the primary slot.
    */
   private static final int[] VALUE_PROPERTIES = new int[]{58, 60, 76, 80, 78};
   private Vector entries;
   /**
    * Index of the selected row, or -1; it is restored by object after each change, since inserts
    * and removals shift rows.
    */
   private int selected;

   public ContactList() {
      this.entries = new Vector();
      this.selected = -1;
   }

   public synchronized void clear() {
      this.entries.removeAllElements();
      this.selected = -1;
   }

   // select: make the entry the selected row; atTop: put it first in its group (or first of
   // the groups) instead of its sorted place.
   public synchronized void addEntry(Entry entry, boolean select, boolean atTop) {
      // The selection is held by object, not by index, because the insert below shifts rows.
      Entry current = this.entryAt(this.selected);
      Entry added = entry;
      if(entry.isGroup()) {
         int old = this.findGroupIndex(entry.id);
         if(old != -1) {
            // The same group again: the row keeps its place and contacts and takes the new name
            added = this.entryAt(old);
            added.name = entry.name;
         } else {
            // A new group goes after the last group's contacts and ahead of the contacts without a
            // group, or at the very top when atTop is set.
            int orphans = this.groupsEnd();
            this.entries.insertElementAt(entry, atTop ? 0 : orphans);
            // The count restarts at 0; place adds one for each contact adopted below.
            entry.count = 0;
            // Contacts that came before their group move under it
            Vector adopted = new Vector();
            // Either insert point pushes the ungrouped block down by one, so that block now starts
            // at orphans + 1.
            for(int i = orphans + 1; i < this.entries.size(); i++) {
               if(this.entryAt(i).groupId == entry.id) {
                  adopted.addElement(this.entryAt(i));
               }
            }

            // The rows are collected first and moved afterwards, since removing rows during the
            // scan would skip some.
            for(int i = 0; i < adopted.size(); i++) {
               this.entries.removeElement(adopted.elementAt(i));
               this.place((Entry)adopted.elementAt(i), false);
            }
         }
      } else {
         int old = this.findContactIndex(entry.id);
         if(old != -1) {
            // A contact with the same id is replaced by the new object, and the selection moves to
            // it if it was on the old one.
            if(current == this.entryAt(old)) {
               current = entry;
            }

            // removeAt lowers the old group's count and place raises the new one, so a contact
            // that changes group is still counted once.
            this.removeAt(old);
         }

         this.place(entry, atTop);
      }

      if(select) {
         current = added;
         int group = added.isGroup() ? -1 : this.findGroupIndex(added.groupId);
         // The group of a selected contact is expanded so that its row is visible.
         if(group != -1) {
            this.entryAt(group).collapsed = false;
         }
      }

      // When nothing was selected and select is false, the selection stays empty.
      this.reselect(current, -1);
   }

   // Removes the entry, or the row of the same kind with its id; true if one was removed.
   public synchronized boolean removeEntry(Entry entry) {
      if(entry == null) {
         return false;
      }

      int index = this.entries.indexOf(entry);
      if(index == -1) {
         // Falls back to matching by id within the same kind, so a fresh object with a known id
         // still removes the listed row.
         index = entry.isGroup() ? this.findGroupIndex(entry.id) : this.findContactIndex(entry.id);
      }

      if(index == -1) {
         return false;
      }

      Entry current = this.entryAt(this.selected);
      Entry removed = this.entryAt(index);
      this.removeAt(index);
      if(current == removed) {
         // When the selected row itself goes, the row now at its index is selected, clamped to the
         // list: removing the last of six contact rows (index 5) selects index 4.
         this.reselect(null, index);
      } else {
         this.reselect(current, -1);
      }

      return true;
   }

   public synchronized void removeEntryByName(String name) {
      for(int i = 0; i < this.entries.size(); i++) {
         Entry entry = this.entryAt(i);
         if(!entry.isGroup() && name != null && name.equals(entry.name)) {
            // Only the first contact with that name is removed.
            this.removeEntry(entry);
            return;
         }
      }
   }

   /**
    * The index is clamped: -3 gives 0, 9 on a five-row list gives 4, and an empty list gives -1
    * whatever the index.
    */
   public synchronized void setSelected(int index) {
      if(this.entries.size() == 0) {
         this.selected = -1;
      } else if(index < 0) {
         this.selected = 0;
      } else if(index >= this.entries.size()) {
         this.selected = this.entries.size() - 1;
      } else {
         this.selected = index;
      }
   }

   public synchronized int getSelected() {
      return this.selected;
   }

   public synchronized int findContactIndex(int contactId) {
      for(int i = 0; i < this.entries.size(); i++) {
         Entry entry = this.entryAt(i);
         if(!entry.isGroup() && entry.id == contactId) {
            return i;
         }
      }

      return -1;
   }

   public synchronized int findGroupIndex(int groupId) {
      for(int i = 0; i < this.entries.size(); i++) {
         Entry entry = this.entryAt(i);
         if(entry.isGroup() && entry.id == groupId) {
            return i;
         }
      }

      return -1;
   }

   // The row at index, or null when there is none.
   public synchronized Entry entryAt(int index) {
      if(index < 0 || index >= this.entries.size()) {
         return null;
      }

      return (Entry)this.entries.elementAt(index);
   }

   public synchronized int size() {
      return this.entries.size();
   }

   // Packet 404: a network's presence, -1 where it was not sent.
   public synchronized void setPresence(int contactId, int primary, int secondary, int tertiary, int quaternary, int quinary) {
      // An unknown contact id gives index -1, so entryAt returns null and the packet is ignored.
      Entry entry = this.entryAt(this.findContactIndex(contactId));
      if(entry == null) {
         return;
      }

      int[] values = new int[]{primary, secondary, tertiary, quaternary, quinary};
      for(int i = 0; i < values.length; i++) {
         if(values[i] != -1) {
            entry.setProperty(VALUE_PROPERTIES[i], String.valueOf(values[i]));
         }
      }

      // The shown presence is recomputed after the slots change.
      this.showPresence(entry);
   }

   // Network 1 MSN, 2 Yahoo!, 3 AIM, 4 Google Talk. Unlinking one clears its name and presence
   // in every contact; linking one changes nothing here, the server sends the contacts again.
   public synchronized void setLinked(int network, boolean linked) {
      // Slot 0 is not a linkable network and indices from 5 up have no slot, so both are ignored.
      if(linked || network < 1 || network >= NAME_PROPERTIES.length) {
         return;
      }

      for(int i = 0; i < this.entries.size(); i++) {
         Entry entry = this.entryAt(i);
         if(!entry.isGroup()) {
            entry.setProperty(NAME_PROPERTIES[network], null);
            // Clearing the name makes showPresence skip this slot.
            entry.setProperty(VALUE_PROPERTIES[network], String.valueOf(NO_STATUS));
            this.showPresence(entry);
         }
      }
   }

   // Moves the selection by delta visible rows (contacts of a collapsed group are hidden),
   // stopping at either end.
   public synchronized void moveSelection(int delta) {
      int step = delta < 0 ? -1 : 1;
      int at = this.selected;
      if(at == -1) {
         // With no selection the walk starts just outside the list, so the first step lands on the
         // first visible row going down or the last one going up.
         at = step > 0 ? -1 : this.entries.size();
      }

      // delta * step is the size of delta; a delta of zero moves nothing.
      for(int n = 0; n < delta * step; n++) {
         int next = at + step;
         // Contacts under a collapsed group are passed over: with a collapsed group at 0, its
         // contacts at 1 and 2 and another group at 3, moving down one from 0 selects 3.
         while(next >= 0 && next < this.entries.size() && !this.isVisible(next)) {
            next += step;
         }

         // Running off either end keeps the last row reached.
         if(next < 0 || next >= this.entries.size()) {
            break;
         }

         at = next;
      }

      // An empty list leaves the selection as it was.
      if(at >= 0 && at < this.entries.size()) {
         this.selected = at;
      }
   }

   // Inserts a contact in its group's rows (or among the contacts with no group in the list).
   private void place(Entry contact, boolean atTop) {
      int group = this.findGroupIndex(contact.groupId);
      int start;
      int end;
      if(group != -1) {
         start = group + 1;
         end = this.blockEnd(group);
         // The group counts the contact when it is placed, matching the decrement in removeAt.
         ++this.entryAt(group).count;
      } else {
         start = this.groupsEnd();
         end = this.entries.size();
      }

      int at = end;
      if(atTop) {
         at = start;
      } else {
         // Sorting uses the whole row text in lower case, presence word included, so two contacts
         // with the same name are ordered by their presence word.
         String key = contact.toString().toLowerCase();
         for(int i = start; i < end; i++) {
            // The contact goes before the first row that sorts after it, so rows with equal text
            // keep their arrival order.
            if(this.entryAt(i).toString().toLowerCase().compareTo(key) > 0) {
               at = i;
               break;
            }
         }
      }

      this.entries.insertElementAt(contact, at);
   }

   // Removes a row; a removed group's contacts move to the end, among those with no group.
   private void removeAt(int index) {
      Entry entry = this.entryAt(index);
      if(entry.isGroup()) {
         // A group's contacts are the rows right after it, up to blockEnd.
         int end = this.blockEnd(index);
         Vector orphans = new Vector();
         for(int i = index + 1; i < end; i++) {
            orphans.addElement(this.entryAt(i));
         }

         // Removed back to front so that the indices still to be removed do not shift.
         for(int i = end - 1; i >= index; i--) {
            this.entries.removeElementAt(i);
         }

         for(int i = 0; i < orphans.size(); i++) {
            // Their group is gone, so place puts each one among the contacts without a group, in
            // its sorted place.
            this.place((Entry)orphans.elementAt(i), false);
         }
      } else {
         this.entries.removeElementAt(index);
         Entry group = this.entryAt(this.findGroupIndex(entry.groupId));
         // The count never drops below zero.
         if(group != null && group.count > 0) {
            --group.count;
         }
      }
   }

   // The index after the contacts that follow the group at index.
   private int blockEnd(int index) {
      int groupId = this.entryAt(index).id;
      int end = index + 1;
      // A block ends at the next group row or at a contact of another group.
      while(end < this.entries.size() && !this.entryAt(end).isGroup() && this.entryAt(end).groupId == groupId) {
         ++end;
      }

      return end;
   }

   // The index where the contacts with no group in the list begin.
   private int groupsEnd() {
      // Ungrouped contacts follow the last group's block; with no groups at all they start at 0.
      for(int i = this.entries.size() - 1; i >= 0; i--) {
         if(this.entryAt(i).isGroup()) {
            return this.blockEnd(i);
         }
      }

      return 0;
   }

   private boolean isVisible(int index) {
      Entry entry = this.entryAt(index);
      if(entry.isGroup()) {
         return true;
      }

      Entry group = this.entryAt(this.findGroupIndex(entry.groupId));
      // Contacts whose group is not in the list are always visible.
      return group == null || !group.collapsed;
   }

   // Property 69 as 402 sets it: the presence of the first network the contact is on.
   private void showPresence(Entry entry) {
      String[] names = new String[]{entry.primaryName, entry.secondaryName, entry.tertiaryName, entry.quaternaryName, entry.quinaryName};
      int[] values = new int[]{entry.primaryPresence, entry.secondaryPresence, entry.tertiaryPresence, entry.quaternaryPresence, entry.quinaryPresence};
      int shown = NO_STATUS;
      // Scanning from the last slot down lets the lowest slot with a name win: with names in slots
      // 1 and 3, slot 1's presence is shown; with no names, 99.
      for(int i = names.length - 1; i >= 0; i--) {
         if(names[i] != null) {
            shown = values[i];
         }
      }

      entry.setProperty(69, String.valueOf(shown));
   }

   // Selects the row holding current, else the row now at fallback (kept in range), else none.
   private void reselect(Entry current, int fallback) {
      // Only an object still in the list keeps the selection; a replaced or removed one leaves the
      // fallback or no selection.
      int index = current == null ? -1 : this.entries.indexOf(current);
      if(index != -1) {
         this.selected = index;
      } else if(fallback != -1) {
         this.setSelected(fallback);
      } else {
         this.selected = -1;
      }
   }
}
