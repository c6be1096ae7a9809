/*
 * Counts traffic bytes for the current session and as running totals. load restores the totals and
 * start date from the "Traffic" store, count methods add under a lock, and clear writes the totals
 * back before zeroing the session.
 */
package agent;

import util.storage.AccountStore;

/**
 * Traffic: bytes of this session and totals since startedAt, kept in the "Traffic" store.
 */
public class SessionCleaner {
	private static final AccountStore store = new AccountStore("Traffic");

	static int sessionSent = 0;
	static int sessionReceived = 0;
	static int totalSent = 0;
	static int totalReceived = 0;
	static String startedAt = null;

	public static void load() {
		String[] values = store.load();
		// Any failure lands in the catch, including a null from the store or a bad number, and
		// restarts the date at today. Totals read before the failure are kept.
		try {
			totalSent = Integer.parseInt(values[0]);
			totalReceived = Integer.parseInt(values[1]);
			startedAt = values[2];
		} catch (Exception e) {
			startedAt = ByteCodec.date();
		}
	}

	public static synchronized void countIn(int bytes) {
		sessionReceived += bytes;
		totalReceived += bytes;
	}

	public static synchronized void countOut(int bytes) {
		sessionSent += bytes;
		totalSent += bytes;
	}

	public static int sentKb() {
		// Integer division: 2047 bytes show as 1 Kb.
		return sessionSent / 1024;
	}

	public static int receivedKb() {
		return sessionReceived / 1024;
	}

	/**
	 * Stores the totals and starts a new session.
	 */
	public static synchronized void clear() {
		store.save(new String[] { Integer.toString(totalSent), Integer.toString(totalReceived), startedAt });
		// Only the session counters reset. The totals keep growing across sessions.
		sessionSent = 0;
		sessionReceived = 0;
	}
}
