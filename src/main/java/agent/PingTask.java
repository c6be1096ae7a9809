/*
 * Runs one of six timed actions, chosen by the code given to the constructor, when a
 * java.util.Timer fires it. The actions send a keep-alive or typing packet through
 * MailClient.connection, repaint or unlock the progress screen, turn the backlight off, or stop
 * vibration.
 */
package agent;

import java.util.TimerTask;

public class PingTask extends TimerTask
    implements ProtocolConstants
{

    public PingTask(int action)
    {
        this.action = action;
    }

    /**
     * Unknown action codes do nothing.
     */
    public void run()
    {
        switch(action)
        {
        case ACTION_PING:
            {
                Packet p = new Packet(4102);
                MailClient.connection.sendPacket(p);
                // After the ping, a visible contact list is redrawn, or else an open chat's header
                // is refreshed with the current contact's nick and image.
                if(JAgent.display.getCurrent() == MainScreen.contactListForm)
                {
                    MainScreen.showContactList(true);
                    break;
                }
                if(JAgent.display.getCurrent() == MainScreen.messagesForm)
                {
                    MainScreen.messagesForm.setHeader(MainScreen.currentContact.nick, MainScreen.getContactImage(MainScreen.currentContact));
                    MainScreen.messagesForm.requestRepaint();
                }
                break;
            }

        case ACTION_REPAINT:
            ProgressBar.getInstance().repaint();
            break;

        case ACTION_UNLOCK:
            // Clears the pressed flag before unlocking, and only if the flag was still set.
            if(ProgressBar.isPressed)
            {
                ProgressBar.isPressed = false;
                ProgressBar.unlock();
            }
            break;

        case ACTION_LIGHT_OFF:
            JAgent.backlight.setLevel(0);
            break;

        case ACTION_STOP_VIBRO:
            JAgent.notifier.stopVibro();
            break;

        case ACTION_TYPING:
            {
                // Typing notice for the current contact: int 1024 at offset 0, the e-mail from
                // offset 4, a space at 8 plus its length and int 0 at 13 plus its length. Example:
                // a 10-character address gives a 27-byte payload.
                Packet p = new Packet(4104);
                int len = MainScreen.currentContact.email.length();
                p.data = new byte[16 + len + 1];
                ByteCodec.writeInt(p.data, 0, 1024);
                ByteCodec.writeString(p.data, 4, MainScreen.currentContact.email);
                ByteCodec.writeString(p.data, 8 + len, " ");
                ByteCodec.writeInt(p.data, 13 + len, 0);
                MailClient.connection.sendPacket(p);
                break;
            }
        }
    }

    public static final int ACTION_PING = 1;
    public static final int ACTION_REPAINT = 2;
    public static final int ACTION_UNLOCK = 3;
    public static final int ACTION_LIGHT_OFF = 4;
    public static final int ACTION_STOP_VIBRO = 5;
    public static final int ACTION_TYPING = 6;
    private int action;
}
