/*
 * Checks that sending an empty chat reply, sending an SMS with empty text and cancelling a delete
 * question send nothing to the server. It scans the server log for line prefixes after a short
 * pause.
 */
package agent;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class NothingSentTest {
	static boolean logged(String start) {
		// Iteration holds the log's lock, so lines the server appends meanwhile cannot break the
		// loop.
		synchronized (Harness.server.log) {
			for (String line : Harness.server.log) {
				if (line.startsWith(start)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void emptyTextsAndACancelledQuestionSendNothing() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		Harness.menu(MainScreen.contactListForm, "Боб");
		Harness.await(() -> Harness.current() instanceof TextBox);
		// Ответ is pressed with the text box left empty, and the chat is still expected to open.
		Harness.command("Ответ");
		Harness.await(() -> Harness.current() == MainScreen.messagesForm);

		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		Harness.command("СМС");
		Harness.await(() -> Harness.current() instanceof Form);
		((TextField) ((Form) Harness.current()).get(0)).setString("+79001234567");
		// Only the number is filled in; the text stays empty, and the list comes back.
		Harness.command("Ответ");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);

		Harness.contactMenu("Боб", "Удалить");
		Harness.await(() -> Harness.current() instanceof Form);
		Harness.command("Отмена");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);

		// The pause gives any packet that was sent time to show up in the log before the absence
		// checks.
		Thread.sleep(500);
		assertFalse(logged("alice@mail.ru -> bob@mail.ru"));
		assertFalse(logged("SMS from"));
		assertFalse(logged("alice@mail.ru modify"));
	}
}
