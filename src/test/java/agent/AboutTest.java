/*
 * Opens "О программе" from the main menu and checks that its rows hold the version, the device
 * system and the total and free memory in Kb. It then goes Back and expects the main menu again.
 */
package agent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void showsVersionDeviceModeAndMemory() throws Exception {
		Harness.start();
		Harness.menu(MainScreen.mainMenu, "О программе");
		Harness.await(() -> Harness.current() == MainScreen.aboutForm);
		String text = String.join("\n", Harness.rows(MainScreen.aboutForm));
		assertTrue(text, text.contains("Версия 1.0.0"));
		assertTrue(text, text.contains("Система: Siemens"));
		assertTrue(text, text.matches("(?s).*Всего \\d+ Кб\\..*Свободно \\d+ Кб\\..*"));
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.mainMenu);
	}
}
