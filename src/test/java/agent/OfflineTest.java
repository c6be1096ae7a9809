/*
 * Leaves a message on the server before Alice logs in, then checks that the login fetches it,
 * deletes it on the server and marks Боб's row, and that the chat holds just that message.
 */
package agent;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import server.MailServer;

public class OfflineTest {
	@Test
	public void messagesStoredWhileOfflineArriveAtLoginAndAreDeleted() throws Exception {
		Harness.start();
		MailServer server = Harness.server();
		server.command("msg bob@mail.ru alice@mail.ru Пока тебя не было");
		Harness.account("alice@mail.ru", "alice123");
		Harness.menu(MainScreen.mainMenu, "Подключиться");
		// The server logs the deletion of offline message 1 only when the client asks for it after
		// fetching.
		Harness.await(() -> server.log.contains("alice@mail.ru deletes offline message 1"));
		Harness.await(() -> Harness.current() == MainScreen.contactListForm
				&& Harness.icon(MainScreen.contactListForm, 1) == MainScreen.statusIcons[5]);
		Harness.menu(MainScreen.contactListForm, "Боб");
		Harness.await(() -> Harness.current() == MainScreen.messagesForm);
		List<String> rows = Harness.rows(MainScreen.messagesForm);
		// Two rows make one message: a header row, then the text.
		assertEquals(2, rows.size());
		assertEquals("Пока тебя не было", rows.get(1));
	}
}
