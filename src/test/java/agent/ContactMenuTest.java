package agent;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ContactMenuTest {
	/** Once a message is in, opens the chat (which clears the unread mark) and goes back to the list. */
	static void chat(String contact, String login) throws Exception {
		// Waiting on the unread mark ties this step to the message's arrival, so the chat opened
		// next already holds it.
		Harness.await(() -> ContactManager.findContact(login).unread);
		Harness.menu(MainScreen.contactListForm, contact);
		Harness.await(() -> Harness.current() == MainScreen.messagesForm);
		Harness.command("Назад");
	}

	/** История > Очистить with this scope (0 only this, 1 all but this, 2 all); back to the list. */
	static void clearHistory(String contact, int scope) throws Exception {
		Harness.contactMenu(contact, "История");
		Harness.await(() -> Harness.current() instanceof ChoiceList);
		((ChoiceList) Harness.current()).commandAction(List.SELECT_COMMAND, Harness.current()); // the select key
		Harness.await(() -> Harness.current() instanceof ChoiceList
				&& ((ChoiceList) Harness.current()).getTitle().equals("Очистить"));
		((ChoiceList) Harness.current()).setSelectedIndex(scope, true);
		Harness.command("OK");
		Harness.await(() -> Harness.current() == MainScreen.contactMenu);
		Harness.command("Назад");
	}

	static void assertHistory(int bob, int carol) {
		// Both sizes are joined into one string so that a failure shows both counts; for example,
		// assertHistory(0, 1) expects "0 1".
		assertEquals(bob + " " + carol, ContactManager.findContact("bob@mail.ru").history.size() + " "
				+ ContactManager.findContact("carol@mail.ru").history.size());
	}

	@Test
	public void actsOnTheContact() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		Harness.focus(MainScreen.contactListForm, "Боб");
		Harness.command("Контакт...");
		Harness.await(() -> Harness.current() == MainScreen.contactMenu);
		Harness.command("Назад");
		Harness.listed("Боб", true);
		Harness.contactMenu("Боб", "Я всегда видим для...");
		// The modify line carries the contact's whole record, so the group, nick and flags in it
		// are all checked together.
		Harness.logged("alice@mail.ru modify 20 (flags 0x8): sets contact bob@mail.ru: group 0, nick Боб, flags 0x8");

		// A request from Carol puts her on the list with Авторизовать on offer.
		Harness.server.command("askauth carol@mail.ru alice@mail.ru Добавь меня");
		Harness.contactMenu("Carol", "Авторизовать");
		Harness.logged("alice@mail.ru authorizes carol@mail.ru");
		// After Авторизовать the contact menu is still shown, so its next row is picked directly.
		Harness.menu(MainScreen.contactMenu, "Запрос авторизации");
		Harness.logged("alice@mail.ru -> carol@mail.ru: authorization request (Алиса): Здравствуйте, это Алиса"
				+ " [alice@mail.ru]. Пожалуйста, добавьте меня в список Ваших контактов.");
		Harness.menu(MainScreen.contactMenu, "Анкета");
		Harness.await(() -> Harness.current() == MessageHandler.resultScreen
				&& Harness.rows(MessageHandler.resultScreen).contains("Адрес: carol@mail.ru"));
		Harness.command("Назад");

		// Trace: Боб gets раз and Carol already has one entry, so scope 0 gives (0, 1); два then
		// scope 1 gives (1, 0); три then scope 2 gives (0, 0).
		Harness.server.command("msg bob@mail.ru alice@mail.ru раз");
		chat("Боб", "bob@mail.ru");
		chat("Carol", "carol@mail.ru");
		clearHistory("Боб", 0);
		assertHistory(0, 1);
		Harness.server.command("msg bob@mail.ru alice@mail.ru два");
		chat("Боб", "bob@mail.ru");
		clearHistory("Боб", 1);
		assertHistory(1, 0);
		Harness.server.command("msg carol@mail.ru alice@mail.ru три");
		chat("Carol", "carol@mail.ru");
		clearHistory("Боб", 2);
		assertHistory(0, 0);

		Harness.addGroup("Работа");
		Harness.contactMenu("Боб", "Переместить");
		// Переместить opens a chooser of groups, which is awaited simply as a screen other than
		// the contact menu.
		Harness.await(() -> Harness.current() != MainScreen.contactMenu);
		Harness.menu((MessageCanvas) Harness.current(), "Работа");
		// The same modify request now names group 1; the count in "Работа(0/1)" below follows from
		// the move.
		Harness.logged("alice@mail.ru modify 20 (flags 0x0): sets contact bob@mail.ru: group 1, nick Боб, flags 0x0");
		Harness.listed("Работа(0/1)", true);
		Harness.contactMenu("Боб", "Переименовать");
		Harness.await(() -> Harness.current() instanceof TextBox);
		((TextBox) Harness.current()).setString("Бобби");
		Harness.command("OK");
		Harness.listed("Бобби", true);
		Harness.contactMenu("Бобби", "Я всегда невидим для...");
		// Choosing the same row twice sets flag 0x4 and then clears it again, as the next logged
		// line shows.
		Harness.logged("alice@mail.ru modify 20 (flags 0x4): sets contact bob@mail.ru: group 1, nick Бобби, flags 0x4");
		Harness.contactMenu("Бобби", "Я всегда невидим для...");
		Harness.logged("alice@mail.ru modify 20 (flags 0x0): sets contact bob@mail.ru: group 1, nick Бобби, flags 0x0");
		Harness.contactMenu("Бобби", "Игнорировать");
		Harness.logged("alice@mail.ru modify 20 (flags 0x10): sets contact bob@mail.ru: group 1, nick Бобби, flags 0x10");
		// With flag 0x10 set, the contact's row leaves the list.
		Harness.listed("Бобби", false);

		Harness.contactMenu("Carol", "Удалить");
		Harness.await(() -> Harness.current() instanceof Form);
		Harness.command("OK");
		// The contact is confirmed on a Form before deletion; the request uses her id 21.
		Harness.logged("alice@mail.ru modify 21 (flags 0x1): removes contact carol@mail.ru");
		Harness.listed("Carol", false);
		Harness.server.command("msg carol@mail.ru alice@mail.ru привет");
		// A message from the deleted contact brings her back, this time under her login, with
		// Добавить on offer; re-adding her gives the new id 22.
		Harness.contactMenu("carol@mail.ru", "Добавить");
		Harness.await(() -> Harness.current() instanceof Form);
		Harness.command("OK");
		Harness.logged("alice@mail.ru adds contact carol@mail.ru (carol@mail.ru): id 22");
		Harness.contactMenu("carol@mail.ru", "Удалить");
		Harness.await(() -> Harness.current() instanceof Form);
		Harness.command("OK");
		Harness.logged("alice@mail.ru modify 22 (flags 0x1): removes contact carol@mail.ru");
	}
}
