/*
 * A plain record for one contact-list row: ContactList reads and writes its public fields
 * directly, and protocol property numbers reach the fields through setProperty. toString gives the
 * row text that ContactList both shows and sorts by. Whether a row is a group is fixed by the
 * constructor used.
 */
package unnamed;

/**
 * One row of the contact list: a group or a contact.
 *
 * A contact has five network slots, each a name and a presence: the primary slot is the
 * messenger's own network, then MSN, Yahoo!, AIM and Google Talk (network 1 to 4 of
 * ContactList.setLinked). Presence 99 means no status.
 */
public class Entry {
   public String name;
   public int id;
   /**
    * For a contact, the id of its group; a group row carries its own id here.
    */
   public int groupId;
   /**
    * Read only on group rows, where it hides the group's contacts from moveSelection.
    */
   public boolean collapsed;
   /**
    * On a group row, how many contacts follow it; ContactList keeps it up to date and toString
    * shows it.
    */
   public int count;
   public String displayName;
   /**
    * The presence that toString puts into words; ContactList sets it through property 69 from the
    * first slot that has a name.
    */
   public int presence;
   public String primaryName;
   public String secondaryName;
   public String tertiaryName;
   public String quaternaryName;
   public String quinaryName;
   public int primaryPresence;
   public int secondaryPresence;
   public int tertiaryPresence;
   public int quaternaryPresence;
   public int quinaryPresence;
   private boolean group;

   // A group row: its name and id, whether its contacts are hidden, and how many it holds.
   public Entry(String name, int id, boolean collapsed, int count) {
      this.group = true;
      this.name = name;
      this.id = id;
      this.groupId = id;
      this.collapsed = collapsed;
      this.count = count;
   }

   // A contact row: its user name, the presence every network starts at, its contact id
   // and the id of its group.
   public Entry(String name, int presence, int id, int groupId) {
      this.group = false;
      this.name = name;
      this.presence = presence;
      this.id = id;
      this.groupId = groupId;
      this.primaryPresence = presence;
      this.secondaryPresence = presence;
      this.tertiaryPresence = presence;
      this.quaternaryPresence = presence;
      this.quinaryPresence = presence;
   }

   public boolean isGroup() {
      return this.group;
   }

   /**
    * Numeric properties go through Integer.parseInt, so a null or non-numeric value throws
    * NumberFormatException; name properties accept null, which is how setLinked clears a slot.
    * Unknown numbers are ignored.
    */
   public void setProperty(int property, String value) {
      switch(property) {
      case 1:
         this.displayName = value;
         break;
      case 4:
         this.name = value;
         break;
      case 53:
         // Changing id or groupId does not move the row in a ContactList; the list only finds rows
         // by these fields on later calls.
         this.id = Integer.parseInt(value);
         break;
      case 54:
         this.groupId = Integer.parseInt(value);
         break;
      case 57:
         this.primaryName = value;
         break;
      case 58:
         this.primaryPresence = Integer.parseInt(value);
         break;
      case 59:
         this.secondaryName = value;
         break;
      case 60:
         this.secondaryPresence = Integer.parseInt(value);
         break;
      case 69:
         this.presence = Integer.parseInt(value);
         break;
      case 75:
         this.tertiaryName = value;
         break;
      case 76:
         this.tertiaryPresence = Integer.parseInt(value);
         break;
      // 77/78 fill the fifth slot and 79/80 the fourth, matching the order of
      // ContactList.NAME_PROPERTIES.
      case 77:
         this.quinaryName = value;
         break;
      case 78:
         this.quinaryPresence = Integer.parseInt(value);
         break;
      case 79:
         this.quaternaryName = value;
         break;
      case 80:
         this.quaternaryPresence = Integer.parseInt(value);
         break;
      default:
         break;
      }
   }

   public String toString() {
      // A group shows as its name and count, for example "Friends (3)".
      if(this.group) {
         return this.name + " (" + this.count + ")";
      }

      // A contact's label falls back from name to display name, then to the first slot with a
      // name, then to its id.
      String shown = this.name;
      if(shown == null) {
         shown = this.displayName;
      }

      String[] names = new String[]{this.primaryName, this.secondaryName, this.tertiaryName, this.quaternaryName, this.quinaryName};
      for(int i = 0; shown == null && i < names.length; i++) {
         shown = names[i];
      }

      if(shown == null) {
         shown = String.valueOf(this.id);
      }

      String word;
      // Only 1 to 3 have words; any other presence, 99 included, reads "Offline". With name and
      // display name null, only the second slot named "bob" and presence 2, the text is "bob
      // (Away)".
      switch(this.presence) {
      case 1:
         word = "Online";
         break;
      case 2:
         word = "Away";
         break;
      case 3:
         word = "Busy";
         break;
      default:
         word = "Offline";
         break;
      }

      return shown + " (" + word + ")";
   }
}
