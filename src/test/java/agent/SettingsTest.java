/*
 * Checks that the Интерфейс and Оповещение settings forms take effect as soon as they are saved,
 * and that the chosen values come back in the forms after Preferences.load and a restart.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import util.settings.Preferences;

public class SettingsTest {
	@Test
	public void interfaceAndNotificationFormsAreSavedAndApplied() throws Exception {
		Harness.start();
		Form form = Harness.settings("Интерфейс");
		// The test never sets this choice, so the same check after the restart shows the value was
		// kept rather than set again.
		assertTrue(((ChoiceGroup) form.get(0)).isSelected(2)); // высота строки по иконке, on at first
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, true); // по статусу
		((TextField) form.get(3)).setString("7");
		Harness.save();
		assertTrue(MessageCanvas.iconRowHeight);
		// The typed 7 must appear as 7000 in BacklightController.duration, so there is a factor of
		// 1000 between the form field and that field.
		assertEquals(7000, BacklightController.duration);

		form = Harness.settings("Оповещение");
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true); // Гудок
		((Gauge) form.get(1)).setValue(8);
		Harness.save();
		// The default 0 passed to getInt differs from the chosen index 1, so a value that was
		// never saved fails this check.
		assertEquals(1, Preferences.getInt(MainScreen.PREF_SOUND_MODE, 0));

		Harness.command("Назад");
		Preferences.load(true);
		Harness.restart();
		assertEquals(7000, BacklightController.duration);
		form = Harness.settings("Интерфейс");
		assertTrue(((ChoiceGroup) form.get(0)).isSelected(2));
		// Index 0 was picked for item 2 before saving, so reading 0 here shows the choice outlived
		// the reload and restart.
		assertEquals(0, ((ChoiceGroup) form.get(2)).getSelectedIndex());
		Harness.command("Назад");
		form = Harness.settings("Оповещение");
		assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		assertEquals(8, ((Gauge) form.get(1)).getValue());
	}
}
