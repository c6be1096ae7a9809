/*
 * Lets the user pick, add, edit and delete mail accounts, each held in memory as one
 * "login|password" string. The constructor loads the stored entries and decodes each with Codec,
 * then shows the list, or shows the entry form when nothing is stored. Form commands add or
 * replace an entry and return to the list. List commands open the form, ask through Dialogs before
 * a delete, or encode and save every entry and switch the session to the selected one. The list
 * canvas keys each row by its array index, and every edit and delete relies on that.
 */
package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import util.storage.AccountStore;
import lib.ui.Dialogs;
import lib.ui.ListListener;
import util.settings.Preferences;

public class AccountsMenu implements CommandListener, ListListener {
	Command cancelCmd, okCmd;
	Command addCmd, editCmd, deleteCmd;
	MessageCanvas canvas = null;
	Form form = null;
	boolean editing = false;
	String[] accounts = null;
	AccountStore store = new AccountStore("Config2");

	/**
	 * Keeps the open menu reachable while its screens are shown; it is cleared once an account has
	 * been chosen.
	 */
	static AccountsMenu instance = null;

	public AccountsMenu() {
		cancelCmd = new Command("Отмена", Command.CANCEL, 1);
		okCmd = new Command("OK", Command.OK, 1);
		addCmd = new Command("Добавить", Command.ITEM, 1);
		editCmd = new Command("Изменить", Command.ITEM, 1);
		deleteCmd = new Command("Удалить", Command.ITEM, 1);

		accounts = store.load();
		if (accounts == null) {
			showForm("user@mail.ru", new String());
		} else {
			for (int i = 0; i < accounts.length; i++) {
				accounts[i] = new String(Codec.decode(accounts[i]));
			}
			showList();
		}
	}

	public static void open() {
		instance = new AccountsMenu();
	}

	/**
	 * The canvas is built once and cleared on each call, so its rows always match the current
	 * array; row key i is the index into accounts.
	 */
	private void showList() {
		if (canvas == null) {
			canvas = new MessageCanvas("Учетные записи", false);
			canvas.setCommandListener(this);
		}
		canvas.clearItems();

		canvas.addCommand(cancelCmd);
		canvas.setLeftCommand(okCmd);

		canvas.addCommand(addCmd);
		canvas.addCommand(editCmd);
		canvas.addCommand(deleteCmd);

		for (int i = 0; i < accounts.length; i++) {
			int pos = accounts[i].indexOf('|');
			String login = accounts[i].substring(0, pos);
			canvas.addText(login, i);
		}
		canvas.activateDefault();
	}

	private void showForm(String login, String password) {
		form = new Form("Учетная запись");
		form.append(new TextField("Пользователь", login, 50, TextField.EMAILADDR));
		form.append(new TextField("Пароль", password, 50, TextField.PASSWORD));
		form.setCommandListener(this);
		form.addCommand(cancelCmd);
		form.addCommand(okCmd);
		JAgent.display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == form) {
			if (c == cancelCmd) {
				// With no accounts the form stays on screen, because an empty list would have no
				// entry to select.
				if (accounts != null && accounts.length > 0) {
					showList();
				}
			} else { // okCmd
				// Adding appends at index length: two entries give current 1, then 2 after the
				// increment, in a grown array of three. Editing overwrites the row selected in the
				// list.
				int current = -1;
				if (accounts != null) {
					current = accounts.length - 1;
				}
				if (editing) { // update entry
					current = canvas.getCurrentKey();
				} else { // add entry
					++current;
					if (accounts == null) {
						accounts = new String[1];
					} else {
						String newList[] = new String[accounts.length + 1];
						for (int i = 0; i < accounts.length; i++) {
							newList[i] = accounts[i];
						}
						accounts = newList;
					}
				}
				accounts[current] = ((TextField) form.get(0)).getString() + "|"
						+ ((TextField) form.get(1)).getString();
				showList();
			}
		} else { // list
			// The selected entry is read before any command is checked, so every list command
			// needs at least one account.
			String current = accounts[canvas.getCurrentKey()];
			int pos = current.indexOf('|');
			if (c == cancelCmd) {
				MainScreen.showMainMenu();
			} else if (c == okCmd) { // save selected
				JAgent.display.setCurrent(ProgressBar.getInstance());
				ProgressBar.setProgress(0);
				ProgressBar.setStatus("Отключение");
				MailClient.disconnect();
				ProgressBar.setProgress(10);
				ProgressBar.setStatus("Сохранение");
				// Entries are encoded in place before saving, so after this the array no longer
				// holds the decoded text; the menu instance is dropped at the end.
				for (int i = 0; i < accounts.length; i++) {
					accounts[i] = new String(Codec.encode(accounts[i].getBytes()));
				}
				store.save(accounts);
				ProgressBar.setProgress(30);
				ContactManager.saveContacts();
				ProgressBar.setProgress(70);
				ProgressBar.setStatus("Загрузка");
				// Preference 10 receives the whole selected entry, login and password together,
				// encoded; JAgent decodes it at start-up.
				Preferences.setString(10, Codec.encode(current.getBytes()));
				ByteCodec.setAccount(current);
				Preferences.save();
				ProgressBar.setProgress(80);
				ContactManager.loadContacts();
				MainScreen.showMainMenu();
				MainScreen.mainMenu.setHeader(current.substring(0, pos), null);
				instance = null;
			} else if (c == addCmd) {
				editing = false;
				showForm("user@mail.ru", new String());
			} else if (c == editCmd) {
				editing = true;
				showForm(current.substring(0, pos), current.substring(pos + 1));
			} else if (c == deleteCmd) {
				// Deleting is refused for the last account, so the list never becomes empty.
				if (accounts.length > 1) {
					Dialogs.show(0, JAgent.display, this, "Удаление",
							"Вы действительно хотите удалить запись: " + current.substring(0, pos),
							2);
				}
			}
		}
	}

	/**
	 * Action 1 confirms the delete. The entry at the selected key is dropped and later ones shift
	 * down, so three entries with key 1 leave entries 0 and 2. Any other action only redisplays
	 * the list.
	 */
	public void onResult(int type, int action, String data) {
		if (action == 1) {
			String[] newList = new String[accounts.length - 1];
			int current = canvas.getCurrentKey();
			for (int i = 0; i < newList.length; i++) {
				if (i < current) {
					newList[i] = accounts[i];
				} else {
					newList[i] = accounts[i + 1];
				}
			}
			accounts = newList;
		}
		showList();
	}
}
