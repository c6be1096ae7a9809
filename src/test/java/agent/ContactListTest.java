/*
 * Checks the contact list views: grouping, online-only, hiding empty groups, and status or name
 * sort. It also checks the online/total counts in the header as the server changes statuses,
 * collapsing a group by selecting its heading, and that only the group command shows on a group
 * row.
 */
package agent;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ContactListTest {
	/** Интерфейс > Контакт-лист options and the sort (0 по статусу, 1 по имени) saved; back to the list. */
	static void view(boolean grouped, boolean onlyOnline, boolean nonEmpty, int sort) throws Exception {
		Harness.command("Меню");
		Form form = Harness.settings("Интерфейс");
		((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] { grouped, onlyOnline, nonEmpty });
		((ChoiceGroup) form.get(2)).setSelectedIndex(sort, true);
		Harness.saveSettings();
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
	}

	/** The list shows these rows under a header that starts with online/total. */
	static void expect(String counts, String... rows) throws Exception {
		try {
			// Only the header's first word, the online/total pair, is compared.
			Harness.await(() -> Harness.rows(MainScreen.contactListForm).equals(Arrays.asList(rows))
					&& Harness.text(MainScreen.contactListForm.headerItem).startsWith(counts + " "));
		} finally {
			// Asserted in finally, so a timed-out await still reports the actual header counts and
			// rows.
			assertEquals(counts + " " + Arrays.asList(rows), Harness.text(MainScreen.contactListForm.headerItem)
					.split(" ")[0] + " " + Harness.rows(MainScreen.contactListForm));
		}
	}

	@Test
	public void groupsCountsFiltersAndSorts() throws Exception {
		Harness.login("alice@mail.ru", "alice123").command("online bob@mail.ru");
		expect("1/2", "Друзья(1/1)", "Боб", "Жду авторизации(1)", "Кэрол");
		MessageCanvas list = MainScreen.contactListForm;
		// The repeat may not land on the group row in one try, so focus restarts from Боб until
		// row 2 is focused.
		do { // the key held down from Боб to the next group: the group's command replaces the contact's
			Harness.focus(list, "Боб");
			list.keyRepeated(list.getKeyCode(Canvas.DOWN));
		} while (list.focusIndex != 2);
		// On a group row only the group command is offered, none for a contact.
		assertEquals("[Группа...]", Harness.commands(list).stream().map(Command::getLabel)
				.filter(l -> l.startsWith("Группа") || l.startsWith("Контакт")).collect(Collectors.toList()).toString());

		view(false, false, false, 0);
		// Without grouping, only contact rows are shown.
		expect("1/2", "Боб", "Кэрол");
		Harness.server.command("offline bob@mail.ru");
		Harness.server.command("online carol@mail.ru");
		// Status sort puts the online contact first.
		expect("1/2", "Кэрол", "Боб");
		Harness.server.command("online bob@mail.ru");
		// With both online the list order stays the same, and only the count changes.
		expect("2/2", "Кэрол", "Боб");
		view(false, false, false, 1);
		// Name sort orders the rows alphabetically.
		expect("2/2", "Боб", "Кэрол");

		Harness.server.command("offline carol@mail.ru");
		view(true, true, false, 1);
		// Online-only hides offline Кэрол but keeps both group headings with their counts.
		expect("1/2", "Друзья(1/1)", "Боб", "Жду авторизации(1)");
		// Selecting a group heading collapses it, and selecting it again expands it.
		Harness.menu(MainScreen.contactListForm, "Друзья(1/1)");
		expect("1/2", "Друзья(1/1)", "Жду авторизации(1)");
		Harness.menu(MainScreen.contactListForm, "Друзья(1/1)");
		expect("1/2", "Друзья(1/1)", "Боб", "Жду авторизации(1)");

		Harness.addGroup("Работа");
		view(true, true, true, 1);
		// Hiding empty groups leaves out the new Работа group, which has no contacts.
		expect("1/2", "Друзья(1/1)", "Боб", "Жду авторизации(1)");
	}
}
