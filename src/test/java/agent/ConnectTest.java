/*
 * Checks the connection flow against the test server. A wrong password gives the login alert, and
 * a right one shows the contact list and nickname. A second login of the same account from a raw
 * socket forces a disconnect, and the menu disconnects cleanly. Autoconnect set in the settings
 * reconnects at restart.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ConnectTest {
	@Test
	public void connectsShowsTheListAndDisconnects() throws Exception {
		Harness.start();
		Harness.server();
		Harness.account("alice@mail.ru", "wrong");
		Harness.menu(MainScreen.mainMenu, "Подключиться");
		// The alert text is the one AgentEvent.report gives for code 111, and the client is left
		// offline.
		Harness.dismiss("Неверное имя или пароль");
		assertTrue(!MailClient.isOnline());

		Harness.account("alice@mail.ru", "alice123");
		Harness.connect();
		// The rows list the groups with their counts followed by their contacts.
		assertEquals(Arrays.asList("Друзья(0/1)", "Боб", "Жду авторизации(1)", "Кэрол"),
				Harness.rows(MainScreen.contactListForm));
		assertEquals("Алиса", MailClient.properties.get("MRIM.NICKNAME"));

		// the same account logs in elsewhere
		Socket other = new Socket("127.0.0.1", Harness.server.protocolPort);
		Packet login = new Packet(0x1038);
		// Sizes add up to 38: email (4 + 13), password (4 + 8), one int, and the string "x" (4 +
		// 1).
		login.data = new byte[4 + 13 + 4 + 8 + 4 + 4 + 1];
		ByteCodec.writeString(login.data, 0, "alice@mail.ru");
		// Offset 17 follows the 4-byte length and 13 bytes of the email, and 29 follows the
		// password's 4 + 8.
		ByteCodec.writeString(login.data, 17, "alice123");
		ByteCodec.writeInt(login.data, 29, 1);
		ByteCodec.writeString(login.data, 33, "x");
		OutputStream out = other.getOutputStream();
		// The 0x1001 packet goes before the login on the new connection.
		out.write(new Packet(0x1001).toBytes());
		out.write(login.toBytes());
		Harness.dismiss("Вы отключены т.к. Агент запущен дважды");
		assertTrue(!MailClient.isOnline());
		other.close();

		// Подключиться again, then Отключиться from the menu
		Harness.await(() -> Harness.server.log.contains("disconnected: alice@mail.ru"));
		Harness.connect();
		Harness.command("Меню");
		Harness.menu(MainScreen.mainMenu, "Отключиться");
		// A later occurrence than the first means a second disconnect was logged.
		Harness.await(() -> Harness.server.log.lastIndexOf("disconnected: alice@mail.ru") > Harness.server.log
				.indexOf("disconnected: alice@mail.ru"));
		assertTrue(!MailClient.isOnline());

		// autoconnect at the next start
		Form form = Harness.settings("Подключение");
		((javax.microedition.lcdui.ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
		Harness.saveSettings();
		Harness.restart();
		// Without any menu action the restart must come online and show the list.
		Harness.await(() -> MailClient.isOnline() && Harness.current() == MainScreen.contactListForm);
	}
}
