/*
 * Runs one socket session on a worker thread. connect switches to the progress screen and starts
 * run, which opens the socket to the given address and then reads until closed is set. In the
 * connecting state the first reply is read as a short text, passed to MailClient.connectTo, and
 * the thread ends. Otherwise each pass reads a fixed header, checks two header ints, reads the
 * payload whose length the header gives, and hands the Packet to MailClient.handlePacket.
 * sendPacket writes from other threads under a lock on the output stream, and disconnect closes
 * the streams and socket so the reader stops.
 */
package agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class MailConnection
    implements Runnable
{

    /**
     * Stores the address for run and starts a new worker; the worker field is overwritten, and the
     * previous thread is not stopped.
     */
    public synchronized void connect(String address)
    {
        JAgent.display.setCurrent(ProgressBar.getInstance());
        this.address = address;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Sets closed before closing so that run, seeing the resulting failure, reports no error. Each
     * close is tried on its own, and each field is nulled even if its close throws.
     */
    public synchronized void disconnect()
    {
        closed = true;
        try
        {
            input.close();
        }
        catch(Exception e) { }
        finally
        {
            input = null;
        }
        try
        {
            output.close();
        }
        catch(Exception e) { }
        finally
        {
            output = null;
        }
        try
        {
            connection.close();
        }
        catch(Exception e) { }
        finally
        {
            connection = null;
        }
        Thread.yield();
    }

    /**
     * Needs run to have opened both streams; otherwise it reports event 122 and sends nothing.
     * Each packet gets the next id from MailClient as its seq before it is encoded.
     */
    public void sendPacket(Packet out)
    {
        OutputStream output = this.output; // disconnect may clear the field meanwhile
        if (output == null || input == null) {
            AgentEvent.report(new AgentEvent(122, 1));
            return;
        }

        // Locking on the stream keeps whole packets from interleaving when several threads send.
        synchronized (output) {
            try {
                out.seq = MailClient.nextId();
                byte[] data = out.toBytes();
                output.write(data);
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
                AgentEvent.report(new AgentEvent(120, 1));
            }
        }

        SessionCleaner.countOut(84 + out.data.length);
    }

    public void run()
    {
        try
        {
            // A failed open reports an event and leaves the streams null; the read loop below then
            // hits a NullPointerException, which the handler at the end deals with.
            connection = (StreamConnection)Connector.open(new StringBuffer()
                    .append("socket://").append(address).toString(), Connector.READ_WRITE);
            input = connection.openInputStream();
            output = connection.openOutputStream();
            closed = false;
        }
        catch(ConnectionNotFoundException e)
        {
            AgentEvent.report(new AgentEvent(123,0));
        }
        catch(IllegalArgumentException e)
        {
            AgentEvent.report(new AgentEvent(125,0));
        }
        catch(IOException e)
        {
            AgentEvent.report(new AgentEvent(120,0));
        }
        // In the auth state the session opens by sending an empty packet of command 4097 and
        // moving progress to 20.
        if(MailClient.state == MailClient.STATE_AUTH)
        {
            Packet p = new Packet(4097);
            p.data = new byte[0];
            sendPacket(p);
            ProgressBar.setProgress(20);
        }
        byte buf[] = new byte[Packet.HEADER_SIZE];
        try
        {
            while(!closed)
            {
                int packetPos = 0;
                int bytesRead;
                // Polls every 250 ms; after disconnect nulls input, this call throws
                // NullPointerException and ends the thread through the handler below.
                while(input.available() == 0)
                {
                    Thread.sleep(250L);
                }
                if(input == null)
                    return;
                if(MailClient.state == MailClient.STATE_CONNECTING)
                {
                    // the reply is a single string ended by a space or control character
                    int pos = 0;
                    int ch = 33;
                    // Starting ch at 33 enters the loop. It stops at end of stream, at a byte of
                    // 32 or less, or when buf is full, so the reply is at most HEADER_SIZE bytes.
                    while(ch > 32)
                    {
                        ch = input.read();
                        if(ch == -1 || ch <= 32 || pos == buf.length)
                            break;
                        buf[pos++] = (byte)(ch & 0xff);
                    }

                    String reply = new String(buf, 0, pos);
                    ProgressBar.setStatus(reply);
                    ProgressBar.setProgress(10);
                    MailClient.connectTo(reply);
                    // The thread ends once the reply is handed over.
                    return;
                }
                // fixed 44-byte header, the payload length is at offset 16
                do
                {
                    // read may return fewer bytes than asked, so this loops until the header is
                    // full; end of stream ends the thread without a report.
                    bytesRead = input.read(buf, packetPos, buf.length - packetPos);
                    if(bytesRead == -1)
                        break;
                    packetPos += bytesRead;
                } while(packetPos < buf.length);
                if(bytesRead == -1)
                    return;
                int sign = ByteCodec.readInt(buf, 0);
                // The first header int must equal this fixed value and the second must be at least
                // 65545; otherwise an AgentEvent is thrown and reported by its catch below.
                if(sign != -559038737)
                {
                    throw new AgentEvent(124, 0);
                }
                sign = ByteCodec.readInt(buf, 4);
                if(sign < 65545)
                {
                    throw new AgentEvent(124, 1);
                }
                Packet p = new Packet();
                p.seq = ByteCodec.readInt(buf, 8);
                p.command = ByteCodec.readInt(buf, 12);
                int dataLength = ByteCodec.readInt(buf, 16);
                // A negative length is rejected before the payload array is allocated.
                if(dataLength < 0)
                {
                    throw new AgentEvent(124, 0);
                }
                p.data = new byte[dataLength];
                packetPos = 0;
                do
                {
                    bytesRead = input.read(p.data, packetPos, dataLength - packetPos);
                    if(bytesRead == -1)
                        break;
                    packetPos += bytesRead;
                } while(packetPos < dataLength);
                if(bytesRead == -1)
                    return;
                SessionCleaner.countIn(84 + p.data.length);
                MailClient.handlePacket(p);
            }

        }
        catch(NullPointerException e)
        {
            // Also reached after disconnect; closed is then true, so nothing is reported, and
            // closed is reset to false.
            if(!closed)
                AgentEvent.report(new AgentEvent(120, 3));
            closed = false;
        }
        catch(InterruptedException e) { }
        catch(AgentEvent e)
        {
            AgentEvent.report(e);
        }
        catch(IOException e)
        {
            if(!closed)
                AgentEvent.report(new AgentEvent(120, 2));
        }
    }

    private String address;
    private StreamConnection connection;
    private OutputStream output;
    private InputStream input;
    protected volatile boolean closed;
    protected volatile Thread worker;
}
