package lib.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text input or a yes/no question; the answer goes to the listener with the type it was opened
 * with, after the previous screen is shown again.
 */
public class Dialogs implements CommandListener {
	private int type;
	private Display display;
	private ListListener listener;
	private Displayable previous;
	private TextBox input;
	private Command okCommand = new Command("OK", Command.OK, 1);

	/**
	 * @param buttons 2 adds a cancel command beside OK
	 * @param editable true asks for a text, starting from text; false asks a question
	 */
	public Dialogs(int type, Display display, ListListener listener, String title, String text, int buttons,
			boolean editable) {
		this.type = type;
		this.display = display;
		this.listener = listener;
		Displayable screen;
		if (editable) {
			// Input is limited to 50 characters.
			screen = input = new TextBox(title, text, 50, TextField.ANY);
		} else {
			Form form = new Form(title);
			form.append(text);
			screen = form;
		}
		screen.addCommand(okCommand);
		// Any value above 1 adds cancel; otherwise only OK is offered.
		if (buttons > 1) {
			screen.addCommand(new Command("Отмена", Command.CANCEL, 1));
		}
		screen.setCommandListener(this);
		// Remembered before switching, so commandAction returns to the screen under the dialog.
		previous = display.getCurrent();
		display.setCurrent(screen);
	}

	public static void show(int type, Display display, ListListener listener, String title, String text, int buttons) {
		// No reference is kept; the instance lives on as the screen's command listener.
		new Dialogs(type, display, listener, title, text, buttons, false);
	}

	public void commandAction(Command c, Displayable d) {
		// The previous screen is shown first, so a listener that shows another screen is not
		// overridden.
		display.setCurrent(previous);
		if (c == okCommand) {
			// A question has no input box, so OK passes null text.
			listener.onResult(type, 1, input == null ? null : input.getString());
		} else {
			// Any command other than OK counts as cancel.
			listener.onResult(type, 2, null);
		}
	}
}
