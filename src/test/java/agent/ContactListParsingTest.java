/*
 * Builds contact list packets in the server's wire format and feeds them to
 * ContactManager.loadData. It then checks the stored order under status sort, the rows under name
 * sort, the hidden, phone and pending contacts, and the header counts. A second load marks a
 * listed contact as ignored.
 */
package agent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import util.settings.Preferences;

public class ContactListParsingTest {
	ByteArrayOutputStream packet = new ByteArrayOutputStream();

	/**
	 * Little-endian, through ByteCodec.writeInt.
	 */
	void putInt(int value) {
		byte[] data = new byte[4];
		ByteCodec.writeInt(data, 0, value);
		packet.write(data, 0, 4);
	}

	/**
	 * 4 bytes of length precede the text, one byte per character, so Cyrillic fits in s.length().
	 */
	void putString(String s) {
		byte[] data = new byte[4 + s.length()];
		ByteCodec.writeString(data, 0, s);
		packet.write(data, 0, data.length);
	}

	void contact(int flags, int group, String email, String nick, int serverFlags, int status, String phones) {
		putInt(flags);
		putInt(group);
		putString(email);
		putString(nick);
		putInt(serverFlags);
		putInt(status);
		putString(phones);
	}

	/** The contact list packet, Яна's flags given. */
	byte[] list(int flags) {
		packet.reset();
		// The header is a leading int, the group count 2, then the field masks of group and
		// contact records.
		putInt(0);
		putInt(2);
		putString("us");
		// Each mask letter names a field in order, 'u' an int and 's' a string: "us" matches the
		// group records and "uussuus" matches what contact writes.
		putString("uussuus");
		putInt(0);
		putString("Друзья");
		putInt(0);
		putString("Работа");
		contact(0, 1, "b@x.ru", "Борис", 0, 1, "");
		contact(flags, 0, "a@x.ru", "Яна", 0, 0, "");
		contact(0, 0, "c@x.ru", "Анна", 0, 2, "");
		// Flags 0x10 put the contact among the hidden ones rather than the list.
		contact(0x10, 0, "i@x.ru", "Игнор", 0, 0, "");
		contact(0, 25, "d@x.ru", "Вера", 0, 0, "");
		contact(0, 0, "e@x.ru", "Павел", 1, 0, "");
		contact(0, 0, "phone", "Тел", 0, 0, "79001234567");
		contact(0, 0, "g@x.ru", "Глеб", 0, 5, ""); // a status past 4
		// Group 5 does not exist, so Федор is counted but gets no row.
		contact(0, 5, "f@x.ru", "Федор", 0, 0, ""); // no such group
		return packet.toByteArray();
	}

	static String owners() {
		StringBuilder owners = new StringBuilder();
		for (int i = 0; i < ContactManager.contactCount(); i++) {
			owners.append(ContactManager.contactAt(i).nick).append(' ');
		}
		return owners.toString();
	}

	@Test
	public void groupsHiddenPhonePendingAndSortOrders() throws Exception {
		Harness.start();
		Preferences.setInt(MainScreen.PREF_SORT_ORDER, 0); // по статусу: the list's own order within a status
		ContactManager.loadData(list(0));
		// Игнор is missing, being hidden, and Федор is present although he has no row later.
		assertEquals("Анна Яна Вера Глеб Борис Тел Павел Федор ", owners());

		Preferences.setInt(MainScreen.PREF_SORT_ORDER, 1); // по имени
		MainScreen.showContactList(false);
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		// Тел goes under "Телефонные", Павел, with server flags 1, under "Жду авторизации", and
		// the empty-free groups show online/total.
		assertEquals(Arrays.asList("Друзья(2/4)", "Анна", "Вера", "Глеб", "Яна", "Работа(1/1)", "Борис",
				"Телефонные(1)", "Тел", "Жду авторизации(1)", "Павел"), Harness.rows(MainScreen.contactListForm));
		assertEquals("Игнор", ((Contact) ContactManager.hiddenContacts.elementAt(0)).nick);
		// A phone contact is found by its phone number.
		assertEquals("Тел", ContactManager.findContact("79001234567").nick);
		// The 8 is the eight listed contacts including Федор, who has no row.
		assertEquals("3/8 0Кб 0", MainScreen.contactListForm.headerItem.parts.elementAt(1));

		// The same contact, now with flags 0x10, moves from the list to the hidden contacts.
		ContactManager.loadData(list(0x10)); // Яна, listed, is ignored now
		assertEquals("Анна Вера Глеб Борис Тел Павел Федор ", owners());
		// Яна comes before Игнор in the packet, so she is now the first hidden contact.
		assertEquals("Яна", ((Contact) ContactManager.hiddenContacts.elementAt(0)).nick);
	}
}
