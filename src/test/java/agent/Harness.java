package agent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import server.MailServer;

/**
 * Runs JAgent in MicroEmulator, headless and in-process, and acts on its screens as a user does.
 */
class Harness {
	static Common emulator;
	static MailServer server;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				// Program threads print while a test reads and resets; the lock keeps bytes from
				// being lost between the two.
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	/** What the program and the device stand-ins printed since the last call. */
	static String printed() throws Exception {
		synchronized (printed) {
			String text = printed.toString("UTF-8");
			printed.reset();
			return text;
		}
	}

	/** Сохранить on a settings form; waits for Настройки. */
	static void save() throws Exception {
		command("Сохранить");
		await(() -> current() == MainScreen.settingsMenu);
	}

	/** Сохранить on a settings form, then Назад from Настройки to the main menu. */
	static void saveSettings() throws Exception {
		save();
		command("Назад");
		await(() -> current() == MainScreen.mainMenu);
	}

	/** Shows a settings form of Настройки and returns it. */
	static Form settings(String row) throws Exception {
		// Reached either from the main menu or from Настройки after save().
		await(() -> current() == MainScreen.settingsMenu || current() == MainScreen.mainMenu);
		if (current() == MainScreen.mainMenu) {
			menu(MainScreen.mainMenu, "Настройки");
		}
		menu(MainScreen.settingsMenu, row);
		await(() -> current() instanceof Form && ((Form) current()).getTitle().equals(row));
		return (Form) current();
	}

	/** Starts the MIDlet (once per test class, which gets its own JVM) and waits for the main menu. */
	static void start() throws Exception {
		Headless headless = new Headless();
		// The emulator field of Headless is private, so it is read by reflection.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(headless);
		// Record stores kept in memory last across restart() but not past the JVM; the system
		// class loader gives the MIDlet the same classes whose statics the tests read.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
				"--propertiesjad", "target/JAgent.jad", "agent.JAgent")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		await(() -> current() == MainScreen.mainMenu);
	}

	/** Выход, then the MIDlet started again in the same emulator, whose record stores stay. */
	static void restart() throws Exception {
		menu(MainScreen.mainMenu, "Выход");
		// The old MIDlet must be gone before a new one starts.
		await(() -> JAgent.instance == null);
		emulator.initMIDlet(true);
		// Any MessageCanvas: with autoconnect the first screen is not the main menu.
		await(() -> JAgent.instance != null && current() instanceof MessageCanvas);
	}

	/** Focuses the row with this text and presses the select key. */
	static void menu(MessageCanvas canvas, String row) throws Exception {
		await(() -> current() == canvas && rows(canvas).contains(row) && !canvas.paused); // not while redrawn
		canvas.setFocus(rows(canvas).indexOf(row));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
	}

	/** Focuses the row with this text by a key press from the row beside it, so its commands come up. */
	static void focus(MessageCanvas canvas, String row) throws Exception {
		int index;
		do { // a key pressed while the list is redrawn (input paused) is lost, as on the phone
			await(() -> current() == canvas && rows(canvas).contains(row) && !canvas.paused);
			index = rows(canvas).indexOf(row);
			// Focus starts on the neighbour, so the key moves it onto the row: row 3 starts at 2
			// and moves DOWN, row 0 starts at 1 and moves UP.
			canvas.setFocus(index > 0 ? index - 1 : 1);
			canvas.keyPressed(canvas.getKeyCode(index > 0 ? Canvas.DOWN : Canvas.UP));
		} while (canvas.focusIndex != index);
	}

	/** Группа... on the group's row of the contact list, then this row of the group menu. */
	static void groupMenu(String group, String row) throws Exception {
		focus(MainScreen.contactListForm, group);
		command("Группа...");
		menu(MainScreen.groupMenu, row);
	}

	/** Группа... on the contact list's first row, Добавить, the name typed, OK; waits for its row. */
	static void addGroup(String name) throws Exception {
		MessageCanvas list = MainScreen.contactListForm;
		// In the grouped view the first row is a group row, whose menu holds Добавить.
		groupMenu(rows(list).get(0), "Добавить");
		await(() -> current() instanceof TextBox);
		((TextBox) current()).setString(name);
		command("OK");
		await(() -> current() == list && rows(list).contains(name + "(0/0)"));
	}

	/** Контакт... on the contact's row of the contact list, then this row of the contact menu. */
	static void contactMenu(String contact, String row) throws Exception {
		focus(MainScreen.contactListForm, contact);
		command("Контакт...");
		menu(MainScreen.contactMenu, row);
	}

	/** Waits for the contact list to be shown with (or without) this row. */
	static void listed(String row, boolean shown) throws Exception {
		await(() -> current() == MainScreen.contactListForm && rows(MainScreen.contactListForm).contains(row) == shown);
	}

	/** Waits for the server stand-in to print this line. */
	static void logged(String line) throws Exception {
		await(() -> server.log.contains(line));
	}

	/** The server stand-in on free ports, and the program pointed at it in Подключение. */
	static MailServer server() throws Exception {
		server = new MailServer("stubs/server/users.txt");
		server.start(0, 0);
		Form form = settings("Подключение");
		((TextField) form.get(1)).setString(Integer.toString(server.redirectPort));
		((TextField) form.get(2)).setString("127.0.0.1");
		saveSettings();
		return server;
	}

	/** Selects an account in Учетная запись (added, or edited when listed) and waits for the main menu. */
	static void account(String login, String password) throws Exception {
		menu(MainScreen.mainMenu, "Настройки");
		menu(MainScreen.settingsMenu, "Учетная запись");
		// With no accounts yet the form opens directly; otherwise the accounts list comes first.
		await(() -> current() instanceof Form || AccountsMenu.instance != null && current() == AccountsMenu.instance.canvas);
		MessageCanvas list = AccountsMenu.instance.canvas;
		if (current() == list) {
			int row = rows(list).indexOf(login);
			list.setFocus(row);
			// A login not in the list is added, one listed is edited.
			command(row < 0 ? "Добавить" : "Изменить");
			await(() -> current() instanceof Form);
		}
		Form form = (Form) current();
		((TextField) form.get(0)).setString(login);
		((TextField) form.get(1)).setString(password);
		command("OK");
		await(() -> current() == AccountsMenu.instance.canvas);
		// Selecting the account's row makes it the one used and returns to the main menu.
		menu(AccountsMenu.instance.canvas, login);
		await(() -> current() == MainScreen.mainMenu);
	}

	/** Starts the MIDlet and the server, logs in as this account and waits for the contact list. */
	static MailServer login(String login, String password) throws Exception {
		start();
		server();
		account(login, password);
		connect();
		return server;
	}

	/** Подключиться, then waits until logged in. */
	static void connect() throws Exception {
		// Cleared so loggedIn() waits for this login's mailbox count, not one left from an earlier
		// session.
		MailClient.properties.remove("MESSAGES.UNREAD");
		menu(MainScreen.mainMenu, "Подключиться");
		loggedIn();
	}

	/** Waits for the contact list and for the mailbox count, the last packet of a login. */
	static void loggedIn() throws Exception {
		await(() -> MailClient.isOnline() && MailClient.properties.get("MESSAGES.UNREAD") != null
				&& current() == MainScreen.contactListForm);
		Thread.sleep(300);
	}

	/** Waits for an alert with this text and dismisses it, as its soft key would. */
	static void dismiss(String text) throws Exception {
		await(() -> current() instanceof Alert && ((Alert) current()).getString().equals(text));
		command(Alert.DISMISS_COMMAND.getLabel());
	}

	static Displayable current() {
		return JAgent.display.getCurrent();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 seconds; the failure names the screen and, for a canvas,
		// its rows.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				Displayable screen = current();
				throw new AssertionError("timed out; the screen is " + screen
						+ (screen instanceof MessageCanvas ? " " + rows((MessageCanvas) screen) : ""));
			}
			Thread.sleep(20);
		}
	}

	/** The texts of a canvas's rows, one string a row. */
	static ArrayList<String> rows(MessageCanvas canvas) {
		ArrayList<String> rows = new ArrayList<String>();
		for (Object item : canvas.items.toArray()) { // a copy: the program may be redrawing the canvas
			rows.add(text((MessageItem) item));
		}
		return rows;
	}

	/** The first part (the icon) of a canvas's row; null while the canvas is being rebuilt. */
	static Object icon(MessageCanvas canvas, int row) {
		try {
			// Rows may shrink during a rebuild; an index out of range also gives null.
			return canvas.paused ? null : ((MessageItem) canvas.items.elementAt(row)).parts.elementAt(0);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The texts of one row, or of a canvas's header (its currentItem). */
	static String text(MessageItem item) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < item.parts.size(); j++) {
			// Only String parts count; icons and other parts are skipped.
			if (item.parts.elementAt(j) instanceof String) {
				sb.append(item.parts.elementAt(j));
			}
		}
		return sb.toString();
	}

	/** The commands of a screen. */
	@SuppressWarnings("unchecked")
	static Vector<Command> commands(Displayable screen) throws Exception {
		// Displayable has no public getter for its commands, so the emulator's own method is
		// called by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector<Command>) commands.invoke(screen);
	}

	/** Fires the command with this label on the screen shown now, as its soft key would. */
	static void command(String label) throws Exception {
		Displayable screen = current();
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		for (Command c : commands(screen)) {
			if (c.getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}
}
