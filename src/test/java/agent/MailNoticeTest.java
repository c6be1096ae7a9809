/*
 * Sends Alice a mail notice, waits for it to show in the contact list header, opens Письма to see
 * sender and subject, and checks that Письма is not offered after leaving it.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import server.MailServer;

public class MailNoticeTest {
	static String header() {
		// The header's last part holds the counts text that the wait below matches by its prefix.
		return (String) MainScreen.contactListForm.headerItem.parts.lastElement();
	}

	@Test
	public void noticeCountsUnreadAndMailListsAndEmptiesThem() throws Exception {
		MailServer server = Harness.login("alice@mail.ru", "alice123");
		server.command("mail alice@mail.ru x@y.ru Subject");
		Harness.await(() -> header().startsWith("0/2-1 "));
		Harness.command("Письма");
		Harness.await(() -> Harness.current() == MainScreen.mailForm);
		assertEquals(Arrays.asList("От: x@y.ru", "Тема: Subject"), Harness.rows(MainScreen.mailForm));
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		// `Harness.command` throws AssertionError when no command has the label, so catching it is
		// how the test passes.
		try {
			Harness.command("Письма");
		} catch (AssertionError e) {
			return;
		}
		fail("Письма is still offered");
	}
}
