package agent;

import java.util.Hashtable;
import java.util.Vector;

import util.settings.Preferences;

public class MailClient implements ProtocolConstants {
    public final static int STATE_OFFLINE = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_AUTH = 2;
    public final static int STATE_ONLINE = 3;
    public static MailConnection connection;
    private static int idCounter = 1;
    public static int state = STATE_OFFLINE;
    public static int presenceStatus = 0;
    public static Hashtable properties = new Hashtable();
    public static Vector pendingNotifications = new Vector();

    public static void connect() {
        if (state == STATE_ONLINE) {
            return;
        }
        JAgent.display.setCurrent(Screens.getScreen());
        Screens.setText("Подключение");
        Screens.setProgress(0);
        if (presenceStatus == 0) {
            presenceStatus = 1;
        }
        connection = new MailConnection();
        state = STATE_CONNECTING;
        connection.connect(Preferences.getString(22, "mrim.mail.ru") + ":" + Preferences.getString(21, "2042"));
    }

    public static void disconnect() {
        presenceStatus = 0;
        Roster.setAllStatus(0);
        if (state == STATE_OFFLINE) {
            return;
        }
        Charts.clear();
        JAgent.cancelTimer();
        connection.close();
        state = STATE_OFFLINE;
    }

    public static int nextId() {
        idCounter &= ~0;
        return idCounter++;
    }

    public static boolean isOnline() {
        return state == STATE_ONLINE;
    }

    public static void connectTo(String server) {
        connection.close();
        connection = new MailConnection();
        state = STATE_AUTH;
        connection.connect(server);
    }

    public static void handlePacket(Packet packet) {
        if (state == STATE_AUTH) {
            switch (packet.command) {
                case 4098:
                    int pingPeriod = (Bytes.readInt(packet.data, 0) - 1) * 1000;
                    JAgent.getTimer().schedule(new PingTask(1), pingPeriod, pingPeriod);
                    Screens.setProgress(30);
                    Packet login = new Packet();
                    login.command = 4152;
                    String version = "jMailAgent " + JAgent.instance.getAppProperty("MIDlet-Version");
                    login.data = new byte[4 + MainScreen.account.length() + 4 + MainScreen.password.length() + 4 + 4
                            + version.length()];
                    int pos = 0;
                    Bytes.writeString(login.data, pos, MainScreen.account);
                    pos += 4 + MainScreen.account.length();
                    Bytes.writeString(login.data, pos, MainScreen.password);
                    pos += 4 + MainScreen.password.length();
                    if (presenceStatus == 3) {
                        Bytes.writeInt(login.data, pos, -2147483647);
                    } else {
                        Bytes.writeInt(login.data, pos, presenceStatus);
                    }

                    pos += 4;
                    Bytes.writeString(login.data, pos, version);
                    connection.send(login);
                    break;
                case 4100:
                    Screens.setProgress(50);
                    state = STATE_ONLINE;
                    break;
                case 4101:
                    presenceStatus = 0;
                    AgentEvent.post(new AgentEvent(111, 0));
                    break;
            }
        }

        if (state != MailClient.STATE_ONLINE) {
            return;
        }

        int pos = 0;
        byte[] data = packet.data;
        switch (packet.command) {
            case 4105:
                MailMessage.onMessage(packet.data);
                break;
            case 4111: {
                int len = Bytes.readInt(packet.data, 0);
                int namelen = Bytes.readInt(packet.data, 4);
                String nickname = Bytes.readString(packet.data, 8, namelen);
                Roster.updateStatus(nickname, len);
                break;
            }
            case 4114: {
                int msgID = Bytes.readInt(packet.data, 0);
                MailMessage.contact(packet.seq, msgID);
                break;
            }
            case 4115:
                disconnect();
                MainScreen.show();
                MainScreen.showAlert("Предупреждение", "Вы отключены т.к. Агент запущен дважды");
                break;
            case 4117: {
                // sequence of length-prefixed key/value string pairs
                int length = data.length;
                while (pos + 4 <= length) {
                    int keyLen = Bytes.readInt(data, pos);
                    pos += 4;
                    if (keyLen < 0 || keyLen > length - pos - 4) {
                        break;
                    }
                    String key = Bytes.readString(data, pos, keyLen);
                    int valuePos = pos + keyLen;
                    int valueLen = Bytes.readInt(data, valuePos);
                    valuePos += 4;
                    if (valueLen < 0 || valueLen > length - valuePos) {
                        break;
                    }
                    String value = Bytes.readString(data, valuePos, valueLen);
                    pos = valuePos + valueLen;
                    properties.put(key, value);
                }
                break;
            }
            case 4129: {
                Contact contact = Roster.findContact(Bytes.readString(packet.data, 4, Bytes.readInt(packet.data, 0)));
                if (contact != null) {
                    contact.flags &= ~1;
                    contact.statusTime = 0;
                    if (JAgent.display.getCurrent() == MainScreen.screen) {
                        MainScreen.refresh(true);
                    }
                }
                break;
            }
            case 4125: {
                MailMessage.onOfflineMessage(packet.data);
                break;
            }
            case 4124: {
                int msgID = Bytes.readInt(packet.data, 0);
                MailMessage.requestContact(msgID);
                break;
            }
            case 4122: {
                int msgID = Bytes.readInt(packet.data, 0);
                int seconds = -1;
                if (msgID == 0) {
                    seconds = Bytes.readInt(packet.data, 4);
                }
                MailMessage.onStatus(msgID, seconds);
                break;
            }
            case 4151: {
                Screens.setProgress(60);
                Roster.loadContacts(packet.data);
                break;
            }
            case 4136:
                SearchResults.parse(packet.data);
                break;

            case 4147:
                properties.put("MESSAGES.UNREAD", Integer.toString(Bytes.readInt(packet.data, 0)));
                if (JAgent.display.getCurrent() == MainScreen.screen) {
                    MainScreen.refresh(true);
                } else {
                    SoundHelper.playSound2(0);
                }
                break;
            case 4168: {
                properties.put("MESSAGES.UNREAD", Integer.toString(Bytes.readInt(packet.data, 0)));
                int len = Bytes.readInt(packet.data, 4);
                String header = Bytes.readString(packet.data, 8, len);
                int pos2 = 8 + len;

                len = Bytes.readInt(packet.data, pos2);
                pos2 += 4;

                String text = new String();
                if (len > 0) {
                    text = Bytes.readString(packet.data, pos2, len);
                }
                pendingNotifications.addElement(header + "|" + text);
                if (JAgent.display.getCurrent() == MainScreen.screen) {
                    MainScreen.refresh(true);
                } else {
                    SoundHelper.playSound2(0);
                }
                break;
            }
            case 4160: {
                MailMessage.onAck(Bytes.readInt(packet.data, 0));
                break;
            }
        }
    }
}
