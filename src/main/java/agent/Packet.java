package agent;

public class Packet {
	/**
	 * Data starts at byte 44; bytes 20 to 43 stay zero.
	 */
	public static final int HEADER_SIZE = 44;

	int command;
	int seq;
	/**
	 * Empty by default, so toBytes also works for commands without data.
	 */
	byte[] data = new byte[0];

	public Packet() {
	}

	public Packet(int command) {
		this.command = command;
	}

	/**
	 * The 44-byte header (magic, protocol version, sequence, command, data length, then zeros)
	 * followed by the data.
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[HEADER_SIZE + data.length];
		// Every header field is written as a little-endian int through ByteCodec.
		ByteCodec.writeInt(bytes, 0, 0xDEADBEEF);
		ByteCodec.writeInt(bytes, 4, 0x10009);
		ByteCodec.writeInt(bytes, 8, seq);
		ByteCodec.writeInt(bytes, 12, command);
		ByteCodec.writeInt(bytes, 16, data.length);
		System.arraycopy(data, 0, bytes, HEADER_SIZE, data.length);
		return bytes;
	}
}
