/*
 * Builds and runs the client's screens: the main menu, contact list, chat view, contact and group
 * menus, mail notices, visibility lists, settings forms, hotkey editor and emoticon picker. The
 * screen-building methods fill a MessageCanvas, Form or TextBox, keep it in a static field and
 * register a new MainScreen as its command listener. commandAction finds the screen by comparing
 * the Displayable with those fields, then acts on the command and on the key of the focused row.
 * Static fields such as currentContact, currentGroup, listMode, keyEditIndex and editFormType
 * carry a choice made on one screen to the handler of the next. loadIcons has to run before the
 * screens are built, because they index statusIcons and icons.
 */
package agent;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import util.settings.Preferences;
import lib.ui.Dialogs;

/**
 * Instances hold no screen state of their own, only the two label arrays at the end of the class.
 * Any instance can serve as listener for any screen, because commandAction tells screens apart
 * through the static fields and not through the instance that received the call.
 */
public class MainScreen implements CommandListener, EventListener, ChoiceListener{
	/**
	 * Contacts with groupId up to this value, and groups with id below it, get the editing
	 * actions.
	 */
	public static final int SYSTEM_GROUP_LIMIT=20;
	/**
	 * Built once on first use and then reused. showMainMenu clears and refills its rows on every
	 * call.
	 */
	static MessageCanvas mainMenu=null;
	static MessageCanvas settingsMenu=null;
	/**
	 * Created lazily by showContactList. commandAction sets it to null on BACK, so the next
	 * showContactList builds a new canvas and reads the fullscreen preference again.
	 */
	static MessageCanvas contactListForm=null;
	static MessageCanvas contactMenu=null;
	static MessageCanvas messagesForm=null;
	static MessageCanvas aboutForm=null;
	static MessageCanvas statusMenu=null;
	static MessageCanvas trafficForm=null;
	static MessageCanvas mailForm=null;
	static MessageCanvas groupMenu=null;
	static MessageCanvas listsForm=null;

	/**
	 * The contact that the chat, SMS form, text input and contact menu act on. Contact-list
	 * selection, the contact command and list removal set it. showContactList resets it to null on
	 * every rebuild.
	 */
	static Contact currentContact=null;
	static Group currentGroup=null;

	/**
	 * Passed as the flags argument of sendMessage when a reply is sent. It is set to 0 before a
	 * first message is typed and again after each send.
	 */
	static int messageFlags=0;
	/**
	 * Title of the main menu canvas, read only when that canvas is first created.
	 */
	static String accountName="Агент@mail.ru";
	static String password=new String();
	static int pendingAction=0;
	static String emptyText=new String();
	static int counter=0;
	/**
	 * Holds the text of the last chat message copied with copyCommand. pasteCommand appends it to
	 * the message box, and nothing is pasted while it is still null.
	 */
	static String clipboardText=null;
	/**
	 * Last MESSAGES.UNREAD value seen by showContactList. A sound plays only when a new nonzero
	 * value differs from it.
	 */
	static int unreadCount=0;

	/**
	 * The commands are shared by all screens. Handlers test some by identity (command==x) and
	 * others only by type, so the type chosen here also decides which branches a command reaches.
	 */
	static Command exitCommand=new Command("Выход", Command.EXIT, 1);
	static Command backCommand=new Command("Назад", Command.BACK, 1);
	/**
	 * menuCommand has type BACK, so every handler that tests for Command.BACK treats it like
	 * backCommand. On the contact list it opens the main menu.
	 */
	static Command menuCommand=new Command("Меню", Command.BACK, 1);
	/**
	 * Type OK. The main menu branch tests for Command.OK, so this command triggers its item
	 * switch.
	 */
	static Command selectCommand=new Command("Выбрать", Command.OK, 1);
	static Command saveCommand=new Command("Сохранить", Command.OK, 1);
	static Command replyCommand=new Command("Ответ", Command.OK, 1);
	static Command deleteCommand=new Command("Удалить", Command.OK, 1);
	static Command translitCommand=new Command("Транслит", Command.ITEM, 1);
	static Command smsCommand=new Command("СМС", Command.ITEM, 1);
	static Command directoryCommand=new Command("Справочник", Command.ITEM, 1);
	static Command mailCommand=new Command("Письма", Command.ITEM, 1);
	static Command groupCommand=new Command("Группа...", Command.ITEM, 1);
	static Command contactCommand=new Command("Контакт...", Command.ITEM, 1);
	static Command listsCommand=new Command("Списки...", Command.ITEM, 1);
	static Command copyCommand=new Command("Копировать", Command.ITEM, 1);
	static Command pasteCommand=new Command("Вставить", Command.ITEM, 1);
	static Command emotionsCommand=new Command("Эмоции", Command.ITEM, 1);
	static Command addItemCommand=new Command("Добавить", Command.ITEM, 1);
	static Command refreshCommand=new Command("Обновить", Command.ITEM, 1);
	static Command okCommand=new Command("OK", Command.OK, 1);

	/**
	 * Filled by loadIcons with one 16x16 frame per column of the status strip. The code uses 1 to
	 * 3 for presence, 4, 5 and 10 for contact states, 6 and 7 for expanded and collapsed groups,
	 * and 8 and 9 for a clear or set flag.
	 */
	static Image[] statusIcons=null;
	/**
	 * Sized at 45 entries. loadIcons fills only as many as the strip has columns, and any entry
	 * past that stays null.
	 */
	static Image[] icons;

	// Ключи пунктов главного меню
	private static final int MENU_ABOUT=7;
	/**
	 * Keys given to the main-menu rows and matched in commandAction's OK switch. The offline
	 * contact-list row uses the literal key 10 instead.
	 */
	private static final int MENU_DISCONNECT=1;
	private static final int MENU_TRAFFIC=6;
	private static final int MENU_LOCK=0;
	private static final int MENU_SEARCH=3;
	private static final int MENU_SETTINGS=5;
	private static final int MENU_EXIT=8;
	private static final int MENU_CONNECT=4;
	private static final int MENU_STATUS=2;

	// Ключи пунктов меню настроек
	private static final int SETTINGS_EMPTY=5;
	private static final int ACTION_6B=6;
	private static final int ACTION_7B=7;
	/**
	 * Row keys of the settings menu. The notification row uses the literal key 4, matched by case
	 * 4 in commandAction.
	 */
	public static final int SETTINGS_ACCOUNT=0;
	private static final int SETTINGS_CONNECTION=1;
	private static final int SETTINGS_INTERFACE=2;
	private static final int SETTINGS_HOTKEYS=3;
	
	/**
	 * Which lists screen is showing: 0 is the chooser, 1 the hiddenContacts vector, 2 contacts
	 * with flag 4 and 3 contacts with flag 8. Back goes to the contact list only from mode 0 and
	 * returns to the chooser from the others.
	 */
	public static int listMode=0;
	/**
	 * The message box being typed. commandAction and the emoticon picker both insert text at its
	 * end.
	 */
	static TextBox messageTextBox=null;
	static Form smsForm=null;
	/**
	 * Timer for the delayed typing notice. commandAction cancels it on any command from the
	 * message box, so no notice goes out after the box is left or the message is sent.
	 */
	static Timer textBoxTimer=null;
	/**
	 * The settings form shown at the moment. editFormType records which layout it has (1
	 * connection, 2 interface, 4 notification), so save reads the right item positions.
	 */
	static Form settingsEditForm=null;
	static int editFormType=-1;
	

	/**
	 * HOTKEY_* values are slot numbers in MessageCanvas.keyActions. showKeyEditor also uses them
	 * as row keys of the key list.
	 */
	public final static int HOTKEY_STAR=0;
	public final static int HOTKEY_NUM0=1;
	public final static int HOTKEY_POUND=2;
	public final static int HOTKEY_NUM1=3;
	public final static int HOTKEY_NUM3=4;
	public final static int HOTKEY_NUM7=5;
	public final static int KEY_10=10;
	public final static int KEY_11=11;
	/**
	 * PREF_* values are the ids under which Preferences stores each setting. The settings forms
	 * read them to fill their items, and save writes them back.
	 */
	public final static int PREF_PORT=21;
	public final static int PREF_HOST=22;
	public final static int PREF_AUTOCONNECT=23;
	public final static int PREF_CONNECTION_TYPE=24;
	
	//привязка настроек
	public final static int PREF_SPLASH_DATE=31;
	/**
	 * Read when the contact list and chat canvases are created. runAction action 4 flips it.
	 */
	public final static int PREF_FULLSCREEN=32;
	public final static int PREF_GROUP_CONTACTS=33;
	public final static int PREF_ONLY_ONLINE=34;
	public final static int PREF_SORT_ORDER=35;
	public final static int PREF_ONLY_NONEMPTY_GROUPS=36;
	public final static int PREF_ICON_ROW=37;
	public final static int PREF_HIGHLIGHT_SECONDS=38;
	public final static int PREF_MANUAL_HIGHLIGHT=39;
	public final static int PREF_SMALL_FONT=40;
	public final static int PREF_SHOW_SMILES=41;
	public final static int PREF_SAVE_HISTORY=42;
	public final static int PREF_SEND_NOTICE=43;
	
	public final static int KEY_0_ALT=0;
	public final static int KEY_1_ALT=1;
	
	//привязка настроек
	public final static int PREF_SOUND_MODE=51;
	/**
	 * Sound, volume, vibration and file-name settings written by the notification form.
	 */
	public final static int PREF_SOUND_VOLUME=52;
	public final static int PREF_CONTACT_SOUND_MODE=54;
	public final static int PREF_CONTACT_SOUND_VOLUME=55;
	public final static int PREF_VIBRO_MODE=56;
	public final static int PREF_SOUND_FILE=57;
	public final static int PREF_CONTACT_SOUND_FILE=58;

	public final static int KEY_90=90;
	public final static int KEY_91=91;
	public final static int KEY_92=92;
	
	/**
	 * Shows either the key list or the action list for one key. keyEditIndex tells which one is
	 * up.
	 */
	private static MessageCanvas actionsForm=null;
	/**
	 * -1 while the key list is shown. Otherwise it holds the keyActions slot being edited.
	 */
	private static int keyEditIndex=-1;
	// заголовки пунктов назначений для быстрых клавиш
	private static final String[] actionNames={ "Нет",
											   "Меню",
											   "Контакт-лист",
											   "Настройки",
											   "Весь экран",
											   "Перекл. отключенных",
											   "Тихий режим",
											   "Анкета",
											   "Блокировка"
											  };
	/**
	 * Flipped by hotkey action 6.
	 */
	public static boolean silentMode=false;
    /**
     * The emoticon picker opened from the message box. commandAction sets it back to null when it
     * closes.
     */
    private static EmotionList emotionList=null;


	public static synchronized void showMainMenu() {
		if (mainMenu==null) {
			// The title is the account name, and selectCommand is the left soft key whose OK type
			// drives the item switch.
			mainMenu=new MessageCanvas(accountName, false); // создаем
			mainMenu.setCommandListener(new MainScreen());
			mainMenu.setLeftCommand(selectCommand);			//присоединяем Выбрать
		}
		mainMenu.clearItems();

		// The item set depends on the connection state at the time of the call, which is why the
		// rows are rebuilt on every call and not only at creation.
		if (MailClient.isOnline()) {
			mainMenu.addImageItem(icons[7], "Заблокировать", MENU_LOCK);
			mainMenu.addImageItem(icons[1], "Отключиться", MENU_DISCONNECT);
			// The status row shows the icon for the current presenceStatus, so the icon follows
			// every status change.
			mainMenu.addImageItem(statusIcons[MailClient.presenceStatus], "Сменить статус", MENU_STATUS);
			mainMenu.addImageItem(icons[8], "Найти контакт", MENU_SEARCH);
			// exitCommand and backCommand are swapped so that only one of them is on the menu.
			// Online, BACK returns to the contact list; offline, EXIT quits.
			mainMenu.removeCommand(exitCommand);
			mainMenu.addCommand(backCommand);
		} else {
			mainMenu.addImageItem(icons[0], "Подключиться", MENU_CONNECT);
			mainMenu.addImageItem(statusIcons[MailClient.presenceStatus], "Сменить статус", MENU_STATUS);
			mainMenu.addImageItem(icons[6], "Контакт-лист", 10); // добавляем пункты меню
			mainMenu.removeCommand(backCommand);
			mainMenu.addCommand(exitCommand);
		}
		// These four rows come after the state-dependent rows in both states.
		mainMenu.addImageItem(icons[2], "Настройки", MENU_SETTINGS);
		mainMenu.addImageItem(icons[3], "Трафик", MENU_TRAFFIC);
		mainMenu.addImageItem(icons[4], "О программе", MENU_ABOUT);
		mainMenu.addImageItem(icons[5],"Выход", MENU_EXIT);

		mainMenu.activateDefault();
	}

	//отдает картинку для контакта
	public static Image getContactImage(Contact contact) {
		// Returns null if an exception is caught before any icon is chosen.
		Image image=null;
		try {
		    // Locking the contact keeps statusTime, unread, status and flags consistent while they
		    // are read, against code such as choiceMade that also locks the contact.
		    synchronized (contact) {
				// For 11000 ms (11 s) after the time in statusTime the contact shows icon 10. The
				// unread flag, checked next, replaces it. Either one returns at once and skips the
				// status icons below.
				if ((System.currentTimeMillis()-contact.statusTime)<11000)
					image=statusIcons[10]; // включение контакта
				if (contact.unread)
					image=statusIcons[5]; // отправлено им сообщение
				if (image!=null)
					return image;
				// Checked in this order: a "phone" entry gets icons[34], a temporary or
				// unauthorised contact gets icon 4, and otherwise the status picks the icon. With
				// the high bit set, 0x80000002 minus 0x80000000 gives index 2, so the flagged
				// status shares the plain icon.
				if(contact.email.compareTo("phone") == 0)
				    image = icons[34];
				else if (contact.groupId==ContactManager.GROUP_TEMP)
					image=statusIcons[4]; // чужой
				else if ((contact.serverFlags&1)!=0)
					image=statusIcons[4]; // нет авторизации
				else if ((contact.status&0x80000000)!=0)
					image=statusIcons[contact.status- 0x80000000];
				else
					image=statusIcons[contact.status];
		    }
		} catch (Exception e) {
		    // Any exception, such as a status beyond the icon array, is only logged, and the
		    // method then returns the image chosen so far.
		    System.out.println("getCImage: " + e.getMessage());
		}
		return image;
	}

	//вносит строку контакт-листа для контакта
	private static int addContactItem(Contact contact, int key){
	    // The row background is the highlight colour for flag 4, the accent colour for flag 8, and
	    // 0 otherwise; flag 4 wins when both are set.
	    int bgColor=0;
	    if ((contact.flags&4)!=0)
	    	 bgColor=contactListForm.colorHighlight;
	     else
	     if((contact.flags&8)!=0)
	    	 bgColor=contactListForm.colorAccent;
	     // The row key is the contact's index in ContactManager. commandAction passes the focused
	     // key back to contactAt.
	     contactListForm.addItemWithImage(bgColor, getContactImage(contact), contact.nick, key);
	     // Returns 1 for a status above 0, and the flat list adds these up into its online count.
	     if (contact.status>0) {
	    	return 1;
	     }

	     return 0;
		
	}
	//показывает контакт-лист
	public static synchronized void showContactList(boolean reset) {
		// The canvas and its commands are made only once. Later calls only rebuild the rows.
		if (contactListForm==null) {
			contactListForm=new  MessageCanvas("Контакт-лист", Preferences.getBoolean(PREF_FULLSCREEN,false)); //создаем форму

			contactListForm.setCommandListener(new MainScreen());
			// setListener routes focus changes to focusChanged, which swaps the group and contact
			// commands.
			contactListForm.setListener(new MainScreen());
			contactListForm.setWrap(false);
			contactListForm.addCommand(menuCommand);
			contactListForm.setLeftCommand(selectCommand);
			contactListForm.addCommand(replyCommand);
			contactListForm.addCommand(smsCommand);
			contactListForm.addCommand(listsCommand);
		}
		try {
		// Contacts are sorted first because the grouped walk below needs them in group order.
		ContactManager.sortContacts();
		// pauseInput and resumeInput bracket the rebuild, so the rows are cleared and refilled
		// between the two calls.
		contactListForm.pauseInput();
		contactListForm.clearItems();
		currentContact=null;
		currentGroup=null;
		// Nulling contactMenu makes showContactMenu build a new menu for whichever contact is
		// chosen next.
		contactMenu=null;
		// The mail command is offered only while mail notices are queued. showMail empties the
		// queue.
		if (MailClient.pendingNotifications.size()>0) // есть уведомления о письмах
			contactListForm.addCommand(mailCommand);
		else
			contactListForm.removeCommand(mailCommand);

		int count=0;
		// A value that does not parse throws NumberFormatException, which the catch below turns
		// into a return to the main menu.
		String us=(String)MailClient.properties.get("MESSAGES.UNREAD"); // читаем количество непрочитанных
		if (us!=null) {
			int unread=Integer.parseInt(us);
			// Example: with unreadCount 2, a value of "3" plays the sound, a later "3" does not,
			// and "0" never does. unreadCount always takes the new value.
			if ((unread!=0)&&(unread!=unreadCount)) {  // если есть новые непрочитанные сообщения
				SoundHelper.playSound(0);
			}
			unreadCount=unread;
		}
		if (ContactManager.contactCount()>0) {
			boolean suppressOffline=Preferences.getBoolean(PREF_ONLY_ONLINE,false); // подключенные контакты
			if (Preferences.getBoolean(PREF_GROUP_CONTACTS,true)) { // группы в настройках
				Contact contact;
				int offset=0;
				int total=ContactManager.contactCount();
				Group group=null;
				for(int i=0; i<ContactManager.groupCount(); i++) {
					group=ContactManager.groupAt(i);
					// A group is skipped when it is empty and either its id is at least
					// GROUP_PENDING or the non-empty-groups option is on.
					if (!((group.id>=ContactManager.GROUP_PENDING)&&(group.total==0)||
						(Preferences.getBoolean(PREF_ONLY_NONEMPTY_GROUPS,false)) &&(group.total==0)))	{
						// Example: 3 online of 10 gives "(3/10)" for a normal group, while groups
						// from GROUP_PENDING up show only "(10)".
						String s=(group.id>=ContactManager.GROUP_PENDING)?"":Integer.toString(group.online)+"/";
						String counters="("+s+ Integer.toString(group.total)+")";
						// In grouped mode the header counts group.online. In flat mode it counts
						// the 1 that addContactItem returns for each listed contact with status
						// above 0.
						count+=group.online;
						// Group rows get keys -(i+1), so group 0 is -1 and group 2 is -3.
						// commandAction recovers i as -key-1, and focusChanged treats negative
						// keys as group rows.
						contactListForm.addItemWithImage(contactListForm.colorHeading, group.expanded?statusIcons[6]:statusIcons[7], group.name+counters, -(i+1));
						// One cursor walks the sorted contact list across all groups, taking
						// contacts while their groupId equals the group id. This relies on
						// sortContacts ordering contacts in the same group order as groupAt. A
						// contact whose groupId matches the current group stops nothing, but one
						// that matches no group would stop the walk for every later group, so
						// sortContacts puts those last.
						while((offset<total) && ((contact=ContactManager.contactAt(offset)).groupId==group.id))
						{
							// Offline contacts are hidden only when the option is on, and contacts
							// with unread messages show anyway. Hidden contacts and collapsed
							// groups still advance offset, so the walk stays lined up with the
							// next group.
							if ((!suppressOffline)||(contact.status>0)||contact.unread)
							{
								if (group.expanded)
								{
									addContactItem(contact,offset);
								}
							}
							offset++;
						}
					}

				}

			}
			else {
				// The flat list walks every contact by index and counts online contacts from
				// addContactItem.
				for (int i=0; i<ContactManager.contactCount(); i++) {
					Contact contact=ContactManager.contactAt(i);
					if ((!suppressOffline)||(contact.status>0)||contact.unread) {
						count+=addContactItem(contact,i);
					}
				}
			}
		}
		// заголовок контакт-листа
		contactListForm.setHeader(count+"/"+ContactManager.contactCount()+((unreadCount==0)?"":"-"+unreadCount)+" "+
				SessionCleaner.sentKb()+"Кб "+SessionCleaner.receivedKb(),
				statusIcons[MailClient.presenceStatus]);


		contactListForm.resumeInput();
		// reset picks the activate argument, 2 or 1.
		contactListForm.activate(reset?2:1);
		} catch (Exception e) {
			showMainMenu();
		}

	}

	//в зависимости от того, выбрана ли группа или контакт, добавляет нужную кнопку
	public void focusChanged(MessageCanvas form, int key, boolean enable) {
	    // Negative keys are group rows and others are contacts, so only the command that fits the
	    // focused row is offered. Exceptions from adding or removing are ignored.
	    try {
	    	if (key<0) {
	    		if (enable) {
	    			form.addCommand(groupCommand);
	    		} else {
	    			form.removeCommand(groupCommand);
	    		}
	    	} else {
	    		if (enable) {
	    			form.addCommand(contactCommand);
	    		} else {
	    			form.removeCommand(contactCommand);
	    		}
	    	}
	    } catch(Exception e) {}
	}

	public static synchronized void showMail() {
		// Each call builds a new canvas. Every notice string is split at its first '|': "a@b|Hi"
		// gives the rows "От: a@b" and "Тема: Hi".
		JAgent.backlight.setLevel(255);
		mailForm= new  MessageCanvas("Письма", false); // создаем
		mailForm.setCommandListener(new MainScreen());
		mailForm.addCommand(backCommand);
		mailForm.setMode(MessageCanvas.MODE_SCROLL);
		// The lock keeps the queue from changing while it is read and then cleared. Once cleared,
		// the next contact-list rebuild drops the mail command.
		synchronized(MailClient.pendingNotifications) {
			for(int i=0; i<MailClient.pendingNotifications.size(); i++) {
				String line=((String)(MailClient.pendingNotifications.elementAt(i)));
				int di=line.indexOf('|');
				mailForm.addWrappedTextSimple(mailForm.colorHeading, "От: "+line.substring(0,di), i); // помещаем на форму
				mailForm.addWrappedTextSimple(0, "Тема: "+line.substring(di+1)+"\n", i);
			}
			MailClient.pendingNotifications.removeAllElements(); // очищаем очередь уведомлений
		}
		mailForm.activateDefault();
	}

	//показывает списки (игнор, видимый, невидимый)
	public static void showLists(int key) {
		// Rebuilt on every call. The chooser rows carry the mode each opens: "always visible" is
		// 3, "always invisible" 2 and ignore 1, and selecting a row calls showLists with that key.
		JAgent.backlight.setLevel(255);
		listMode=key;
		listsForm=new  MessageCanvas("Списки", false); // создаем
		switch (key)
		{
		case 0:
			listsForm.setLeftCommand(selectCommand);

			listsForm.addImageItem(icons[2], "Я всегда видим...", 3);
			listsForm.addImageItem(icons[6], "Я всегда невидим...", 2);
			listsForm.addImageItem(icons[39], "Игнорировать...", 1);
			break;
		case 1:
			// In modes 1 to 3 the left command is deleteCommand. commandAction treats any command
			// that is neither back nor select as removal of the focused entry.
			listsForm.setLeftCommand(deleteCommand);
			try {
			// Row keys are indexes into the vector being listed, hiddenContacts here and contacts
			// in modes 2 and 3, and removal uses them the same way. An exception leaves the list
			// as filled so far.
			for(int i=0; i<ContactManager.hiddenContacts.size(); i++) {
				Contact contact=(Contact)ContactManager.hiddenContacts.elementAt(i);
				listsForm.addText(contact.nick, i);
			}
			}catch (Exception e) {
			}
			break;
		case 2:
			listsForm.setLeftCommand(deleteCommand);
			try {
			for(int i=0; i<ContactManager.contacts.size(); i++) {
				Contact contact=(Contact)ContactManager.contacts.elementAt(i);
				// Flag 4 marks the "always invisible" list and flag 8 the "always visible" one.
				// addContactItem colours the same flags.
				if ((contact.flags&4)!=0)
				    listsForm.addText(contact.nick, i);
			}
			}catch (Exception e) {
			}
			break;
		case 3:
			listsForm.setLeftCommand(deleteCommand);
			try {
			for(int i=0; i<ContactManager.contacts.size(); i++) {
				Contact contact=(Contact)ContactManager.contacts.elementAt(i);
				if ((contact.flags&8)!=0)
					listsForm.addText(contact.nick, i);
			}
			}catch (Exception e) {
			}
			break;
		}
		listsForm.setCommandListener(new MainScreen());
		listsForm.addCommand(backCommand);
		listsForm.activateDefault();
	}


	public static void showSettings(){
		// Built once with fixed rows and reused. commandAction sets it to null on back, so the
		// next call builds it again.
		if(settingsMenu==null) {
			settingsMenu=new MessageCanvas("Настройки",false);
			settingsMenu.addImageItem(icons[12], "Учетная запись",SETTINGS_ACCOUNT);
			settingsMenu.addImageItem(icons[13], "Подключение",SETTINGS_CONNECTION);
			settingsMenu.addImageItem(icons[14], "Интерфейс",SETTINGS_INTERFACE);
			settingsMenu.addImageItem(icons[21], "Горяч.клавиши",SETTINGS_HOTKEYS);
			settingsMenu.addImageItem(icons[15], "Оповещение",4);

			settingsMenu.setCommandListener(new MainScreen());
			settingsMenu.setRightCommand(backCommand);
			settingsMenu.setLeftCommand(selectCommand);
		}
		settingsMenu.activateDefault();
	}

	public static synchronized void showContactMenu(){
		JAgent.backlight.setLevel(255);
		// The menu is cached with the items of the contact it was built for. showContactList nulls
		// it so that the next contact gets its own menu.
		if (contactMenu==null) {
			// Row keys 0 to 12 match the switch in commandAction's contact-menu branch. Which rows
			// appear depends on the contact's group, phones and server flags.
			contactMenu= new  MessageCanvas(currentContact.nick, false);// создаем
			if(currentContact.groupId!=ContactManager.GROUP_TEMP){
				contactMenu.addImageItem(icons[29], "Сообщение", 0); // добавляем пункты меню
			}
			// SMS is offered only when the contact has phone numbers stored.
			if(currentContact.phones.length()!=0) {
				contactMenu.addImageItem(icons[33], "СМС", 1);
			}
			// Server flag 0x1000000 adds the authorise row. Flag 1, the same bit that gives the
			// no-authorisation icon, adds the request row.
			if((currentContact.serverFlags&0x1000000)!=0)
				contactMenu.addImageItem(icons[31], "Авторизовать", 2);
			if((currentContact.serverFlags&1)!=0)
				contactMenu.addImageItem(icons[17], "Запрос авторизации", 3);
			if(currentContact.groupId!=ContactManager.GROUP_PHONE){
			    contactMenu.addImageItem(icons[9], "Анкета", 4);
			}
			if(currentContact.groupId==ContactManager.GROUP_TEMP)
			    contactMenu.addImageItem(icons[2], "Добавить", 9);
			contactMenu.addImageItem(icons[7], "История", 5);
			// Move, rename and the visibility items appear only for groupId up to
			// SYSTEM_GROUP_LIMIT (20).
			if(currentContact.groupId<=SYSTEM_GROUP_LIMIT) {
				contactMenu.addImageItem(icons[28], "Переместить", 6);
				contactMenu.addImageItem(icons[11], "Переименовать", 7);
			}
			if(currentContact.groupId!=ContactManager.GROUP_TEMP)	{
				contactMenu.addImageItem(icons[6], "Удалить", 8);
			}

			if(currentContact.groupId<=SYSTEM_GROUP_LIMIT){
				// Icon 9 shows that the flag is set and 8 that it is clear. Choosing a row toggles
				// the same flag through toggleFlag.
				contactMenu.addImageItem(statusIcons[(currentContact.flags & 8)!=0?9:8], "Я всегда видим для...", 10);
				contactMenu.addImageItem(statusIcons[(currentContact.flags & 4)!=0?9:8], "Я всегда невидим для...", 11);
				// The ignore row appears only while flag 0x10 is clear.
				if((currentContact.flags & 0x10)==0)
					contactMenu.addImageItem(icons[39], "Игнорировать", 12);
			}
			contactMenu.setCommandListener(new MainScreen());
			contactMenu.addCommand(backCommand);
			contactMenu.setLeftCommand(selectCommand);
		}
		contactMenu.activateDefault();
	}

	//показывает доступные действия для группы
	public static void showGroupMenu() {
		// Built again on every call for currentGroup. Keys 0 to 3 match the OK switch in
		// commandAction, and the menu is reached only for group ids below SYSTEM_GROUP_LIMIT.
		JAgent.backlight.setLevel(255);
		groupMenu= new  MessageCanvas("Группа: "+currentGroup.name, false);// создаем
		groupMenu.setCommandListener(new MainScreen());
		groupMenu.addCommand(backCommand);
		groupMenu.setLeftCommand(okCommand);
		groupMenu.addImageItem(icons[2], "Добавить контакт", 0);
		groupMenu.addImageItem(icons[36], "Добавить", 1);
		groupMenu.addImageItem(icons[37], "Переименовать", 2);
		groupMenu.addImageItem(icons[38], "Удалить", 3);
		groupMenu.activateDefault();
	}

	//показывает переписку с текущим контактом
	public static synchronized void showMessages(boolean highlight){
		// A new canvas is built on every call, so the chat always shows the history as it stands.
		messagesForm=new MessageCanvas(currentContact.nick, Preferences.getBoolean(PREF_FULLSCREEN,false)); // создаем форму
		messagesForm.pauseInput();
		// Opening the chat clears the unread flag, so the contact no longer shows icon 5.
		currentContact.unread=false;
		// Built after unread is cleared, so the header icon no longer shows the unread state.
		messagesForm.setHeader(currentContact.nick, getContactImage(currentContact));
		Vector history=currentContact.history;

    // Each message adds two rows, a heading and the text, both keyed with the message's history
    // index. The copy command maps either row back to the same message.
    if(history.size()>0) {
	    for(int i=0; i<history.size(); i++) {
				MailMessage message=(MailMessage) history.elementAt(i); // достаем сообщение
				int headingStyle=message.fromSelf?messagesForm.colorHeading:messagesForm.colorHighlight;
				// Own messages read "Я", plus the status in brackets unless it is a space, then
				// the time: status 'x' gives "Я(x)(time): ". Others show the contact's nick.
				messagesForm.addWrappedText(headingStyle, (message.fromSelf?"Я":
				currentContact.nick) +(message.fromSelf?(message.status==' '?"":"("+message.status+")"):"")+"("+message.time+"): ",
				i,Preferences.getBoolean(PREF_SMALL_FONT,false),false);
				messagesForm.addWrappedText(messagesForm.colorNone,message.text, i, Preferences.getBoolean(PREF_SMALL_FONT,false), Preferences.getBoolean(PREF_SHOW_SMILES,false));
			}
			// Scroll mode is set only when there is history to show.
			messagesForm.setMode(MessageCanvas.MODE_SCROLL);
		}

		messagesForm.setCommandListener(new MainScreen());
		messagesForm.addCommand(backCommand);
		messagesForm.setLeftCommand(replyCommand);
		messagesForm.addCommand(menuCommand);
		messagesForm.addCommand(copyCommand);
		messagesForm.setWrap(false);

		if (highlight) {
			// With highlight set the focus goes to key -2, which no message row uses since row
			// keys are history indexes from 0 up.
			messagesForm.setFocus(-2);
		}
		messagesForm.resumeInput();
		messagesForm.activate(1);
	}

	public static void showAbout(){
		Runtime runtime=Runtime.getRuntime();
		// Running gc first lets the free figure include memory just reclaimed. Shifting by 10
		// turns bytes into kilobytes: 2,097,152 bytes gives 2048.
		runtime.gc();
		int free=(int)(runtime.freeMemory() >> 10);
		int total=(int)(runtime.totalMemory() >> 10);

		aboutForm=new MessageCanvas("О программе", false);
		aboutForm.addText("jMailAgent", 0);
		aboutForm.addTextItem("Версия "+JAgent.instance.getAppProperty("MIDlet-Version")+
							  "\nАвторы: Ivan Sidorov (author@mail.example)"+
							  "\nГрафика: Oleg Kuznetsov"+
							  "\nСпасибо: Anna, Boris, Viktor, Galina"+
							  "\nhttp://jagent.example", 1);

		String modeName="None";
		// The backlight mode number picks the platform name shown, and any unlisted mode shows
		// "None".
		switch(JAgent.backlight.getMode())
		{
		case 1: modeName="Siemens"; break;
		case 5: modeName="Samsung"; break;
		case 2: modeName="Nokia"; break;
		case 3: modeName="Motorola"; break;
		case 6: modeName="LG"; break;
		case 7: modeName="MIDP2"; break;
		}
		aboutForm.addTextItem("Система: "+modeName+"\nВсего "+Integer.toString(total)+" Кб."+
							  "\nСвободно "+Integer.toString(free)+" Кб.",2);

		// Any command on this canvas returns to the main menu and drops the canvas.
		aboutForm.setCommandListener(new MainScreen());
		aboutForm.addCommand(backCommand);
		aboutForm.setWrap(false);
		aboutForm.setMode(MessageCanvas.MODE_SCROLL);
		aboutForm.activateDefault();
	}

	public static void showStatusMenu() {
		// Row keys 1 to 3 are presence values. commandAction compares them with
		// MailClient.presenceStatus.
		statusMenu=new MessageCanvas("Сменить статус", false); // создаем
		statusMenu.addImageItem(statusIcons[1], "Подключен", 1);
		statusMenu.addImageItem(statusIcons[2], "Отошел", 2);
		statusMenu.addImageItem(statusIcons[3], "Невидим", 3);
		statusMenu.addCommand(backCommand);
		statusMenu.setLeftCommand(selectCommand);
		statusMenu.setCommandListener(new MainScreen());
		statusMenu.activateDefault();
	}

	public static void showTraffic() {
		// Figures are read once when the screen is built and are not refreshed while it is open.
		trafficForm=new MessageCanvas("Трафик", false); // выводим округленную информацию о трафике
		int sessionOut=SessionCleaner.sessionSent; // переданные
		int sessionIn=SessionCleaner.sessionReceived;
		int totalOut=SessionCleaner.totalSent;
		int totalIn=SessionCleaner.totalReceived;
		// Kilobytes use integer division, so 1536 bytes shows as 1 Кб and 1023 bytes as 0.
		trafficForm.addTextItem("Сессия:\nПередано:\n"+sessionOut+" байт\n"+(sessionOut/1024)+" Кб"+"\nПринято:\n"+sessionIn+" байт\n"+
		(sessionIn/1024)+" Кб",1);
		trafficForm.addTextItem("Всего с "+SessionCleaner.startedAt+":\nПередано:\n"+totalOut+" байт\n"+(totalOut/1024)+" Кб"+
				"\nПринято:\n"+totalIn+" байт\n"+(totalIn/1024)+" Кб",1);
		// Back is the left command, and commandAction returns to the main menu on any command from
		// this screen.
		trafficForm.setLeftCommand(backCommand);
		trafficForm.setMode(MessageCanvas.MODE_SCROLL);
		trafficForm.setWrap(false);

		trafficForm.setCommandListener(new MainScreen());
		trafficForm.activateDefault();
	}
    //обработка команд для всех форм
	public void commandAction(Command command, Displayable form) {
		// Screens are identified by comparing form with the static fields, so a screen whose field
		// was nulled or replaced no longer reaches its branch.
		if(form==mainMenu)  {
			// On the main menu, BACK means the contact list only when online. The offline menu
			// carries exitCommand, which is type EXIT.
			if ((command.getCommandType()==Command.BACK)&&(MailClient.isOnline()))
				showContactList(false);
			else if (command.getCommandType()==Command.EXIT) {
				JAgent.quit();
			} else if(command.getCommandType()==Command.OK) {
			switch(mainMenu.getCurrentKey()) {
			case MENU_LOCK: ProgressBar.lock(); break;
			case MENU_DISCONNECT: MailClient.disconnect();showMainMenu();break;
			case MENU_STATUS: showStatusMenu(); break;
			case MENU_SEARCH: MessageHandler.showSearchForm();  break;
			case MENU_CONNECT: MailClient.connect(); break;
			case MENU_SETTINGS: showSettings();  break;
			case MENU_TRAFFIC: showTraffic(); break;
			case MENU_ABOUT: showAbout(); break;
			case MENU_EXIT: JAgent.quit(); break;
			case 9: ContactManager.showAddContactForm(); break;
			// Row 10 exists only on the offline menu, and it opens the list only when there are
			// contacts.
			case 10: if (ContactManager.contacts.size()>0) showContactList(false); break;
					default: break;
			}
			}
		} else if(form==contactListForm) {
				// This also catches menuCommand, whose type is BACK. Nulling the canvas after
				// showMainMenu makes the next showContactList build a new one.
				if (command.getCommandType()==Command.BACK) {
					JAgent.backlight.setLevel(255);
					showMainMenu();
					contactListForm=null;
				} else {
					if (command==selectCommand) {
					     // A key of 0 or more is a contact row. A contact with history opens the
					     // chat; otherwise a new message starts with messageFlags 0, as an SMS
					     // form when the email has no '@' and as text input when it has one.
					     if (contactListForm.getCurrentKey()>=0) {
					    	 JAgent.backlight.setLevel(255);
					    	 currentContact=ContactManager.contactAt(contactListForm.getCurrentKey());
					    	 if (currentContact==null)
					    		 return;
					    	 if (currentContact.history.size()!=0)
					    		 showMessages(true);
					    	 else {
					    		 messageFlags=0;
								 if (currentContact.email.indexOf('@')<0)
									 showSmsForm(true);
								 else
									 showTextInput(null);
					    	 }
					     } else {
					    	 // Example: key -3 selects group 2. Its expanded flag flips and the
					    	 // list is rebuilt, which adds or drops its contact rows.
					    	 Group group=ContactManager.groupAt(-contactListForm.getCurrentKey()-1);
					    	 group.expanded=!group.expanded;
					    	 showContactList(false);
					     }
					}
				    else if (command==smsCommand) {
				    	JAgent.backlight.setLevel(255);
				    	showSmsForm(false);
				    }
				    else if (command==mailCommand) {
				    	showMail();
				    } else if (command==contactCommand) {
				    	// focusChanged offers this command only while a contact row has focus, so
				    	// the key is a contact index.
				    	currentContact=ContactManager.contactAt(contactListForm.getCurrentKey());
				    	showContactMenu();
				    } else if (command==groupCommand) {
				    	currentGroup=ContactManager.groupAt(-contactListForm.getCurrentKey()-1);
				    	// Groups with id 20 or higher do not open the group menu.
				    	if (currentGroup.id< SYSTEM_GROUP_LIMIT)
				    		showGroupMenu();
				    } else if (command==listsCommand) {
				    	showLists(0);
				    }
				}
		} else if(form==settingsMenu)  {
			// Only backCommand is tested by identity. Any other command selects the focused row.
			if (command==backCommand) {
				showMainMenu(); settingsMenu=null;
			} else {
				switch(settingsMenu.getCurrentKey()) {
				case SETTINGS_CONNECTION: showConnectionSettings(); break;
				case SETTINGS_INTERFACE: showInterfaceSettings(); break;
				case SETTINGS_EMPTY: showEmpty(); break;
				case SETTINGS_HOTKEYS: showKeyEditor(-1); break;
				case 4: showNotificationSettings(); break;
				case SETTINGS_ACCOUNT: AccountsMenu.open(); break;
				}
			}
				return;
		} else if(form==settingsEditForm) {
			// Only saveCommand stores anything; any other command discards the edits. Both paths
			// drop the form and return to the settings menu.
			if (command==saveCommand) {
				boolean[] selectedStates=null;
				switch (editFormType) {
				case 2:
					// Items are read by position, so the order here must match the order in which
					// showInterfaceSettings appended them. The 4-slot array fits every group on
					// the form, which has at most four options.
					selectedStates=new boolean[4];
					((ChoiceGroup)settingsEditForm.get(0)).getSelectedFlags(selectedStates);
					Preferences.setBoolean(PREF_SPLASH_DATE, selectedStates[0]);
				    Preferences.setBoolean(PREF_FULLSCREEN, selectedStates[1]);
				    Preferences.setBoolean(PREF_ICON_ROW, selectedStates[2]);
				    // iconRowHeight is updated right away, so the new row height applies without a
				    // restart.
				    MessageCanvas.iconRowHeight=Preferences.getBoolean(PREF_ICON_ROW, true);

				    ((ChoiceGroup)settingsEditForm.get(1)).getSelectedFlags(selectedStates);
					Preferences.setBoolean(PREF_GROUP_CONTACTS, selectedStates[0]);
				    Preferences.setBoolean(PREF_ONLY_ONLINE, selectedStates[1]);
				    Preferences.setBoolean(PREF_ONLY_NONEMPTY_GROUPS, selectedStates[2]);

				    Preferences.setInt(PREF_SORT_ORDER, ((ChoiceGroup)settingsEditForm.get(2)).getSelectedIndex());
				    // The field is numeric, and the seconds are stored as typed.
				    Preferences.setInt(PREF_HIGHLIGHT_SECONDS, Integer.parseInt(((TextField)settingsEditForm.get(3)).getString())); // длительность подсветки
				    ((ChoiceGroup)settingsEditForm.get(4)).getSelectedFlags(selectedStates);
				    Preferences.setBoolean(PREF_MANUAL_HIGHLIGHT, selectedStates[0]);
				    // Seconds become milliseconds: 5 gives 5000.
				    BacklightController.duration=Preferences.getInt(PREF_HIGHLIGHT_SECONDS,5)*1000;

				    ((ChoiceGroup)settingsEditForm.get(5)).getSelectedFlags(selectedStates);
				    // The font is loaded or released only when the option actually changes, so
				    // saving unchanged settings does no reloading.
				    if( Preferences.getBoolean(PREF_SMALL_FONT,false)!=selectedStates[0] ) {
				        Preferences.setBoolean(PREF_SMALL_FONT, selectedStates[0]);
	                     if( selectedStates[0] ) {
					       JAgent.loadFont();
	                     } else {
					       JAgent.font=null;
						   System.gc();
	                     }
	                }
				    Preferences.setBoolean(PREF_SHOW_SMILES, selectedStates[1]);//показывать смайлы
				    Preferences.setBoolean(PREF_SAVE_HISTORY, selectedStates[2]);//сохранять историю
				    Preferences.setBoolean(PREF_SEND_NOTICE, selectedStates[3]);//отправлять "Вам пишут"
				    MessageCanvas.setSmilesEnabled( Preferences.getBoolean(PREF_SHOW_SMILES,false));
					// The sort order may have changed, so contacts are sorted again.
					ContactManager.sortContacts();
					break;
				case 1:
					// Positions 0 to 3 follow showConnectionSettings: type, port, host, options.
					Preferences.setInt(PREF_CONNECTION_TYPE, ((ChoiceGroup)settingsEditForm.get(0)).getSelectedIndex());
					Preferences.setString(PREF_PORT,((TextField)settingsEditForm.get(1)).getString());
					Preferences.setString(PREF_HOST,((TextField)settingsEditForm.get(2)).getString());
					selectedStates=new boolean[1];
					((ChoiceGroup)settingsEditForm.get(3)).getSelectedFlags(selectedStates);
					Preferences.setBoolean(PREF_AUTOCONNECT,selectedStates[0]);
					break;
				case 4:
					// Positions 0 to 6 follow showNotificationSettings.
					Preferences.setInt(PREF_SOUND_MODE, ((ChoiceGroup)settingsEditForm.get(0)).getSelectedIndex());
					Preferences.setInt(PREF_SOUND_VOLUME, ((Gauge)settingsEditForm.get(1)).getValue());
					Preferences.setString(PREF_SOUND_FILE,((TextField)settingsEditForm.get(2)).getString());
					Preferences.setInt(PREF_VIBRO_MODE, ((ChoiceGroup)settingsEditForm.get(3)).getSelectedIndex());
					Preferences.setInt(PREF_CONTACT_SOUND_MODE, ((ChoiceGroup)settingsEditForm.get(4)).getSelectedIndex());
					Preferences.setInt(PREF_CONTACT_SOUND_VOLUME, ((Gauge)settingsEditForm.get(5)).getValue());
					Preferences.setString(PREF_CONTACT_SOUND_FILE,((TextField)settingsEditForm.get(6)).getString());
					break;
				default: break;
				}
				// A single save covers whichever form was edited.
				Preferences.save();
			}
			settingsEditForm=null;
			showSettings();
			return;
		} else if(form==contactMenu)  {
			// BACK returns to the list and nulls the menu. Select is then tested separately, so
			// selectCommand does not reach this branch.
			if (command.getCommandType()==Command.BACK) {
				showContactList(false);
				contactMenu=null;
			}
			// Keys are the row keys given in showContactMenu. Only rows present for this contact
			// can be selected.
			if (command==selectCommand) {
						switch(contactMenu.getCurrentKey()) {
						case 0: showTextInput(null); break; //сообщение
						case 1: showSmsForm(true); break; //смс
                        case 2: MailMessage.authorize();break; // авторизовать контакт
                        case 3: MailMessage.sendMessage(currentContact, MailMessage.authorizationText(), 12); // запрос авторизации
							break;
						case 4: MessageHandler.sendEmailSearch(currentContact.email); break; // анкета
						// Opens a one-item ChoiceList of type 0. choiceMade answers action 1 on it
						// by opening the scope list.
						case 5: new ChoiceList(0, JAgent.display, new MainScreen(), "История", clearCommands, null, 0); break;
                        case 6: ContactManager.showMoveForm(); break; // перемещение
						case 7: new Dialogs(2, JAgent.display, new ContactManager(),
								"Переименование", currentContact.nick, 2,true);break;//переименование
						case 8: Dialogs.show(1, JAgent.display, new ContactManager(),
								"Удаление", "Вы действительно хотите удалить контакт: "+currentContact.nick, 2);break;//удаление
						case 9: ContactManager.showContactForm(currentContact.email,currentContact.nick); break; // добавление контакта
						case 10: MailMessage.toggleFlag(8); break;// разрешаем видеть себя
						case 11: MailMessage.toggleFlag(4); break; // запрещаем видеть себя
						case 12: MailMessage.toggleFlag(16); break; // игнорировать
							default: break;
						}
			}
			return;
		} else if(form==messageTextBox)  {
			// Every command from the message box cancels the pending typing notice first.
			if (textBoxTimer!=null)
				textBoxTimer.cancel();
			// Back from the message box opens the contact menu, not the chat.
			if (command.getCommandType()==Command.BACK)
				showContactMenu();
		    else
		    if (command==replyCommand) {
		    	// messageFlags goes to sendMessage as its flags and is reset to 0 for the next
		    	// message.
		    	MailMessage.sendMessage(currentContact, messageTextBox.getString(), messageFlags);
		    	messageFlags=0;
				// After sending, the chat is rebuilt with the history highlight.
				showMessages(true);
		    } else if (command==pasteCommand) {
		    	if (clipboardText!=null)
		    		messageTextBox.insert(clipboardText, messageTextBox.size());
		    } else if (command==emotionsCommand) {
		    	showEmotions();
		    }
		   return ;
		} else if(form==smsForm) {
		    // Back returns to the contact list without clearing smsForm.
		    if (command==backCommand) {
		    	showContactList(false);
		    } else if (command==replyCommand) {
		    	// A non-null currentContact means the form holds the number ChoiceGroup built by
		    	// showSmsForm(true). Otherwise item 0 is a free number TextField.
		    	if (currentContact!=null) {
		    		ChoiceGroup group=(ChoiceGroup)smsForm.get(0);
		    		MailMessage.sendSms(currentContact, group.getString(group.getSelectedIndex()), ((TextField)smsForm.get(1)).getString());
		    		showMessages(true);
		    	} else {
		    		String number=((TextField)smsForm.get(0)).getString();
		    		// Normalises the number: "+71234567890" and "81234567890" both become
		    		// "71234567890".
		    		if(number.startsWith("+"))
		    			number=number.substring(1);
			    	else if(number.startsWith("8"))
			    		number="7"+number.substring(1);
		    		// The null contact tells sendSms that the normalised number stands alone.
		    		MailMessage.sendSms(null, number, ((TextField)smsForm.get(1)).getString());
		    		showContactList(false);
		    	}
		    	// The form is dropped after sending. Transliteration below keeps it open.
		    	smsForm=null;
		    } else if (command==translitCommand) {
		    	 TextField field=(TextField)smsForm.get(1);
		    	 // The text item is at position 1 in both form layouts, so transliteration works
		    	 // for either.
		    	 field.setString(MailMessage.transliterate(field.getString()));
		    }
	       	return;
	    } else if(form==messagesForm) {
		      if (command==copyCommand) {
		    	  // Message rows are keyed by their index in history, so the current key picks the
		    	  // message whose text is copied.
		    	  clipboardText=((MailMessage)currentContact.history.elementAt(messagesForm.getCurrentKey())).text; // copied text
		      } else {
		    	  // The copy branch above keeps the chat open. Any other command raises the
		    	  // backlight, leaves the chat and nulls the canvas, so the next chat is built
		    	  // from scratch.
		    	  JAgent.backlight.setLevel(255);
		    	  if (command==replyCommand) // reply
		    		  showTextInput(null);
		    	  else if (command==backCommand) // back
		    		  showContactList(false);
		    	  else if (command==menuCommand)
		    		  showContactMenu();
		    	  messagesForm=null; // reset form
		    	}
		       return;
	    } else if(form==aboutForm) {
	    	// Any command leaves the about screen.
	    	showMainMenu();
	   		aboutForm=null;
        } else if(form==statusMenu) {
			if (command==selectCommand) {
				int status=statusMenu.getCurrentKey();
				// The status is sent only when it differs from the current one. This branch does
				// not switch screens after selecting.
				if (status!=MailClient.presenceStatus) // if changed
					MailMessage.setPresence(status); // set new status if other
			} else {
				showMainMenu();
			}
		} else if(form==trafficForm) {
		    // Any command leaves the traffic screen and drops its canvas.
		    trafficForm=null;
			showMainMenu();
		} else if(form==mailForm) {
			// Any command returns to the contact list.
			showContactList(false);
			mailForm=null;
		} else if(form==groupMenu) {
			// Both back and OK are handled, and any command then drops the group menu so it is
			// built again next time.
			if (command==backCommand) {
				showContactList(false);
			}
			if (command==okCommand) {
				// Cases 1 to 3 use dialog ids 3, 4 and 5 with a ContactManager listener. Case 0
				// opens the add-contact form.
				switch(groupMenu.getCurrentKey()) {
				case 0: ContactManager.showAddContactForm(); break;
				case 1: new Dialogs(3, JAgent.display, new ContactManager(),
						"Добавить группу", "Новая группа", 2,true);break;
					case 2: new Dialogs(4, JAgent.display, new ContactManager(),
							"Переименовать группу", currentGroup.name, 2,true);break;
					case 3: Dialogs.show(5, JAgent.display, new ContactManager(),
							"Удалить группу", "Вы действительно хотите удалить группу: "+currentGroup.name, 2);break;
				}
			}
			groupMenu=null;
		} else if(form==listsForm) {
		     // In modes 1 to 3 back returns to the chooser. From the chooser it goes back to the
		     // contact list.
		     if (command==backCommand) {
		    	 if (listMode==0) {
		    		 showContactList(false);
		    		 listsForm=null;
		    	 } else
		    		 showLists(0);
		     } else if (command==selectCommand) {
		    	 // On the chooser the row key is the mode to open.
		    	 showLists(listsForm.getCurrentKey());
		     } else {
		    	 // Any other command removes the entry. The key indexes hiddenContacts in mode 1
		    	 // and the contact list in modes 2 and 3, and toggleFlag(0) is then sent for
		    	 // that contact.
		    	 int key=listsForm.getCurrentKey();
		    	 // The mode decides which vector the key indexes. A stale key throws and is only
		    	 // printed.
		    	 try {
			    	 switch (listMode) {
			    	 case 1: currentContact=(Contact)ContactManager.hiddenContacts.elementAt(key); break;
			    	 case 2: currentContact=ContactManager.contactAt(key); break;
			    	 case 3: currentContact=ContactManager.contactAt(key); break;
			    	 }
			    	 MailMessage.toggleFlag(0); // remove
		    	 } catch(Exception e){e.printStackTrace();}
		     }
		} else if(form==actionsForm) {
		    // Two levels share this canvas: keyEditIndex below 0 means the key list is shown, and
		    // otherwise the action list for that slot is shown.
		    if (command==backCommand) {
		    	if (keyEditIndex<0) {
		    		// Leaving the key list stores the bindings and returns to settings. Back from
		    		// an action list returns to the key list without changing the slot.
		    		MessageCanvas.saveKeys();
		    		showSettings();
		    		actionsForm=null;
		    	} else {
		    		keyEditIndex=-1;
		    		showKeyEditor(keyEditIndex);
		    	}
		    } else if (command==selectCommand) {
		    	if (keyEditIndex<0) {
		    		keyEditIndex=actionsForm.getCurrentKey();
		    		showKeyEditor(keyEditIndex);
		    	} else {
		    		// The action row key is the action number. Example: slot 3 ("1") and the row
		    		// "Настройки" (3) store keyActions[3]=3, and runAction then opens settings for
		    		// that key.
		    		MessageCanvas.keyActions[keyEditIndex]=actionsForm.getCurrentKey();
		    		keyEditIndex=-1;
		    		showKeyEditor(keyEditIndex);
		    	}
		    }
        } else if(form==emotionList) {
        	// Row keys index smileImages, and the same index picks the code from smileCodes, so
        	// the two arrays must stay in the same order.
        	if (command==selectCommand) {
        		messageTextBox.insert(MessageCanvas.smileCodes[emotionList.getCurrentKey()], messageTextBox.size());
        	}
        	 // Any command from the picker returns to the message box.
        	 JAgent.display.setCurrent(messageTextBox);
        	 emotionList=null;
        }

	}
	//показывает данные в качестве уведомления
	public static void showAlert(final String header, final String text) {
		// Run after the screen changes already asked for, so that none of them covers the alert.
		JAgent.display.callSerially(new Runnable() { public void run() {
		// A ProgressBar or another Alert is not kept as the screen to return to; the main menu is
		// used instead.
		Displayable nextForm=JAgent.display.getCurrent();
		if ((nextForm instanceof ProgressBar)||
			(nextForm instanceof Alert))
			nextForm=mainMenu;
		Alert alert=new Alert(header, text, null, AlertType.ALARM);
		// FOREVER keeps the alert up until the user dismisses it, and then the display moves to
		// nextForm.
		alert.setTimeout(Alert.FOREVER);
		JAgent.display.setCurrent(alert, nextForm);
		JAgent.backlight.setLevel(255);
		}});
	}

	//загружает в массивы иконки состояний и пунктов меню
	public static void loadIcons() {
		// Each 16-pixel column of the strip becomes one icon. A strip 176 pixels wide gives 11
		// icons, and drawing at x = -16*i moves column i to the origin of the new image.
		Image image=null;
		try {
			image=Image.createImage("/res/status.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		int imageCount=image.getWidth()/16;
		 statusIcons=new Image[imageCount];
		 for(int i=0; i<imageCount; i++) {
			 statusIcons[i]=Image.createImage(16, 16);
			 statusIcons[i].getGraphics().drawImage(image, -16*i, 0, 0);
		 }
		 try {
			image=Image.createImage("/res/icons.png");
		 } catch (IOException e) {
			e.printStackTrace();
		 }
		 imageCount=image.getWidth()/16;
		 // The array length is fixed at 45 however many columns the strip has.
		 icons=new Image[45];
		 for(int i=0; i<imageCount; i++) {
			 icons[i]=Image.createImage(16, 16);
			 icons[i].getGraphics().drawImage(image, -16*i, 0, 0);
		 }
	 }

	 private void showTextInput(String content) {
		 // Contacts whose email is "phone" get no text input.
		 if (currentContact.email.compareTo("phone")==0)
		     return;
		 // The timer runs only while the "Вам пишут" option is on.
		 if(Preferences.getBoolean(PREF_SEND_NOTICE,false)) {
			 if(textBoxTimer!=null) textBoxTimer.cancel();
	    	 textBoxTimer=new Timer();
	    	 // With the "Вам пишут" option on, the typing notice goes once, 10 s after the box opens.
	    	 // An earlier timer is cancelled so only one is pending.
	    	 textBoxTimer.schedule(new PingTask(PingTask.ACTION_TYPING), 10000L);
		 }
	     // The box opens with content as its initial text, limited to 300 characters.
	     messageTextBox=new TextBox("Для "+currentContact.nick, content, 300, TextField.ANY);
	     messageTextBox.setCommandListener(new MainScreen());
	     messageTextBox.addCommand(replyCommand);
	     messageTextBox.addCommand(emotionsCommand);
	     messageTextBox.addCommand(pasteCommand);
	     messageTextBox.addCommand(backCommand);
	     JAgent.display.setCurrent(messageTextBox);

	    }

	 private void showSmsForm(boolean toContact) {
		 // Without a contact the form has a phone-number field at position 0 and a 160-character
		 // text field at 1, the layout commandAction reads when currentContact is null.
		 if (!toContact) {
		     smsForm=new Form("Отправка СМС");
		     smsForm.append(new TextField("Номер", new String(), 20, TextField.PHONENUMBER));
		     smsForm.append(new TextField("Текст", "", 160, TextField.ANY)); // текст
		     smsForm.setCommandListener(new MainScreen());
		     smsForm.addCommand(backCommand);
		     smsForm.addCommand(replyCommand);
		     smsForm.addCommand(translitCommand);
		     JAgent.display.setCurrent(smsForm);
		 } else {
			 // A contact that is neither a "phone" entry nor has stored numbers gets no form, and
			 // the screen does not change.
			 if ((currentContact.email.compareTo("phone")==0)||(currentContact.phones.length()>0)) {
			 String raw=currentContact.phones;
			 int begin=0;
			 Vector vector=new Vector();
			 int end;
		     // phones holds numbers separated by commas: "111,222" gives the choices "111" and
		     // "222". With no comma the whole string is the only choice.
		     while((end=raw.indexOf(',', begin))>0) {
		    	 // Each piece up to a comma becomes a choice, and begin moves past the comma.
		    	 vector.addElement(raw.substring(begin,end));
		    	 begin=end+1;
		     }
		     // The text after the last comma, or the whole string when there is none, is the final
		     // choice.
		     vector.addElement(raw.substring(begin));
		     String[] numbers=new String[vector.size()];
		     for(int i=0; i< vector.size(); i++)
		    	 numbers[i]=(String)vector.elementAt(i);
		     vector=null;
		     smsForm=new Form("СМС для "+currentContact.nick);
		     // The number ChoiceGroup sits at position 0 and the text at 1, and commandAction
		     // reads the selected number's string.
		     smsForm.append(new ChoiceGroup("Номер", ChoiceGroup.EXCLUSIVE, numbers, null));
			 smsForm.append(new TextField("Текст", "", 160, TextField.ANY)); // текст
			 smsForm.setCommandListener(new MainScreen());
			 smsForm.addCommand(backCommand);
		     smsForm.addCommand(replyCommand);
		     smsForm.addCommand(translitCommand);
			 JAgent.display.setCurrent(smsForm);
			 }
		}
    }
    private static void showConnectionSettings() {
		// Items are appended in the order save case 1 reads them: type, port, host, options.
		// Stored values, or the defaults given here, fill them.
		settingsEditForm=new Form("Подключение");
		ChoiceGroup connectionType=new ChoiceGroup("Тип соединения",ChoiceGroup.EXCLUSIVE);

		int connectionIndex=0;
		connectionType.append("Socket",null);

		// The list has only one type, so a stored index other than 0 has no matching entry.
		connectionType.setSelectedIndex(Preferences.getInt(PREF_CONNECTION_TYPE,connectionIndex),true);
		settingsEditForm.append(connectionType);
		settingsEditForm.append(new TextField("Порт запроса",Preferences.getString(PREF_PORT,"2042"),5,TextField.NUMERIC));
		settingsEditForm.append(new TextField("IP запроса",Preferences.getString(PREF_HOST,"mrim.mail.ru"),20,TextField.URL));
		ChoiceGroup checkOptions=new ChoiceGroup("Разное",ChoiceGroup.MULTIPLE);
		checkOptions.append("Автоподключение",null);
		checkOptions.setSelectedIndex(0,Preferences.getBoolean(PREF_AUTOCONNECT,false));
		settingsEditForm.append(checkOptions);
		settingsEditForm.setCommandListener(new MainScreen());
		settingsEditForm.addCommand(backCommand);
		settingsEditForm.addCommand(saveCommand);
		// editFormType tells commandAction which layout to read on save.
		editFormType=1;
		JAgent.display.setCurrent(settingsEditForm);


	}
    private static void showInterfaceSettings() {
		// Six items in the order save case 2 reads them: general options, list options, sort
		// order, backlight seconds, manual backlight and chat options.
		settingsEditForm=new Form("Интерфейс");
		ChoiceGroup checkOptions=new ChoiceGroup("Разное",ChoiceGroup.MULTIPLE);
		checkOptions.append("дата на заставке",null);
		checkOptions.append("во весь экран",null);
		checkOptions.append("высота строки по иконке",null);
		checkOptions.setSelectedIndex(0, Preferences.getBoolean(PREF_SPLASH_DATE, false));
		checkOptions.setSelectedIndex(1, Preferences.getBoolean(PREF_FULLSCREEN, false));
		checkOptions.setSelectedIndex(2, Preferences.getBoolean(PREF_ICON_ROW, true));
		settingsEditForm.append(checkOptions);
		ChoiceGroup listOptions=new ChoiceGroup("Контакт-лист",ChoiceGroup.MULTIPLE);
		listOptions.append("группировать",null);
		listOptions.append("только подключенные",null);
		listOptions.append("только непустые группы",null);
		listOptions.setSelectedIndex(0, Preferences.getBoolean(PREF_GROUP_CONTACTS, true));
		listOptions.setSelectedIndex(1, Preferences.getBoolean(PREF_ONLY_ONLINE, false));
		listOptions.setSelectedIndex(2, Preferences.getBoolean(PREF_ONLY_NONEMPTY_GROUPS, false));
		settingsEditForm.append(listOptions);
		ChoiceGroup sortOptions=new ChoiceGroup("Сортировать контакт-лист",ChoiceGroup.EXCLUSIVE);
		sortOptions.append("по статусу",null);
		sortOptions.append("по имени",null);
		// Index 0 sorts by status and 1 by name. The default is by name.
		sortOptions.setSelectedIndex(Preferences.getInt(PREF_SORT_ORDER,1), true);
		settingsEditForm.append(sortOptions);
		settingsEditForm.append(new TextField("Время подсветки (в секундах)",Integer.toString(Preferences.getInt(PREF_HIGHLIGHT_SECONDS,5)),5,TextField.NUMERIC));
		ChoiceGroup highlightOptions=new ChoiceGroup("Ручная подсветка (клавиша *)",ChoiceGroup.MULTIPLE);
		highlightOptions.append("Да",null);
		highlightOptions.setSelectedIndex(0, Preferences.getBoolean(PREF_MANUAL_HIGHLIGHT, false));
		settingsEditForm.append(highlightOptions);
		ChoiceGroup msgOptions=new ChoiceGroup("Чат",ChoiceGroup.MULTIPLE);
		msgOptions.append("мелкий шрифт",null);
		msgOptions.append("показывать смайлы",null);
		msgOptions.append("сохранять историю",null);
		msgOptions.append("отправлять \"Вам пишут\"",null);
		msgOptions.setSelectedIndex(0, Preferences.getBoolean(PREF_SMALL_FONT, false));
		msgOptions.setSelectedIndex(1, Preferences.getBoolean(PREF_SHOW_SMILES, false));
		msgOptions.setSelectedIndex(2, Preferences.getBoolean(PREF_SAVE_HISTORY, false));
		msgOptions.setSelectedIndex(3, Preferences.getBoolean(PREF_SEND_NOTICE, false));
		settingsEditForm.append(msgOptions);
		settingsEditForm.setCommandListener(new MainScreen());
		settingsEditForm.addCommand(backCommand);
		settingsEditForm.addCommand(saveCommand);
		editFormType=2;
		JAgent.display.setCurrent(settingsEditForm);
	}

	private static void showNotificationSettings() {
		// Seven items in the order save case 4 reads them: message sound, volume, file, vibration,
		// and then sound, volume and file for contacts coming online.
		settingsEditForm=new Form("Оповещение");
		ChoiceGroup messageOptions=new ChoiceGroup("Сообщения",ChoiceGroup.EXCLUSIVE);
		messageOptions.append("Нет",null);
		messageOptions.append("Гудок",null);
		messageOptions.append("Мелодия",null);
		messageOptions.setSelectedIndex(Preferences.getInt(PREF_SOUND_MODE, 0), true);
		settingsEditForm.append(messageOptions);
		// The interactive gauge runs from 0 to 10, and a stored volume of 5 is the default.
		Gauge gauge=new Gauge("Громкость",true,10,Preferences.getInt(PREF_SOUND_VOLUME, 5));
		settingsEditForm.append(gauge);
		TextField field=new TextField("Имя файла", Preferences.getString(PREF_SOUND_FILE, "message.wav"),20,TextField.ANY);
		settingsEditForm.append(field);
		ChoiceGroup vibroOptions=new ChoiceGroup("Вибрация",ChoiceGroup.EXCLUSIVE);
		vibroOptions.append("Нет",null);
		vibroOptions.append("Да",null);
		vibroOptions.append("Если блокирован",null);
		vibroOptions.setSelectedIndex(Preferences.getInt(PREF_VIBRO_MODE, 0), true);
		settingsEditForm.append(vibroOptions);
		ChoiceGroup alarmOptions=new ChoiceGroup("Подключение контакта",ChoiceGroup.EXCLUSIVE);
		alarmOptions.append("Нет",null);
		alarmOptions.append("Гудок",null);
		alarmOptions.append("Мелодия",null);
		alarmOptions.setSelectedIndex(Preferences.getInt(PREF_CONTACT_SOUND_MODE, 0), true);
		settingsEditForm.append(alarmOptions);
		gauge=new Gauge("Громкость",true,10,Preferences.getInt(PREF_CONTACT_SOUND_VOLUME, 5));
		settingsEditForm.append(gauge);
		field=new TextField("Имя файла", Preferences.getString(PREF_CONTACT_SOUND_FILE, "online.wav"),20,TextField.ANY);
		settingsEditForm.append(field);
		settingsEditForm.setCommandListener(new MainScreen());
		settingsEditForm.addCommand(backCommand);
		settingsEditForm.addCommand(saveCommand);
		editFormType=4;
		JAgent.display.setCurrent(settingsEditForm);
	}

    private static void showEmpty() {

		}

    private static void showKeyEditor(int editItem) {
		// An index of 0 or more shows the action list. Each row key is the action's index in
		// actionNames, which is the number stored in keyActions.
		if (editItem>=0) {
			actionsForm=new MessageCanvas("Действия",false);
			for(int i=0; i<actionNames.length; i++) {
				actionsForm.addText(actionNames[i], i);
			}
			keyEditIndex=editItem;
		} else {
			actionsForm=new MessageCanvas("Клавиши",false);
			// Rows 0 to 6 are the keyActions slots for *, 0, #, 1, 3, 7 and 9. The row key is the
			// slot, so selecting a row opens the actions for it.
			actionsForm.addText("*: "+actionNames[MessageCanvas.keyActions[HOTKEY_STAR]], HOTKEY_STAR);
			// Each row shows the name of the action bound to that slot, looked up through
			// keyActions.
			actionsForm.addText("0: "+actionNames[MessageCanvas.keyActions[HOTKEY_NUM0]], HOTKEY_NUM0);
			actionsForm.addText("#: "+actionNames[MessageCanvas.keyActions[HOTKEY_POUND]], HOTKEY_POUND);
			actionsForm.addText("1: "+actionNames[MessageCanvas.keyActions[HOTKEY_NUM1]], HOTKEY_NUM1);
			actionsForm.addText("3: "+actionNames[MessageCanvas.keyActions[HOTKEY_NUM3]], HOTKEY_NUM3);
			actionsForm.addText("7: "+actionNames[MessageCanvas.keyActions[HOTKEY_NUM7]], HOTKEY_NUM7);
			actionsForm.addText("9: "+actionNames[MessageCanvas.keyActions[6]], 6);
			// The key list always resets keyEditIndex, so commandAction treats the next select as
			// picking a slot.
			keyEditIndex=-1;
		}
		actionsForm.setCommandListener(new MainScreen());
		actionsForm.addCommand(backCommand);
		actionsForm.setLeftCommand(selectCommand);
		actionsForm.activateDefault();
	}
    
    /**
     * Runs the action bound to keyActions[key]. The numbers are actionNames positions, and 0 ("Нет")
     * or an unknown value does nothing.
     */
    public static void runAction(int key) {
    	// Each case uses the action number from actionNames order: 1 main menu, 2 contact list, 3
    	// settings, 4 fullscreen, 5 offline contacts, 6 silent mode, 7 profile, 8 lock.
    	switch(MessageCanvas.keyActions[key]) { // key - индекс клавиши
		case 2: showContactList(false); break;
		case 3: showSettings(); break;
		// Only the stored setting flips. An existing contact-list canvas keeps the mode it was
		// created with until it is built again.
		case 4: Preferences.setBoolean(PREF_FULLSCREEN, !Preferences.getBoolean(PREF_FULLSCREEN, false)); break;
		// The list is rebuilt at once so the change in hiding offline contacts shows right away.
		case 5: Preferences.setBoolean(PREF_ONLY_ONLINE, !(Preferences.getBoolean(PREF_ONLY_ONLINE, false))); showContactList(false); break;
		case 6: silentMode=!silentMode; break;
		// Does nothing until a contact has been chosen.
		case 7: if (currentContact!=null) { MessageHandler.sendEmailSearch(currentContact.email); } break;
		case 8: ProgressBar.lock(); break;
		case 1: MainScreen.showMainMenu(); break;
		}

	}
	private static void showEmotions() {
		// A new picker is built on every call, one row per smiley image keyed by its index. An
		// exception leaves the rows added so far.
		emotionList=new EmotionList("Эмоции");
		emotionList.setCommandListener(new MainScreen());
		emotionList.addCommand(backCommand);
		emotionList.setLeftCommand(selectCommand);
		try {
		for(int i=0; i<MessageCanvas.smileImages.length; i++) {
			emotionList.addImageItem(MessageCanvas.smileImages[i], null, i);
		} } catch (Exception e) {
		}
		emotionList.activateDefault();
	}

	
	/**
	 * menuType 0 is the history menu and 1 the scope list. Only action 1 does anything. On the
	 * scope list, key 0 clears this contact, 1 every other contact, and 2 all contacts.
	 */
	public void choiceMade(int menuType, int action, int key, String text) {
		if (menuType==0) {
			if (action==1) {
				new ChoiceList(1, JAgent.display, new MainScreen(), "Очистить", clearScopeItems, null, 0);
			}
		} else if (menuType==1) {
			if (action==1) {
				switch (key) {
					case 0:
						synchronized(currentContact) {
							// Contacts with the unread flag keep their messages.
							if (!currentContact.unread)
								currentContact.history.removeAllElements();
						}
						// Clearing happens under the contact's lock, the same lock getContactImage
						// takes.
						break;
					case 1:
						// The lock on the contacts vector keeps it from changing while every
						// contact is visited. Contacts with unread messages and the current
						// contact keep their history.
						synchronized(ContactManager.contacts) {
							for(int i=0; i<ContactManager.contactCount(); i++) {
								Contact contact=ContactManager.contactAt(i);
								if ((!contact.unread)&&(contact!=currentContact))
									contact.history.removeAllElements();
							}
						}
						break;
					case 2:
						// Same walk as above but the current contact is included. Contacts with
						// unread messages still keep theirs.
						synchronized(ContactManager.contacts) {
							for(int i=0; i<ContactManager.contactCount(); i++) {
								Contact contact=ContactManager.contactAt(i);
								if (!contact.unread)
									contact.history.removeAllElements();
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * The single label of the history menu opened from the contact menu. Its action 1 leads to the
	 * scope list.
	 */
	public final String[] clearCommands={ "Очистить" };
	/**
	 * The order matters: positions 0 to 2 are the keys choiceMade switches on.
	 */
	public final String[] clearScopeItems={ "Только этого", "Всех кроме этого", "Всех" };

}
