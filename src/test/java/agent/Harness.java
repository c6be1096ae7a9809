package agent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs JAgent in MicroEmulator, headless and in-process, and acts on its screens as a user does.
 */
class Harness {
	static Common emulator;

	/** Starts the MIDlet (once per test class, which gets its own JVM) and waits for the main menu. */
	static void start() throws Exception {
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(headless);
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
				"--propertiesjad", "target/JAgent.jad", "agent.JAgent")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		await(() -> current() == MainScreen.mainMenu);
	}

	static Displayable current() {
		return JAgent.display.getCurrent();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; the screen is " + current());
			}
			Thread.sleep(20);
		}
	}

	/** The texts of a canvas's rows, one string a row. */
	static ArrayList<String> rows(MessageCanvas canvas) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < canvas.items.size(); i++) {
			StringBuilder sb = new StringBuilder();
			Vector parts = ((MessageItem) canvas.items.elementAt(i)).parts;
			for (int j = 0; j < parts.size(); j++) {
				if (parts.elementAt(j) instanceof String) {
					sb.append(parts.elementAt(j));
				}
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** Fires the command with this label on the screen shown now, as its soft key would. */
	static void command(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}
}
