package agent;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public class PingTask extends TimerTask
    implements ProtocolConstants
{

    public PingTask(int action)
    {
        this.action = action;
    }

    public void run()
    {
        switch(action)
        {
        case 1:
            {
                Packet p = new Packet(4102);
                MailClient.connection.sendPacket(p);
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

        case 2:
            ((Canvas)ProgressBar.getInstance()).repaint();
            break;

        case 3:
            if(ProgressBar.isPressed)
            {
                ProgressBar.isPressed = false;
                ProgressBar.unlock();
            }
            break;

        case 4:
            JAgent.config.setLevel(0);
            break;

        case 5:
            JAgent.notifier.stopVibro();
            break;

        case 6:
            {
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

    public static final int ACTION_NOTIFY = 1;
    public static final int ACTION_REPAINT = 2;
    public static final int ACTION_REFRESH_LIST = 3;
    public static final int ACTION_RESET_CONNECTION = 4;
    public static final int ACTION_SAVE_QUEUE = 5;
    public static final int ACTION_SEND_PING = 6;
    private int action;
}
