/*
 * Checks that Выход ends the MIDlet, disconnects from the server and leaves both of the account's
 * record stores, named from the login, able to load.
 */
package agent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import util.storage.AccountStore;

public class QuitTest {
	@Test
	public void disconnectsSavesAndEnds() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		Harness.command("Меню");
		Harness.menu(MainScreen.mainMenu, "Выход");
		Harness.await(() -> JAgent.instance == null);
		Harness.await(() -> Harness.server.log.contains("disconnected: alice@mail.ru"));
		assertTrue(!MailClient.isOnline());
		assertNotNull(new AccountStore("alice@mail.ruL").load());
		assertNotNull(new AccountStore("alice@mail.ruG").load());
	}
}
