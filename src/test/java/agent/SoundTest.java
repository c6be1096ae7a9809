/*
 * Checks which device calls are triggered by a new message, by a contact coming online, and by a
 * message in silent mode, under different Оповещение choices. The device classes print each call
 * as a [device] line. await runs one server console command and collects the device lines it
 * causes, leaving out backlight calls and adding any playSound errors. MicroEmulator's tone
 * generator is swapped for one that records notes in tones, so the beep choice can be checked
 * without sound. The steps depend on one another in order: settings are changed first, and the
 * silent-mode hotkey on key 1 is set and pressed before the last message.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;

import org.junit.Test;
import org.microemu.midp.media.audio.PCTone;

import server.MailServer;

public class SoundTest {
	/**
	 * Notes handed to the replacement PCTone, in the order they were played.
	 */
	static final Vector<Double> tones = new Vector<Double>();
	/**
	 * Output gathered by await; it is a static field because the lambda given to Harness.await
	 * cannot assign to a local variable.
	 */
	static String out = "";

	/** Notifications: messages, vibration, contact online (indices of Оповещение's choices). */
	static void notifications(int message, int vibration, int online) throws Exception {
		Form form = Harness.settings("Оповещение");
		((ChoiceGroup) form.get(0)).setSelectedIndex(message, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(vibration, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(online, true);
		Harness.save();
	}

	/** Runs a console line, waits for this line; returns the device lines (not the backlight) and playSound errors. */
	static String await(MailServer server, String command, String line) throws Exception {
		out = Harness.printed();
		server.command(command);
		Harness.await(() -> (out += Harness.printed()).contains(line));
		Thread.sleep(700); // the vibration stops after 500 ms
		StringBuilder device = new StringBuilder();
		for (String printed : (out + Harness.printed()).split("\n")) {
			// && binds tighter than ||, so a line is kept when it is a device line that is not a
			// light call, or when it mentions playSound anywhere.
			if (printed.startsWith("[device] ") && !printed.contains("Light") || printed.contains("playSound")) {
				// Drops the first word, so "[device] Player.close" becomes "Player.close"; each
				// kept line ends with a space, which is why every expected string ends in one.
				device.append(printed.substring(printed.indexOf(' ') + 1)).append(' ');
			}
		}
		return device.toString();
	}

	@Test
	public void melodyVibrationOnlineBeepAndSilentMode() throws Exception {
		// MicroEmulator's playTone goes to the host's sound card: count the tones instead
		Class<?> type = Class.forName("sun.misc.Unsafe");
		Field field = type.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		Field tone = Class.forName(Manager.class.getName()).getDeclaredField("pcTone");
		// Unsafe.putObject writes the new PCTone straight into pcTone's static base and offset,
		// bypassing Field.set, so a final modifier on the field, if it has one, does not block the
		// write.
		type.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe,
				type.getMethod("staticFieldBase", Field.class).invoke(unsafe, tone),
				type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, tone), new PCTone() {
					public void play(double note, double duration, double volume) {
						tones.add(note);
					}
				});

		MailServer server = Harness.login("alice@mail.ru", "alice123");
		// stopTimer is read by reflection so the end of the test can check that one timer serves
		// every vibration.
		Field vibration = Notifier.class.getDeclaredField("stopTimer");
		vibration.setAccessible(true);
		Harness.command("Меню");
		// With message choice 2, vibration choice 1 and online choice 2, a message vibrates and
		// plays the 844-byte sound, and a contact coming online plays the same sound without
		// vibration.
		notifications(2, 1, 2);
		assertEquals("Vibrator.startVibrator Manager.createPlayer audio/x-wav 844 bytes VolumeControl.setLevel 50 "
				+ "Player.start audio/x-wav 844 bytes Player.close Vibrator.stopVibrator ",
				await(server, "msg bob@mail.ru alice@mail.ru 1", "Vibrator.stopVibrator"));
		// The timer left after the first vibration, compared at the end with the one after the
		// silent-mode vibration.
		Object timer = vibration.get(null);
		assertEquals("Manager.createPlayer audio/x-wav 844 bytes VolumeControl.setLevel 50 "
				+ "Player.start audio/x-wav 844 bytes Player.close ",
				await(server, "online bob@mail.ru", "Player.close"));

		// Message choice 1 with no vibration and no online sound: the message prints no device
		// line and plays one tone, note 64.
		notifications(1, 0, 0);
		assertEquals("", await(server, "msg bob@mail.ru alice@mail.ru 2", "alice@mail.ru received"));
		assertEquals(Arrays.asList(64.0), tones);

		// Binds key 1 to Тихий режим through the Горяч.клавиши list; each await waits for the list
		// rows to change before the next pick, and the key is then pressed.
		Harness.menu(MainScreen.settingsMenu, "Горяч.клавиши");
		Harness.await(() -> Harness.rows((MessageCanvas) Harness.current()).contains("1: Нет"));
		Harness.menu((MessageCanvas) Harness.current(), "1: Нет");
		Harness.await(() -> Harness.rows((MessageCanvas) Harness.current()).contains("Тихий режим"));
		Harness.menu((MessageCanvas) Harness.current(), "Тихий режим");
		Harness.await(() -> Harness.rows((MessageCanvas) Harness.current()).contains("1: Тихий режим"));
		((MessageCanvas) Harness.current()).keyPressed(Canvas.KEY_NUM1);
		// In silent mode the message still vibrates but plays nothing, so tones still holds only
		// its single note.
		assertEquals("Vibrator.startVibrator Vibrator.stopVibrator ",
				await(server, "msg bob@mail.ru alice@mail.ru 3", "Vibrator.stopVibrator"));
		assertSame(timer, vibration.get(null)); // no new timer thread for each vibration
		assertEquals(Arrays.asList(64.0), tones);
	}
}
