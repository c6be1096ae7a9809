/*
 * Fills the "always visible", "always invisible" and ignore lists from the contact menu. It opens
 * each list from Списки..., checks its entries, and removes an entry from each of them.
 */
package agent;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListsTest {
	/** Picks this list in the Списки chooser shown; returns its entries. */
	static List<String> open(String name) throws Exception {
		Harness.menu(MainScreen.listsForm, name);
		// Once a list is shown, listMode is above 0; that separates a list from the chooser, which
		// uses the same canvas.
		Harness.await(() -> Harness.current() == MainScreen.listsForm && MainScreen.listMode > 0);
		return Harness.rows(MainScreen.listsForm);
	}

	@Test
	public void showsTheListsAndRemovesEntries() throws Exception {
		// Carol authorizes Alice first, so the group counts two contacts and Кэрол can be used
		// below.
		Harness.login("alice@mail.ru", "alice123").command("authorize carol@mail.ru alice@mail.ru");
		Harness.listed("Друзья(0/2)", true);
		Harness.contactMenu("Боб", "Я всегда видим для...");
		Harness.logged("alice@mail.ru modify 20 (flags 0x8): sets contact bob@mail.ru: group 0, nick Боб, flags 0x8");
		Harness.contactMenu("Кэрол", "Я всегда невидим для...");
		Harness.logged("alice@mail.ru modify 21 (flags 0x4): sets contact carol@mail.ru: group 0, nick Кэрол, flags 0x4");

		Harness.listed("Кэрол", true);
		Harness.command("Списки...");
		assertEquals(Arrays.asList("Боб"), open("Я всегда видим..."));
		Harness.command("Назад");
		assertEquals(Arrays.asList("Кэрол"), open("Я всегда невидим..."));
		// Removing Кэрол from the invisible list clears her flags back to 0x0 in the same modify
		// request.
		Harness.command("Удалить");
		Harness.logged("alice@mail.ru modify 21 (flags 0x0): sets contact carol@mail.ru: group 0, nick Кэрол, flags 0x0");

		Harness.contactMenu("Кэрол", "Игнорировать");
		Harness.listed("Кэрол", false);
		Harness.command("Списки...");
		assertEquals(Arrays.asList("Кэрол"), open("Игнорировать..."));
		Harness.command("Удалить");
		// Taking Кэрол off the ignore list puts her row back on the contact list.
		Harness.listed("Кэрол", true);
	}
}
