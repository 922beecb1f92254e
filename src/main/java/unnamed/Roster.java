/*
 * Keeps the cached items both as records in the store and as a vector of triples, all under one
 * lock. put finds an item by name in the loaded vector, serialises it and either overwrites that
 * item's record or adds a new one, then updates the vector; refresh rebuilds the vector by reading
 * every record id in turn; clear drops both. The vector is loaded lazily the first time put needs
 * it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.CalraRel;

/**
 * A local cache of named items the server sent (914: name, two texts and data) or did not find
 * (913: name, label, text and a status), kept in the host's record store "Roster", one record
 * an item, and in memory in the order they came. A name is held once: a new item replaces it.
 */
public class Roster {
   public static Object lock = new Object();
   private static final String STORE = "Roster";
   private static final String TAG = "ro";
   // Each item: {String[] {name, label, text, status}, byte[] data, Integer record id}
   private static Vector items = null;

   public static void addEntry(String name, String label, String text, String status) {
      put(new String[]{name, label, text, status}, null);
   }

   public static void addEntryWithData(String name, String label, String text, byte[] data) {
      put(new String[]{name, label, text, null}, data);
   }

   // Deletes the cache, in the store and in memory.
   public static void clear() {
      synchronized(lock) {
         try {
            CalraRel.deleteRecordStore(STORE, TAG);
         } catch (RecordStoreException e) {
         }

         items = new Vector();
      }
   }

   // Reads the in-memory copy again from the store.
   public static void refresh() {
      synchronized(lock) {
         items = new Vector();
         RecordStore store = null;
         // An exception anywhere stops the scan, leaving items with whatever was read before it.
         try {
            store = CalraRel.openRecordStore(STORE, true, TAG);
            int next = store.getNextRecordID();
            // Record ids start at 1 and run below getNextRecordID; ids of deleted records throw
            // and are skipped.
            for(int id = 1; id < next; id++) {
               byte[] record;
               try {
                  record = store.getRecord(id);
               } catch (RecordStoreException e) {
                  continue;
               }

               DataInputStream reader = new DataInputStream(new ByteArrayInputStream(record));
               String[] strings = new String[4];
               for(int i = 0; i < strings.length; i++) {
                  // Each string is a presence flag followed, when true, by its UTF text, so null
                  // strings survive the round trip.
                  strings[i] = reader.readBoolean() ? reader.readUTF() : null;
               }

               byte[] data = null;
               int length = reader.readInt();
               // A length of -1 stands for no data, as put writes it.
               if(length >= 0) {
                  data = new byte[length];
                  reader.readFully(data);
               }

               reader.close();
               items.addElement(new Object[]{strings, data, new Integer(id)});
            }
         } catch (Exception e) {
         } finally {
            MainCanvas.closeStore(store);
         }
      }
   }

   // Stores an item, replacing the one of the same name.
   private static void put(String[] strings, byte[] data) {
      synchronized(lock) {
         // loaded may call refresh, which takes lock again; Java monitors are reentrant, so this
         // nesting does not block.
         Vector cache = loaded();
         int index = -1;
         for(int i = 0; i < cache.size(); i++) {
            String name = ((String[])((Object[])cache.elementAt(i))[0])[0];
            // Names match by equals, and a null name matches only another null name.
            if(name == null ? strings[0] == null : name.equals(strings[0])) {
               index = i;
               break;
            }
         }

         RecordStore store = null;
         try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(buffer);
            for(int i = 0; i < strings.length; i++) {
               writer.writeBoolean(strings[i] != null);
               if(strings[i] != null) {
                  writer.writeUTF(strings[i]);
               }
            }

            // With name "a", no label, text "t", no status and no data, the record is 14 bytes:
            // flag and UTF for "a" (1 + 3), a false flag (1), flag and UTF for "t" (1 + 3), a
            // false flag (1) and the int -1 (4).
            writer.writeInt(data != null ? data.length : -1);
            if(data != null) {
               writer.write(data);
            }

            writer.close();
            byte[] record = buffer.toByteArray();
            store = CalraRel.openRecordStore(STORE, true, TAG);
            int id;
            // A replaced item keeps its record id and its place in the vector; if any store call
            // throws, the vector is left as it was.
            if(index != -1) {
               id = ((Integer)((Object[])cache.elementAt(index))[2]).intValue();
               store.setRecord(id, record, 0, record.length);
               cache.setElementAt(new Object[]{strings, data, new Integer(id)}, index);
            } else {
               id = store.addRecord(record, 0, record.length);
               cache.addElement(new Object[]{strings, data, new Integer(id)});
            }
         } catch (Exception e) {
         } finally {
            MainCanvas.closeStore(store);
         }
      }
   }

   // The in-memory copy, read from the store the first time it is needed.
   private static Vector loaded() {
      if(items == null) {
         refresh();
      }

      return items;
   }
}
