/*
 * Binds key 1 to Настройки in the hot-key settings, restarts the MIDlet, and checks that the
 * binding was loaded from storage and that pressing the key opens Настройки.
 */
package agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HotkeysTest {
	@Test
	public void aKeyBoundIsKeptAfterARestartAndRunsItsAction() throws Exception {
		Harness.start();
		Harness.menu(MainScreen.mainMenu, "Настройки");
		Harness.menu(MainScreen.settingsMenu, "Горяч.клавиши");
		Harness.await(() -> Harness.current() != MainScreen.settingsMenu);
		MessageCanvas keys = (MessageCanvas) Harness.current();
		// Each row reads "key: action", so picking "1: Нет" opens the chooser of actions for key
		// 1.
		Harness.menu(keys, "1: Нет");
		Harness.await(() -> Harness.current() != keys);
		Harness.menu((MessageCanvas) Harness.current(), "Настройки");
		Harness.await(() -> Harness.current() instanceof MessageCanvas
				&& Harness.rows((MessageCanvas) Harness.current()).contains("1: Настройки"));
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.settingsMenu);
		Harness.command("Назад");

		// Clearing this slot means the check after the restart can only see a value loaded from
		// storage, not one left in memory.
		MessageCanvas.keyActions[3] = 0;
		Harness.restart();
		assertEquals(3, MessageCanvas.keyActions[3]);
		// The key press goes straight to the main menu canvas, with no focus or select involved.
		MainScreen.mainMenu.keyPressed(MessageCanvas.KEY_NUM1);
		Harness.await(() -> Harness.current() == MainScreen.settingsMenu);
	}
}
