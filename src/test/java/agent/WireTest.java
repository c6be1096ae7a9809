/*
 * Checks the wire format the client shares with the test server: little-endian ints, strings as an
 * int length followed by one byte per character, and the 44-byte packet header. It also
 * round-trips the client's Base64 codec. Finally it checks that a server header with a wrong magic
 * or an older version ends as a protocol error.
 */
package agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class WireTest {
	@Test
	public void stringsAreOneByteACharacterWithCyrillicShifted() {
		// Four bytes of length followed by nine one-byte characters.
		byte[] data = new byte[4 + 9];
		assertEquals(9, ByteCodec.writeString(data, 0, "Привет, Ё"));
		assertEquals(9, ByteCodec.readInt(data, 0));
		assertEquals((byte) 0xCF, data[4]); // 'П' 0x41F - 0x350
		// Only the first eight characters are compared; Ё (0x401) is stored as 0x401 - 0x350 =
		// 0xB1.
		assertEquals("Привет, ", ByteCodec.readString(data, 4, 8));
		ByteCodec.writeInt(data, 0, -559038737);
		// -559038737 is 0xDEADBEEF as a signed int, and its bytes come out lowest first.
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBE, (byte) 0xAD, (byte) 0xDE }, java.util.Arrays.copyOf(data, 4));
	}

	@Test
	public void packetHeaderIsWhatTheConnectionReads() {
		Packet p = new Packet(0x1008);
		p.seq = 7;
		p.data = new byte[] { 1, 2, 3 };
		byte[] bytes = p.toBytes();
		// 44 header bytes plus 3 data bytes; a packet with no data, as below, is the header alone.
		assertEquals(47, bytes.length);
		assertEquals(0xDEADBEEF, ByteCodec.readInt(bytes, 0));
		assertEquals(0x10009, ByteCodec.readInt(bytes, 4));
		assertEquals(7, ByteCodec.readInt(bytes, 8));
		assertEquals(0x1008, ByteCodec.readInt(bytes, 12));
		assertEquals(3, ByteCodec.readInt(bytes, 16));
		// The 24 bytes after the length field, offsets 20 to 43, are zero, and offset 40 is the
		// last int among them; the data starts at 44, so its last byte is at 46.
		assertEquals(0, ByteCodec.readInt(bytes, 40));
		assertEquals(3, bytes[46]);
		assertEquals(44, new Packet(0x1006).toBytes().length);
	}

	@Test
	public void codecRoundTrip() {
		// Three bytes give four characters with no padding, two bytes give one '=' and one byte
		// gives two.
		assertEquals("TWFu", Codec.encode("Man".getBytes()));
		assertEquals("TWE=", Codec.encode("Ma".getBytes()));
		assertEquals("TQ==", Codec.encode("M".getBytes()));
		for (int n = 0; n < 7; n++) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) {
				// Lengths 0 to 6 cover each padding case; the values 250, 213, 176 and 139 pass
				// 127, so negative bytes are included too.
				data[i] = (byte) (250 - 37 * i);
			}
			assertArrayEquals(data, Codec.decode(Codec.encode(data)));
		}
	}

	/** A server that redirects to itself, then answers with this header. */
	static void serve(final byte[] header) throws Exception {
		// Port 0 lets the system choose a free port; the first connection gets a redirect line
		// pointing back to that same port, and the second gets the header.
		final ServerSocket socket = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket redirect = socket.accept();
					redirect.getOutputStream().write(("127.0.0.1:" + socket.getLocalPort() + "\n").getBytes());
					redirect.close();
					OutputStream out = socket.accept().getOutputStream();
					out.write(header);
					out.flush();
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
		}.start();
		// The host and port go under MainScreen's preference keys, so MailClient.connect below
		// reaches this server.
		util.settings.Preferences.setString(MainScreen.PREF_HOST, "127.0.0.1");
		util.settings.Preferences.setString(MainScreen.PREF_PORT, Integer.toString(socket.getLocalPort()));
	}

	@Test
	public void aHeaderWithoutTheMagicOrWithAnOldVersionIsAProtocolError() throws Exception {
		Harness.start();
		byte[] header = new Packet(0x1002).toBytes();
		// The magic 0xDEADBEEF is stored lowest byte first, so zeroing byte 0 changes 0xEF and
		// breaks the magic.
		header[0] = 0;
		serve(header);
		MailClient.connect();
		Harness.dismiss("Ошибка протокола");
		Harness.await(() -> Harness.current() == MainScreen.mainMenu);

		header = new Packet(0x1002).toBytes();
		// 0x10008 is one below 0x10009, the version every Packet writes.
		ByteCodec.writeInt(header, 4, 0x10008);
		serve(header);
		MailClient.connect();
		Harness.dismiss("Ошибка протокола");
	}
}
