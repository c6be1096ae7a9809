/*
 * Holds a group's id, flags and name, plus display state: expanded, total and online. Only the
 * first three go through the pipe-separated record.
 */
package agent;

public class Group {
	int id;
	int flags;
	String name;
	boolean expanded = true;
	int total = 0;
	int online = 0;

	public Group(int id, int flags, String name) {
		this.id = id;
		this.flags = flags;
		this.name = name;
	}

	/**
	 * @param record "id|flags|name", as toRecord makes it
	 */
	public Group(String record) {
		int first = record.indexOf('|');
		int second = record.indexOf('|', first + 1);
		id = Integer.parseInt(record.substring(0, first));
		flags = Integer.parseInt(record.substring(first + 1, second));
		// The name is everything after the second '|', so it may hold '|' itself: "3|0|A|B" gives
		// the name "A|B".
		name = record.substring(second + 1);
	}

	public String toRecord() {
		return id + "|" + flags + "|" + name;
	}
}
