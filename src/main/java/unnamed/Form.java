/*
 * Puts a server-sent form on screen as an lcdui Form with one text field. When the user picks any
 * command, it hands the display back to the canvas and, on OK, acts on the typed value. show
 * builds the screen from the fields set by the constructor and setValue. commandAction then
 * branches on this form's own screenId: 12 creates a room, 22 saves a network account into
 * host.accountSettings and asks for the settings, and any other OK starts a room search. Back only
 * returns to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A form the server sends (room search, room creation, account setup): its title, the text the
 * server sent and one value, typed in the host's own lcdui Form. The room search sends its value
 * as the filter of a room list request, the room creation as the new room's name (703), and a
 * network's setup as that network's account in the account settings (907).
 */
public class Form implements CommandListener {
    public String title;
    public int screenId;
    public String text;
    public String value;
    public String secondValue;
    private MainCanvas host;
    private TextField field;

    public Form(String title, int screenId, String text) {
        this.title = title;
        this.screenId = screenId;
        this.text = text;
    }

    public void setValue(String value, String secondValue) {
        this.value = value;
        this.secondValue = secondValue;
    }

    public void show(MainCanvas host) {
        this.host = host;
        javax.microedition.lcdui.Form form = new javax.microedition.lcdui.Form(this.title);
        if (this.text != null) {
            form.append(new StringItem(null, this.text));
        }
        // The field starts with value, which may be null, and takes at most 64 characters of any
        // kind.
        this.field = new TextField(null, this.value, 64, TextField.ANY);
        form.append(this.field);
        // Only screenId 35 gets Search, and only 12 or 22 get OK. Any other id has only Back, so
        // for those forms commandAction can only leave.
        if (this.screenId == 35) {
            form.addCommand(new Command("Search", Command.OK, 1));
        } else if (this.screenId == 12 || this.screenId == 22) {
            form.addCommand(new Command("OK", Command.OK, 1));
        }
        form.addCommand(new Command("Back", Command.BACK, 2));
        form.setCommandListener(this);
        host.display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // screenId is set to 10 before setScreen(0) because setScreen reopens any form whose
        // screenId equals the shared one. Without this step, leaving would show this form again
        // unless its own id is 10.
        MainCanvas.screenId = 10;
        this.host.display.setCurrent(this.host);
        this.host.setScreen(0);
        if (c.getCommandType() == Command.OK) {
            // Only OK reads the field. Back leaves value as it was.
            this.value = this.field.getString();
            if (this.screenId == 12) {
                this.host.progressView.show("Creating room...");
                this.host.protocol.sendTextCommand((short) 703, this.value);
            } else if (this.screenId == 22) {
                // The setup's step (85 MSN, 86 Yahoo!, 87 Google Talk, 88 AIM) names the account's field
                int step = this.host.step;
                // Any step other than 85, 86 or 87 falls through to key 21. For example, step 88
                // maps to 21.
                short key = (short) (step == 85 ? 15 : step == 86 ? 18 : step == 87 ? 24 : 21);
                Field account = new Field(key, this.value);
                // A field already saved under that key is overwritten in place with the new
                // field's bytes, so the settings never hold two fields for one key.
                Field saved = this.host.accountSettings.getField(key);
                if (saved == null) {
                    this.host.accountSettings.add(account);
                } else {
                    saved.setBytes(account.toBytes());
                }
                this.host.progressView.show("Saving...");
                this.host.protocol.sendSettingsRequest();
            } else {
                // A new search always starts from page 1 of the results.
                MainCanvas.roomPage = 1;
                this.host.progressView.show("Searching...");
                this.host.protocol.sendRoomListRequest(null, 1, this.value);
            }
        }
    }
}
