/*
 * Checks that right after start the main menu shows its seven items in this order.
 */
package agent;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startsIntoTheMainMenu() throws Exception {
		Harness.start();
		assertEquals(Arrays.asList("Подключиться", "Сменить статус", "Контакт-лист", "Настройки", "Трафик",
				"О программе", "Выход"), Harness.rows(MainScreen.mainMenu));
	}
}
