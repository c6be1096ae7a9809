package util.storage;

import javax.microedition.rms.RecordStore;

/**
 * A named record store of strings, one record a string, kept in the order they were saved.
 */
public class AccountStore {
	private String name;

	public AccountStore(String name) {
		this.name = name;
	}

	/**
	 * @return the stored strings, or null when the store does not exist or cannot be read
	 */
	public String[] load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			String[] result = new String[store.getNumRecords()];
			int n = 0;
			// Record ids start at 1; the loop stops once getNumRecords strings are read.
			for (int id = 1; n < result.length && id < store.getNextRecordID(); id++) {
				byte[] data = store.getRecord(id);
				// An empty record comes back as null and is read as an empty string.
				result[n++] = data == null ? new String() : new String(data, "UTF-8");
			}
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including a failed open where store is still null.
			close(store);
		}
	}

	/**
	 * Replaces everything stored under this name; null slots are skipped.
	 */
	public void save(String[] strings) {
		// Deleting first is what makes save replace the old records instead of appending to them.
		delete(name);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] != null) {
					byte[] data = strings[i].getBytes("UTF-8");
					store.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
			// Failures are only printed, and records added before the failure remain.
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	public static void delete(String name) {
		try {
			// Deleting a store that does not exist throws, and that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
