/*
 * Keeps the mail-protocol session as static state: connect() opens a MailConnection to the host
 * and port from preferences, and handlePacket() runs the login exchange and then acts on server
 * packets. The session goes from STATE_OFFLINE to STATE_CONNECTING, to STATE_AUTH when connectTo()
 * reconnects to a given server, and to STATE_ONLINE when the login is accepted. Once online,
 * packets update contacts, message delivery, unread counters and the properties table, and refresh
 * the contact list screen when it is showing. disconnect() clears presence and contact statuses
 * and closes the connection.
 */
package agent;

import java.util.Hashtable;
import java.util.Vector;

import util.settings.Preferences;

public class MailClient implements ProtocolConstants {
    public final static int STATE_OFFLINE = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_AUTH = 2;
    public final static int STATE_ONLINE = 3;
    /**
     * Replaced on every connect() and connectTo(); disconnect() closes it but leaves the reference
     * set.
     */
    public static MailConnection connection;
    /**
     * Starts at 1, so the first nextId() call returns 1.
     */
    private static int idCounter = 1;
    public static int state = STATE_OFFLINE;
    /**
     * Presence sent in the login packet; 0 means offline, and connect() raises 0 to 1 so a fresh
     * connect logs in with a non-zero status.
     */
    public static int presenceStatus = 0;
    /**
     * String keys to String values, filled from the key/value packet and, under MESSAGES.UNREAD,
     * by the unread-mail packets.
     */
    public static Hashtable properties = new Hashtable();
    /**
     * Each entry is "sender|subject" text from a new-mail notice; entries are only ever appended
     * here.
     */
    public static Vector pendingNotifications = new Vector();

    public static void connect() {
        // An online session is kept as it is; a session still connecting or authorising is
        // replaced below.
        if (state == STATE_ONLINE) {
            return;
        }
        JAgent.display.setCurrent(ProgressBar.getInstance());
        ProgressBar.setStatus("Подключение");
        ProgressBar.setProgress(0);
        if (presenceStatus == 0) {
            presenceStatus = 1;
        }
        if (connection != null) {
            connection.disconnect(); // one still connecting or authorising
        }
        connection = new MailConnection();
        state = STATE_CONNECTING;
        // The address is host:port taken from preferences, with defaults when they are unset.
        connection.connect(Preferences.getString(MainScreen.PREF_HOST, "mrim.mail.ru") + ":" + Preferences.getString(MainScreen.PREF_PORT, "2042"));
    }

    public static void disconnect() {
        // Presence and contact statuses are cleared even when already offline, before the early
        // return.
        presenceStatus = 0;
        ContactManager.setAllStatus(0);
        if (state == STATE_OFFLINE) {
            return;
        }
        // Session cleanup and stopping the ping timer come before the connection is closed, and
        // the state is set offline last.
        SessionCleaner.clear();
        JAgent.stopTimer();
        connection.disconnect();
        state = STATE_OFFLINE;
    }

    public static int nextId() {
        return idCounter++;
    }

    public static boolean isOnline() {
        return state == STATE_ONLINE;
    }

    /**
     * Expects connection to be set by an earlier connect(); goes straight to STATE_AUTH, so
     * handlePacket treats the following packets as the login exchange.
     */
    public static void connectTo(String server) {
        connection.disconnect();
        connection = new MailConnection();
        state = STATE_AUTH;
        connection.connect(server);
    }

    public static void handlePacket(Packet packet) {
        // The first switch may move state to STATE_ONLINE; the same packet then reaches the online
        // switch below, which has no case for that command.
        if (state == STATE_AUTH) {
            switch (packet.command) {
                case 4098:
                    // The server's number minus one, in milliseconds, is both the ping delay and
                    // the period; 30 gives (30 - 1) * 1000 = 29000 ms.
                    int pingPeriod = (ByteCodec.readInt(packet.data, 0) - 1) * 1000;
                    JAgent.getTimer().schedule(new PingTask(PingTask.ACTION_PING), pingPeriod, pingPeriod);
                    ProgressBar.setProgress(30);
                    Packet login = new Packet();
                    login.command = 4152;
                    String version = "jMailAgent " + JAgent.instance.getAppProperty("MIDlet-Version");
                    // Layout: 4-byte length plus account name, 4-byte length plus password, 4-byte
                    // status, 4-byte length plus version text. Sizes use String.length(), so a
                    // 10-char account and a 6-char password put the status at offset 24 and the
                    // version at 28.
                    login.data = new byte[4 + MainScreen.accountName.length() + 4 + MainScreen.password.length() + 4 + 4
                            + version.length()];
                    int pos = 0;
                    ByteCodec.writeString(login.data, pos, MainScreen.accountName);
                    pos += 4 + MainScreen.accountName.length();
                    ByteCodec.writeString(login.data, pos, MainScreen.password);
                    pos += 4 + MainScreen.password.length();
                    // Status 3 is sent as a fixed int value instead of 3; other statuses are sent
                    // unchanged.
                    if (presenceStatus == 3) {
                        ByteCodec.writeInt(login.data, pos, -2147483647);
                    } else {
                        ByteCodec.writeInt(login.data, pos, presenceStatus);
                    }

                    pos += 4;
                    ByteCodec.writeString(login.data, pos, version);
                    connection.sendPacket(login);
                    break;
                case 4100:
                    ProgressBar.setProgress(50);
                    state = STATE_ONLINE;
                    break;
                case 4101:
                    // Login rejected: presence drops to offline and an AgentEvent reports it,
                    // while state stays STATE_AUTH.
                    presenceStatus = 0;
                    AgentEvent.report(new AgentEvent(111, 0));
                    break;
            }
        }

        // Outside STATE_ONLINE every remaining packet is ignored.
        if (state != MailClient.STATE_ONLINE) {
            return;
        }

        int pos = 0;
        byte[] data = packet.data;
        switch (packet.command) {
            case 4105:
                MailMessage.receive(packet.data);
                break;
            case 4111: {
                // Layout: status int, email length int, then the email text.
                int status = ByteCodec.readInt(packet.data, 0);
                int emailLength = ByteCodec.readInt(packet.data, 4);
                String email = ByteCodec.readString(packet.data, 8, emailLength);
                ContactManager.setStatus(email, status);
                break;
            }
            case 4114: {
                int status = ByteCodec.readInt(packet.data, 0);
                // The delivery status is matched to the sent message by the packet's sequence
                // number.
                MailMessage.updateDeliveryStatus(packet.seq, status);
                break;
            }
            case 4115:
                // The server ends the session: disconnect first so the state is offline, then
                // return to the main menu with a warning.
                disconnect();
                MainScreen.showMainMenu();
                MainScreen.showAlert("Предупреждение", "Вы отключены т.к. Агент запущен дважды");
                break;
            case 4117: {
                // sequence of length-prefixed key/value string pairs
                int length = data.length;
                // Each pair is a 4-byte key length, the key, a 4-byte value length and the value;
                // key "ab" with value "x" takes 4 + 2 + 4 + 1 = 11 bytes. Parsing stops at the
                // first length that is negative or runs past the buffer, and fewer than 4 trailing
                // bytes are ignored. Pairs read before that point are kept, and a repeated key
                // overwrites the earlier value.
                while (pos + 4 <= length) {
                    int keyLen = ByteCodec.readInt(data, pos);
                    pos += 4;
                    // The bound leaves room for the key and for the 4-byte value length that
                    // follows it.
                    if (keyLen < 0 || keyLen > length - pos - 4) {
                        break;
                    }
                    String key = ByteCodec.readString(data, pos, keyLen);
                    int valuePos = pos + keyLen;
                    int valueLen = ByteCodec.readInt(data, valuePos);
                    valuePos += 4;
                    if (valueLen < 0 || valueLen > length - valuePos) {
                        break;
                    }
                    String value = ByteCodec.readString(data, valuePos, valueLen);
                    pos = valuePos + valueLen;
                    properties.put(key, value);
                }
                break;
            }
            case 4129: {
                // The payload starts with an email length and the email; an unknown contact is
                // ignored.
                Contact contact = ContactManager.findContact(ByteCodec.readString(packet.data, 4, ByteCodec.readInt(packet.data, 0)));
                if (contact != null) {
                    // Clears bit 0 of the server flags and moves the contact to group 0.
                    contact.serverFlags &= ~1;
                    contact.groupId = 0;
                    if (JAgent.display.getCurrent() == MainScreen.contactListForm) {
                        MainScreen.showContactList(true);
                    }
                }
                break;
            }
            case 4125: {
                MailMessage.receiveOfflineMessage(packet.data);
                break;
            }
            case 4124: {
                int status = ByteCodec.readInt(packet.data, 0);
                MailMessage.onModifyContactResult(status);
                break;
            }
            case 4122: {
                int status = ByteCodec.readInt(packet.data, 0);
                int contactId = -1;
                // The contact id follows the status only when the status is 0; otherwise -1 is
                // passed on.
                if (status == 0) {
                    contactId = ByteCodec.readInt(packet.data, 4);
                }
                MailMessage.onAddContactResult(status, contactId);
                break;
            }
            case 4151: {
                ProgressBar.setProgress(60);
                ContactManager.loadData(packet.data);
                break;
            }
            case 4136:
                MessageHandler.handleResponse(packet.data);
                break;

            case 4147:
                // Stores the unread count as text. The user is told by a refreshed list when it is
                // showing, and by the message sound otherwise.
                properties.put("MESSAGES.UNREAD", Integer.toString(ByteCodec.readInt(packet.data, 0)));
                if (JAgent.display.getCurrent() == MainScreen.contactListForm) {
                    MainScreen.showContactList(true);
                } else {
                    SoundHelper.playSound(0);
                }
                break;
            case 4168: {
                properties.put("MESSAGES.UNREAD", Integer.toString(ByteCodec.readInt(packet.data, 0)));
                // Layout: unread count, sender length, sender, subject length, subject; a
                // zero-length subject is stored as empty text.
                int len = ByteCodec.readInt(packet.data, 4);
                String sender = ByteCodec.readString(packet.data, 8, len);
                int pos2 = 8 + len;

                len = ByteCodec.readInt(packet.data, pos2);
                pos2 += 4;

                String subject = new String();
                if (len > 0) {
                    subject = ByteCodec.readString(packet.data, pos2, len);
                }
                pendingNotifications.addElement(sender + "|" + subject);
                if (JAgent.display.getCurrent() == MainScreen.contactListForm) {
                    MainScreen.showContactList(true);
                } else {
                    SoundHelper.playSound(0);
                }
                break;
            }
            case 4160: {
                MailMessage.reportSmsStatus(ByteCodec.readInt(packet.data, 0));
                break;
            }
        }
    }
}
