/*
 * Keeps int-keyed string settings in a static Hashtable. load fills it from the "Config" store
 * lines "key=value", and save writes every entry back. Typed getters parse the stored string and
 * fall back to the given default, while setters store ints and booleans as text ("1"/"0").
 */
package util.settings;

import java.util.Enumeration;
import java.util.Hashtable;

import util.storage.AccountStore;

/**
 * Int-keyed settings, held in memory and kept as "key=value" strings in one record store.
 */
public class Preferences {
	private static final AccountStore store = new AccountStore("Config");
	private static Hashtable values = new Hashtable();

	/**
	 * @param reset true starts from the defaults and ignores what is stored
	 */
	public static void load(boolean reset) {
		// Cleared first, so a reset, or a missing or unreadable store, leaves only the callers'
		// defaults in effect.
		values.clear();
		String[] lines = reset ? null : store.load();
		if (lines == null) {
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			int pos = lines[i].indexOf('=');
			// pos > 0 skips lines without '=' and lines with an empty key. A non-numeric key
			// throws NumberFormatException out of load.
			if (pos > 0) {
				values.put(new Integer(Integer.parseInt(lines[i].substring(0, pos))), lines[i].substring(pos + 1));
			}
		}
	}

	public static void save() {
		String[] lines = new String[values.size()];
		int i = 0;
		// Lines come in Hashtable enumeration order, not key order. load does not depend on the
		// order.
		for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			lines[i++] = key + "=" + values.get(key);
		}
		store.save(lines);
	}

	public static String getString(int key, String value) {
		String stored = (String) values.get(new Integer(key));
		return stored == null ? value : stored;
	}

	public static int getInt(int key, int value) {
		try {
			// A missing key passes null to parseInt, which throws, so the default is returned. An
			// unparsable value takes the same path.
			return Integer.parseInt(getString(key, null));
		} catch (Exception e) {
			return value;
		}
	}

	public static boolean getBoolean(int key, boolean value) {
		String stored = getString(key, null);
		// Only "1" reads true. Any other stored text, such as "true", reads false.
		return stored == null ? value : stored.equals("1");
	}

	public static void setString(int key, String value) {
		values.put(new Integer(key), value);
	}

	public static void setInt(int key, int value) {
		setString(key, Integer.toString(value));
	}

	public static void setBoolean(int key, boolean value) {
		setString(key, value ? "1" : "0");
	}
}
