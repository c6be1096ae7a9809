/*
 * Checks the Трафик screen. During a session it must show the byte counts held by SessionCleaner.
 * After a disconnect and restart, the session counts must start at zero while the totals still
 * hold the earlier session's bytes.
 */
package agent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrafficTest {
	static String traffic() throws Exception {
		Harness.menu(MainScreen.mainMenu, "Трафик");
		Harness.await(() -> Harness.current() == MainScreen.trafficForm);
		return String.join("\n", Harness.rows(MainScreen.trafficForm));
	}

	@Test
	public void countsSessionAndTotalsKeptAcrossSessions() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		assertTrue(MainScreen.contactListForm.headerItem.parts.contains("0/2 0Кб 0"));
		Harness.command("Меню");
		int sent = SessionCleaner.sessionSent;
		int received = SessionCleaner.sessionReceived;
		assertTrue(sent > 0 && received > 0);
		String text = traffic();
		// The Кб line reads 0, so the bytes sent in this short session are expected to stay under
		// one Кб.
		assertTrue(text, text.contains("Сессия:\nПередано:\n" + sent + " байт\n0 Кб\nПринято:\n" + received + " байт"));
		Harness.command("Назад");
		Harness.menu(MainScreen.mainMenu, "Отключиться");

		// The totals are zeroed in memory, so the totals checked after the restart can only equal
		// sent and received if the restart restores them.
		SessionCleaner.totalSent = 0;
		SessionCleaner.totalReceived = 0;
		Harness.restart();
		text = traffic();
		assertTrue(text, text.contains("Сессия:\nПередано:\n0 байт"));
		assertTrue(text, text.contains("Всего с " + ByteCodec.date() + ":\nПередано:\n" + sent + " байт"));
		assertTrue(text, text.contains("Принято:\n" + received + " байт"));
	}
}
