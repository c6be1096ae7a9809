/*
 * Holds one contact's fields and its message history, and moves both to and from text storage. The
 * string constructor reads the seven pipe-separated fields that serialize writes, in the same
 * order: nick, email, id, group id, phones, flags and server flags. enqueue appends a message to
 * history and then updates the open screen or the unread mark. save and load write and read the
 * history through an AccountStore named by the account name followed by the id, with each message
 * stored as direction, time and text separated by pipes.
 */
package agent;

import java.util.Vector;

import util.settings.Preferences;
import util.storage.AccountStore;

public class Contact {
    /**
     * Number of newest messages save keeps when the save-history preference is false; at 0 an
     * empty list is saved in that case.
     */
    public static int keepCount = 0;

    /**
     * Sets defaults for a new contact; nick and flags are not assigned here, so they keep their
     * field defaults of null and 0.
     */
    public Contact(int id) {
        groupId = 0;
        email = new String();
        serverFlags = 0;
        status = 0;
        phones = new String();
        statusTime = 0;
        unread = false;
        history = new Vector();

        this.id = id;
    }

    /**
     * Parses a line in serialize's format; each step takes the text up to the next pipe and then
     * moves past that pipe. A missing pipe makes indexOf return -1 and substring throw, and a
     * non-numeric number field throws NumberFormatException.
     */
    public Contact(String s) {
        this(0); // the id is read below

        int start = 0;
        int end = s.indexOf('|', start);
        nick = s.substring(start, end++);

        start = end;
        end = s.indexOf('|', start);
        email = s.substring(start, end++);

        start = end;
        end = s.indexOf('|', start);
        id = Integer.parseInt(s.substring(start, end++));

        start = end;
        end = s.indexOf('|', start);
        groupId = Integer.parseInt(s.substring(start, end++));

        start = end;
        end = s.indexOf('|', start);
        phones = s.substring(start, end++);

        start = end;
        end = s.indexOf('|', start);
        flags = Integer.parseInt(s.substring(start, end++));

        // Server flags take the rest of the line, so the line has no trailing pipe.
        serverFlags = Integer.parseInt(s.substring(end));
    }

    /**
     * Stamps the message with the current time, appends it to history and then refreshes whichever
     * screen is showing; isNew also resets statusTime and plays sound 0.
     */
    public void enqueue(MailMessage msg, boolean isNew) {
        msg.time = ByteCodec.now();

        if (msg.status == '?') {
            // multipart message: the first part replaces the nick, the rest are joined into the body
            serverFlags |= 0x01000000;
            byte[] data = Codec.decode(msg.text);
            // Payload layout: a field count, the first field's length, the first field, then a
            // 4-byte length and the bytes for each remaining field. For example, count 3 gives the
            // nick plus two fields joined with no separator.
            int count = ByteCodec.readInt(data, 0);
            int bodyLen = ByteCodec.readInt(data, 4);
            int pos = 8;
            String firstField = ByteCodec.readString(data, pos, bodyLen);
            pos += bodyLen;

            nick = firstField;
            count--;

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < count; i++) {
                int len = ByteCodec.readInt(data, pos);
                pos += 4;
                String value = ByteCodec.readString(data, pos, len);
                pos += len;
                sb.append(value);
            }
            msg.text = sb.toString();
        }

        // Additions are made under the history lock, as load's inserts are.
        synchronized (history) {
            history.addElement(msg);
        }

        try {
            if (isNew) {
                statusTime = 0L;
                SoundHelper.playSound(0);
                if (JAgent.display.getCurrent() == ProgressBar.getInstance()) {
                    ProgressBar.onMessageArrived();
                }
            }

            // The messages screen open for this contact is redrawn directly; any other case marks
            // the contact unread and redraws the contact list only if that list is the current
            // screen.
            boolean isViewingMessages = JAgent.display.getCurrent() == MainScreen.messagesForm;
            boolean isSameContact = MainScreen.currentContact == this;
            if (isViewingMessages && isSameContact) {
                MainScreen.showMessages(true);
            } else {
                unread = true;
                boolean isViewingList = JAgent.display.getCurrent() == MainScreen.contactListForm;
                if (isViewingList) {
                    MainScreen.showContactList(true);
                }
            }
        } catch (Exception e) {
            // Any exception from the sound or screen updates falls back to the main menu; the
            // message is already in history by then.
            MainScreen.showMainMenu();
        }
    }

    public String serialize() {
        StringBuffer sb = new StringBuffer(nick);
        sb.append('|');
        sb.append(email);
        sb.append('|');
        sb.append(id);
        sb.append('|');
        sb.append(groupId);
        sb.append('|');
        sb.append(phones);
        sb.append('|');
        sb.append(flags);
        sb.append('|');
        sb.append(serverFlags);
        return sb.toString();
    }

    /**
     * Writes history oldest first, keeping every message when the preference is on and otherwise
     * only the newest keepCount. Example: 10 messages with keepCount 3 give start 7, so entries 7,
     * 8 and 9 are saved.
     */
    public void save() {
        int start = 0;
        if (!Preferences.getBoolean(MainScreen.PREF_SAVE_HISTORY, false)) {
            start = history.size() - keepCount;
            if (start < 0) {
                start = 0;
            }
        }

        String[] messages = new String[history.size() - start];
        int idx = 0;
        while (start < history.size()) {
            MailMessage msg = (MailMessage) history.elementAt(start++);
            messages[idx++] = new StringBuffer()
                .append(msg.fromSelf ? "1" : "0")
                .append("|")
                .append(msg.time)
                .append("|")
                .append(msg.text)
                .toString();
        }

        // The store name is the account name with the id appended, the same name load and clear
        // use.
        AccountStore store = new AccountStore(new StringBuffer().append(MainScreen.accountName).append(id).toString());
        store.save(messages);
        messages = null;
    }

    /**
     * Replaces history with the stored entries. Entries are walked from last to first and each is
     * inserted at index 0, so history ends up in stored order. A malformed entry throws; the trace
     * is printed and the later entries already inserted stay.
     */
    public void load() {
        history.removeAllElements();
        try {
            AccountStore store = new AccountStore(new StringBuffer().append(MainScreen.accountName).append(id).toString());
            String[] messages = store.load();

            if (messages == null || messages.length == 0) {
                return;
            }

            for (int i = messages.length - 1; i >= 0; i--) {
                MailMessage msg = new MailMessage();
                String data = messages[i];

                int start = 0;
                int end = data.indexOf('|', start);
                // A first character of '1' marks a message sent by this user.
                msg.fromSelf = data.substring(start, end++).charAt(0) == '1';

                start = end;
                end = data.indexOf('|', start);
                msg.time = data.substring(start, end++);

                start = end;
                // The text is the rest of the entry, so it may contain pipes.
                msg.text = data.substring(start);

                synchronized (history) {
                    history.insertElementAt(msg, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties history and deletes the store; any failure from delete is ignored.
     */
    public void clear() {
        history.removeAllElements();
        try {
            AccountStore.delete(new StringBuffer().append(MainScreen.accountName).append(id).toString());
        } catch (Exception e) {
        }
    }

    int id;
    String email;
    String nick;
    String phones;
    int serverFlags;
    int flags;
    int groupId;
    int status;
    long statusTime;
    boolean unread;
    Vector history;
}
