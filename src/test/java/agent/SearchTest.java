/*
 * Searches the directory by sex, pages through the two results, and opens Добавить from a result
 * to check that the add form is filled from it. It then searches by an e-mail that finds nothing
 * and by one with no domain, checking the alert each search shows.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SearchTest {
	/** Найти контакт in the main menu; returns the form "Поиск контактов". */
	static Form searchForm() throws Exception {
		Harness.menu(MainScreen.mainMenu, "Найти контакт");
		Harness.await(() -> Harness.current() instanceof Form);
		// Checking the title confirms the Form shown is the search form and not some other one.
		assertEquals("Поиск контактов", Harness.current().getTitle());
		return (Form) Harness.current();
	}

	/** Waits for this result page; returns its rows joined. */
	static String page(String title) throws Exception {
		// The page is matched by the header text, because every page uses the same result screen.
		Harness.await(() -> Harness.current() == MessageHandler.resultScreen
				&& Harness.text(MessageHandler.resultScreen.headerItem).equals(title));
		return Harness.rows(MessageHandler.resultScreen).toString();
	}

	@Test
	public void searchesByFieldsAndByEmail() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		Harness.command("Меню");
		((ChoiceGroup) searchForm().get(4)).setSelectedIndex(2, true); // Пол: Женский
		Harness.command("Справочник");
		// The sex filter finds two accounts, paged one at a time with Следующий and Предыдущий.
		assertTrue(page("Поиск 1 из 2").contains("Адрес: alice@mail.ru"));
		Harness.command("Следующий");
		assertTrue(page("Поиск 2 из 2").contains("Адрес: carol@mail.ru"));
		Harness.command("Предыдущий");
		page("Поиск 1 из 2");
		Harness.command("Добавить");
		Harness.await(() -> Harness.current() instanceof Form);
		Form add = (Form) Harness.current();
		assertEquals("Добавить контакт", add.getTitle());
		// Добавить from a result fills the form with that result's address and nick.
		assertEquals("alice@mail.ru Алиса", ((TextField) add.get(0)).getString() + " " + ((TextField) add.get(1)).getString());

		Harness.command("Назад");
		((TextField) searchForm().get(0)).setString("nobody@mail.ru");
		Harness.command("Справочник");
		Harness.dismiss("Ничего не найдено.");
		// The server log shows the e-mail split at "@" into fields 0 and 1, and the zero found
		// that led to the alert.
		assertTrue(Harness.server.log.contains("alice@mail.ru searches 0=nobody 1=mail.ru: 0 found"));

		// After the alert is dismissed the search form is back, so its field can be edited again.
		Harness.await(() -> Harness.current() instanceof Form);
		((TextField) ((Form) Harness.current()).get(0)).setString("nobody");
		Harness.command("Справочник");
		// An address with no domain gets its own alert.
		Harness.dismiss("Неверный e-mail");
	}
}
