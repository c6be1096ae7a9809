package agent;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Little-endian ints and one-byte-a-character strings as the server sends them: Cyrillic letters
 * travel shifted down by 0x350 ('А' 0x410 as 0xC0).
 */
public class ByteCodec {
	public static int readInt(byte[] data, int pos) {
		// Each byte is masked so a negative byte does not fill the higher bits; bytes 01 02 00 00
		// give 0x201.
		return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
				| (data[pos + 3] & 0xff) << 24;
	}

	public static void writeInt(byte[] data, int pos, int value) {
		data[pos] = (byte) value;
		data[pos + 1] = (byte) (value >> 8);
		data[pos + 2] = (byte) (value >> 16);
		data[pos + 3] = (byte) (value >> 24);
	}

	public static String readString(byte[] data, int pos, int length) {
		StringBuffer sb = new StringBuffer(length);
		for (int i = pos; i < pos + length; i++) {
			int b = data[i] & 0xff;
			// Bytes 0xC0 to 0xFF become 0x410 to 0x44F; lower bytes are kept as they are.
			sb.append((char) (b >= 0xC0 ? b + 0x350 : b));
		}
		return sb.toString();
	}

	/**
	 * Writes the length, then the text from pos + 4.
	 * @return the length of the text
	 */
	public static int writeString(byte[] data, int pos, String s) {
		int length = s.length();
		writeInt(data, pos, length);
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			// Characters above 0xFF are shifted down, so 0x44F becomes 0xFF. data must hold pos +
			// 4 + length bytes.
			data[pos + 4 + i] = (byte) (c > 0xFF ? c - 0x350 : c);
		}
		return length;
	}

	public static String now() {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		// Minutes get a leading zero and hours do not, e.g. 9:05.
		return now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
	}

	public static String date() {
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the + 1.
		return now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR);
	}

	/**
	 * @param account "login|password"
	 */
	public static void setAccount(String account) {
		// Only the first '|' splits, so the password may itself contain '|'.
		int pos = account.indexOf('|');
		MainScreen.accountName = account.substring(0, pos);
		MainScreen.password = account.substring(pos + 1);
	}

	public static String getProperty(Hashtable table, String key, String value) {
		String stored = (String) table.get(key);
		return stored == null ? value : stored;
	}
}
