/*
 * Runs the application lifecycle. The constructor loads, in order and behind a progress bar, the
 * icons, preferences, stored account, traffic data, smiles, font, contact history and keys.
 * startApp then shows the main menu and connects when the autoconnect preference is set. quit
 * disconnects and saves contacts before ending the MIDlet, and the shared Display and helpers sit
 * in static fields for the rest of the program.
 */
package agent;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import util.settings.Preferences;

public class JAgent extends MIDlet {
	static JAgent instance;
	static Display display;

	static boolean ready = true;

	static BacklightController backlight = null;
	static Notifier notifier = null;
	static SoundHelper sound = null;
	static BitmapFont font = null;

	public JAgent() {
		instance = this;
		display = Display.getDisplay(this);

		backlight = BacklightController.getInstance(this);
		notifier = new Notifier();
		sound = new SoundHelper();

		System.out.println("LightControl: " + backlight.getMode());

		display.setCurrent(ProgressBar.getInstance());

		ProgressBar.setStatus("Иконки");
		MainScreen.loadIcons();
		ProgressBar.setProgress(20);

		ProgressBar.setStatus("Конфигурация");
		// A missing or non-numeric JMA-History property leaves Contact.keepCount unchanged.
		try {
			// history size from the application properties
			String history = getAppProperty("JMA-History");
			if (history != null) {
				Contact.keepCount = Integer.parseInt(history);
			}
		} catch (Exception e) {
		}

		Preferences.load(false);
		// Preference 10 holds the encoded account entry saved by AccountsMenu; any failure here is
		// ignored, and start-up goes on without setting the account.
		try {
			String login = new String(Codec.decode(Preferences.getString(10, null)));
			ByteCodec.setAccount(login);
		} catch (Exception e) {
		}
		ProgressBar.showDate = Preferences.getBoolean(MainScreen.PREF_SPLASH_DATE, false);

		// The preference is stored in seconds and used in milliseconds, so the default 5 gives
		// 5000.
		BacklightController.duration = Preferences.getInt(MainScreen.PREF_HIGHLIGHT_SECONDS, 5) * 1000;
		MessageCanvas.iconRowHeight = Preferences.getBoolean(MainScreen.PREF_ICON_ROW, true);
		ProgressBar.setProgress(30);

		ProgressBar.setStatus("Трафик");
		SessionCleaner.load();
		ProgressBar.setProgress(40);

		ProgressBar.setStatus("Смайлы");
		MessageCanvas.setSmilesEnabled(Preferences.getBoolean(MainScreen.PREF_SHOW_SMILES, false));
		ProgressBar.setProgress(50);

		ProgressBar.setStatus("Шрифты");
		if (Preferences.getBoolean(MainScreen.PREF_SMALL_FONT, false)) {
			loadFont();
		}
		ProgressBar.setProgress(60);

		ProgressBar.setStatus("История");
		ContactManager.loadContacts();
		ProgressBar.setProgress(70);

		ProgressBar.setStatus("Клавиши");
		MessageCanvas.loadKeys();
		ProgressBar.setProgress(80);
	}

	public void startApp() {
		MainScreen.showMainMenu();
		if (Preferences.getBoolean(MainScreen.PREF_AUTOCONNECT, false)) {
			MailClient.connect();
		}
	}

	public void pauseApp() {
		System.out.println("PAUSE");
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		MailClient.disconnect();
		ContactManager.saveContacts();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	private static Timer timer;

	public static Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * A cancelled Timer cannot take new tasks, so the field is cleared and the next getTimer call
	 * builds a fresh one.
	 */
	public static void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public static void loadFont() {
		// If the font cannot load, the small-font preference is switched off in memory; nothing
		// here saves that change.
		try {
			font = new BitmapFont("/res/font.fnt");
		} catch (Exception e) {
			Preferences.setBoolean(MainScreen.PREF_SMALL_FONT, false);
		}
	}
}
