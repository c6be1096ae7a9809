/*
 * Adds a contact to a group, then adds, renames and deletes a group from the group menu, checking
 * each step by the server's log line and the contact list's "name(count/count)" row.
 */
package agent;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class GroupMenuTest {
	@Test
	public void addsContactAndGroupRenamesAndDeletesGroup() throws Exception {
		Harness.login("bob@mail.ru", "bob123");
		Harness.groupMenu("Друзья(0/1)", "Добавить контакт");
		Harness.await(() -> Harness.current() instanceof Form);
		Form form = (Form) Harness.current();
		assertEquals("Добавить контакт", form.getTitle());
		((TextField) form.get(0)).setString("carol@mail.ru");
		((TextField) form.get(1)).setString("Кэрол");
		Harness.command("OK");
		// The new contact gets id 21 and is listed under the nick typed into the form's second
		// field.
		Harness.logged("bob@mail.ru adds contact carol@mail.ru (Кэрол): id 21");
		Harness.listed("Кэрол", true);

		Harness.addGroup("Работа");
		Harness.logged("bob@mail.ru adds group Работа: id 1");
		Harness.groupMenu("Работа(0/0)", "Переименовать");
		Harness.await(() -> Harness.current() instanceof TextBox);
		((TextBox) Harness.current()).setString("Дом");
		Harness.command("OK");
		// Renaming sends a modify with flags 0x2 on group id 1, and the row becomes "Дом(0/0)".
		Harness.logged("bob@mail.ru modify 1 (flags 0x2): renames group Работа to Дом");
		Harness.listed("Дом(0/0)", true);

		Harness.groupMenu("Дом(0/0)", "Удалить");
		Harness.await(() -> Harness.current() instanceof Form);
		Harness.command("OK");
		// Deleting sends flags 0x3 on the same id, after the confirming Form's OK.
		Harness.logged("bob@mail.ru modify 1 (flags 0x3): removes group Дом");
		Harness.listed("Дом(0/0)", false);
	}
}
