/*
 * Sets Alice's status before connecting and then changes it, checking by the lines the server logs
 * for a console user, Bob, who watches her. `status` goes from the main menu through Сменить
 * статус to the chosen row.
 */
package agent;

import org.junit.Test;

public class PresenceTest {
	static void status(String row) throws Exception {
		Harness.menu(MainScreen.mainMenu, "Сменить статус");
		Harness.menu(MainScreen.statusMenu, row);
	}

	@Test
	public void connectsWithTheStatusAndChangesIt() throws Exception {
		Harness.start();
		Harness.server().command("online bob@mail.ru");
		Harness.account("alice@mail.ru", "alice123");
		// A status picked while offline is what starts the connection, so loggedIn is awaited
		// right after.
		status("Отошел");
		Harness.loggedIn();
		Harness.logged("bob@mail.ru (console) sees alice@mail.ru away");

		Harness.command("Меню");
		status("Подключен");
		Harness.logged("alice@mail.ru changes status: online");
		Harness.logged("bob@mail.ru (console) sees alice@mail.ru online");
		// Invisible is seen by Bob as offline.
		status("Невидим");
		Harness.logged("alice@mail.ru changes status: invisible");
		Harness.logged("bob@mail.ru (console) sees alice@mail.ru offline");
		Harness.await(() -> Harness.current() == MainScreen.mainMenu);
		Harness.command("Назад");
		// Adding Боб to the always-visible list makes him see her online again while she stays
		// invisible, so his last "online" must come after his last "offline".
		Harness.contactMenu("Боб", "Я всегда видим для...");
		Harness.await(() -> Harness.server.log.lastIndexOf("bob@mail.ru (console) sees alice@mail.ru online")
				> Harness.server.log.lastIndexOf("bob@mail.ru (console) sees alice@mail.ru offline"));
	}
}
