package agent;

import java.util.Vector;

import util.settings.Preferences;
import util.storage.AccountStore;

public class Contact {
    public static int keepCount = 0;

    public Contact(int type) {
        priority = 0;
        login = new String();
        state = 0;
        sequence = 0;
        domain = new String();
        payload = 0;
        sent = false;
        pending = new Vector();

        this.type = type;
    }

    public Contact(String s) {
        priority = 0;
        login = new String();
        state = 0;
        sequence = 0;
        domain = new String();
        payload = 0;
        sent = false;
        pending = new Vector();

        int start = 0;
        int end = s.indexOf('|', start);
        owner = s.substring(start, end++);

        start = end;
        end = s.indexOf('|', start);
        login = s.substring(start, end++);

        start = end;
        end = s.indexOf('|', start);
        type = Integer.parseInt(s.substring(start, end++));

        start = end;
        end = s.indexOf('|', start);
        priority = Integer.parseInt(s.substring(start, end++));

        start = end;
        end = s.indexOf('|', start);
        domain = s.substring(start, end++);

        start = end;
        end = s.indexOf('|', start);
        index = Integer.parseInt(s.substring(start, end++));

        state = Integer.parseInt(s.substring(end));
    }

    public void enqueue(MailMessage msg, boolean isNew) {
        msg.time = ByteCodec.now();

        if (msg.status == '?') {
            // multipart message: the first part replaces the owner, the rest are joined into the body
            state |= 0x01000000;
            byte[] data = Codec.decode(msg.text);
            int count = ByteCodec.readInt(data, 0);
            int bodyLen = ByteCodec.readInt(data, 4);
            int pos = 8;
            String firstField = ByteCodec.readString(data, pos, bodyLen);
            pos += bodyLen;

            owner = firstField;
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

        synchronized (pending) {
            pending.addElement(msg);
        }

        try {
            if (isNew) {
                payload = 0L;
                SoundHelper.playSound2(0);
                if (JAgent.display.getCurrent() == ProgressBar.getInstance()) {
                    ProgressBar.onMessageArrived();
                }
            }

            boolean isViewingMessages = JAgent.display.getCurrent() == MainScreen.messagesForm;
            boolean isSameContact = MainScreen.currentContact == this;
            if (isViewingMessages && isSameContact) {
                MainScreen.showMessages(true);
            } else {
                sent = true;
                boolean isViewingList = JAgent.display.getCurrent() == MainScreen.contactListForm;
                if (isViewingList) {
                    MainScreen.showContactList(true);
                }
            }
        } catch (Exception e) {
            MainScreen.showMainMenu();
        }
    }

    public String serialize() {
        StringBuffer sb = new StringBuffer(owner);
        sb.append('|');
        sb.append(login);
        sb.append('|');
        sb.append(type);
        sb.append('|');
        sb.append(priority);
        sb.append('|');
        sb.append(domain);
        sb.append('|');
        sb.append(index);
        sb.append('|');
        sb.append(state);
        return sb.toString();
    }

    public void save() {
        int start = 0;
        if (!Preferences.getBoolean(42, false)) {
            start = pending.size() - keepCount;
            if (start < 0) {
                start = 0;
            }
        }

        String[] messages = new String[pending.size() - start];
        int idx = 0;
        while (start < pending.size()) {
            MailMessage msg = (MailMessage) pending.elementAt(start++);
            messages[idx++] = new StringBuffer()
                .append(msg.hasId ? "1" : "0")
                .append("|")
                .append(msg.time)
                .append("|")
                .append(msg.text)
                .toString();
        }

        AccountStore store = new AccountStore(new StringBuffer().append(MainScreen.accountName).append(type).toString());
        store.save(messages);
        messages = null;
    }

    public void load() {
        pending.removeAllElements();
        try {
            AccountStore store = new AccountStore(new StringBuffer().append(MainScreen.accountName).append(type).toString());
            String[] messages = store.load();

            if (messages == null || messages.length == 0) {
                return;
            }

            for (int i = messages.length - 1; i >= 0; i--) {
                MailMessage msg = new MailMessage();
                String data = messages[i];

                int start = 0;
                int end = data.indexOf('|', start);
                msg.hasId = data.substring(start, end++).charAt(0) == '1';

                start = end;
                end = data.indexOf('|', start);
                msg.time = data.substring(start, end++);

                start = end;
                data.indexOf('|', start);
                msg.text = data.substring(start);

                synchronized (pending) {
                    pending.insertElementAt(msg, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        pending.removeAllElements();
        try {
            AccountStore.delete(new StringBuffer().append(MainScreen.accountName).append(type).toString());
        } catch (Exception e) {
        }
    }

    int type;
    String login;
    String owner;
    String domain;
    int state;
    int index;
    int priority;
    int sequence;
    long payload;
    boolean sent;
    Vector pending;
}
