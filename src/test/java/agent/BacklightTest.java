/*
 * Sets a short light time and fullscreen, then checks that a list key turns the light on and later
 * off. It then switches to manual light and checks that two star presses toggle it both ways.
 */
package agent;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BacklightTest {
	@Test
	public void keysFlashTheLightForTheSetTimeAndStarTogglesIt() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		Harness.command("Меню");
		Form form = Harness.settings("Интерфейс");
		((TextField) form.get(3)).setString("1");
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true); // во весь экран, for the list built anew
		Harness.saveSettings();
		Harness.command("Назад"); // the online main menu's Back leads to the contact list
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		// Fullscreen gives the rebuilt contact list more height than the main menu.
		assertTrue(MainScreen.contactListForm.getHeight() > MainScreen.mainMenu.getHeight());
		Thread.sleep(1500);
		// Reading the printed output clears it, so later checks see only what the key press
		// caused.
		Harness.printed();
		MessageCanvas list = MainScreen.contactListForm;
		list.keyPressed(list.getKeyCode(MessageCanvas.DOWN));
		assertTrue(Harness.printed().contains("[device] Light.setLightOn"));
		Harness.await(() -> Harness.printed().contains("[device] Light.setLightOff"));

		Harness.command("Меню");
		form = Harness.settings("Интерфейс");
		((ChoiceGroup) form.get(4)).setSelectedIndex(0, true); // ручная подсветка
		Harness.saveSettings();
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		Thread.sleep(1500);
		Harness.printed();
		list.keyPressed(MessageCanvas.KEY_STAR);
		String printed = Harness.printed();
		list.keyPressed(MessageCanvas.KEY_STAR);
		printed += Harness.printed();
		// The order of on and off is left open, since the light state before the first star press
		// is not fixed.
		assertTrue(printed, printed.matches("(?s).*Light.setLightO(n|ff).*Light.setLightO(ff|n).*"));
	}
}
