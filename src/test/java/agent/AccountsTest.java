/*
 * Walks the account list through Settings: the first account entered, adding, editing the focused
 * row, deleting, and the refusal to delete the last account. It then checks the chosen account and
 * the "Config2" store, and that a restart restores the login and password from there.
 */
package agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import util.storage.AccountStore;

public class AccountsTest {
	/**
	 * Any Form counts as the account editor. Field 0 is the login and field 1 the password, then
	 * OK submits.
	 */
	static void fill(String login, String password) throws Exception {
		Harness.await(() -> Harness.current() instanceof Form);
		Form form = (Form) Harness.current();
		((TextField) form.get(0)).setString(login);
		((TextField) form.get(1)).setString(password);
		Harness.command("OK");
	}

	@Test
	public void addEditDeleteSelectAndRestore() throws Exception {
		Harness.start();
		Harness.menu(MainScreen.mainMenu, "Настройки");
		Harness.menu(MainScreen.settingsMenu, "Учетная запись");
		// With no account stored yet, opening the accounts item asks for one before the list
		// appears.
		fill("alice@mail.ru", "alice123");
		MessageCanvas list = AccountsMenu.instance.canvas;
		Harness.await(() -> Harness.current() == list);
		Harness.command("Добавить");
		fill("bob@mail.ru", "bob123");
		Harness.await(() -> Harness.current() == list);
		// Rows follow the order the accounts were added.
		assertEquals(Arrays.asList("alice@mail.ru", "bob@mail.ru"), Harness.rows(list));

		list.setFocus(1);
		Harness.command("Изменить");
		fill("carol@mail.ru", "carol123");
		// Editing replaces the focused row, so the list still has two rows.
		Harness.await(() -> Harness.current() == list && Harness.rows(list).contains("carol@mail.ru"));

		list.setFocus(0);
		Harness.command("Удалить");
		Harness.await(() -> Harness.current() instanceof Form);
		Harness.command("OK");
		Harness.await(() -> Harness.current() == list && Harness.rows(list).equals(Arrays.asList("carol@mail.ru")));
		// the last account cannot be deleted: no question is asked
		Harness.command("Удалить");
		// There is no screen change to await, so a fixed pause shows that no question Form
		// appeared.
		Thread.sleep(200);
		assertTrue(Harness.current() == list);

		Harness.command("OK");
		Harness.await(() -> Harness.current() == MainScreen.mainMenu);
		assertEquals("carol@mail.ru", MainScreen.accountName);
		// One record per account, holding Base64 of "login|password", the format
		// ByteCodec.setAccount splits.
		assertArrayEquals(new String[] { Codec.encode("carol@mail.ru|carol123".getBytes()) },
				new AccountStore("Config2").load());

		// Nulled so that the values after restart can only come from the store.
		MainScreen.accountName = null;
		MainScreen.password = null;
		Harness.restart();
		assertEquals("carol@mail.ru", MainScreen.accountName);
		assertEquals("carol123", MainScreen.password);
	}
}
