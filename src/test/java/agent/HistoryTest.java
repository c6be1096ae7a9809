/*
 * Checks that a chat's history is saved on exit and loaded on the next start. With "сохранять
 * историю" on, all 21 messages come back; with it off, only the last 20 do. `restartAndRead`
 * restarts the MIDlet and reads Боб's chat, and `saveAll` toggles the setting from the main menu.
 */
package agent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import server.MailServer;

public class HistoryTest {
	/** Sets "сохранять историю" in Интерфейс, from the main menu, and comes back to it. */
	static void saveAll(boolean all) throws Exception {
		((ChoiceGroup) Harness.settings("Интерфейс").get(5)).setSelectedIndex(2, all);
		// Saving goes back to the main menu, which is where the test and restartAndRead expect to
		// be.
		Harness.saveSettings();
	}

	/** Restarts, opens Боб's chat from Контакт-лист and returns its message texts. */
	static List<String> restartAndRead() throws Exception {
		Harness.restart();
		Harness.menu(MainScreen.mainMenu, "Контакт-лист");
		Harness.menu(MainScreen.contactListForm, "Боб");
		Harness.await(() -> Harness.current() == MainScreen.messagesForm);
		List<String> texts = new ArrayList<String>();
		List<String> rows = Harness.rows(MainScreen.messagesForm);
		// Rows come in pairs with the message text second, so the odd indexes are read; 21
		// messages give 42 rows, read at indexes 1 to 41.
		for (int i = 1; i < rows.size(); i += 2) {
			texts.add(rows.get(i));
		}
		return texts;
	}

	@Test
	public void savedAtExitAndLoadedAllOrTheLastKeepCount() throws Exception {
		MailServer server = Harness.login("alice@mail.ru", "alice123");
		Harness.command("Меню");
		saveAll(true);
		List<String> sent = new ArrayList<String>();
		for (int i = 1; i <= 21; i++) {
			server.command("msg bob@mail.ru alice@mail.ru m" + i);
			sent.add("m" + i);
		}
		Harness.await(() -> ContactManager.findContact("bob@mail.ru").history.size() == 21);
		// A wait on the history size ensures all 21 messages have arrived before the restart, so
		// the saved history is complete.
		assertEquals(sent, restartAndRead());

		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		Harness.command("Меню");
		saveAll(false);
		// With the setting off, m2 to m21 come back, which is sublist(1, 21): the last 20
		// messages.
		assertEquals(sent.subList(1, 21), restartAndRead());
	}
}
