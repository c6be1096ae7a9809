/*
 * Holds one chat message, together with the static routines that build outgoing packets and parse
 * incoming ones for messages, SMS, offline messages, authorization and contact changes. Sent
 * messages go into the shared unconfirmed list and the contact's queue, and leave the list when
 * updateDeliveryStatus receives their id. An SMS is tracked on its own in lastSms until
 * reportSmsStatus. Contact add and modify requests keep their arguments in static fields that the
 * matching result handlers read back, so only one such request can be pending at a time. Incoming
 * data is bounds-checked with fits before each read.
 */
package agent;

import java.util.Vector;

public class MailMessage {
	public MailMessage() {
	}

	/**
	 * Used for a message the user sent. id is the packet sequence number that updateDeliveryStatus
	 * later matches, and status '!' marks the message as awaiting a status.
	 */
	public MailMessage(String text, int id) {
		this.text = text;
		this.id = id;
		fromSelf = true;
		status = '!';
	}

	/**
	 * Used for a received message: '?' marks an authorization request, and any other message gets
	 * a blank status.
	 */
	public MailMessage(String text, boolean authRequest) {
		this.text = text;
		status = authRequest ? '?' : ' ';
	}

	// synchronized as updateDeliveryStatus is, so a delivery status that comes at once finds the
	// message queued
	public static synchronized void sendMessage(Contact contact, String text, int flags) {
		if (text.length() == 0) {
			return;
		}
		Packet message = new Packet();
		message.command = 0x1008;
		// Layout: the flags, then email and text as strings of four bytes plus their length, then
		// a one-character string. The text part is sized by text.length(), which matches the
		// encoded string because it has one char per input char.
		message.data = new byte[4 + 4 + contact.email.length() + 4 + text.length() + 4 + 1];
		ByteCodec.writeInt(message.data, 0, flags);
		char currentLetter;
		ByteCodec.writeString(message.data, 4, contact.email);
		int i = 8 + contact.email.length();
		StringBuffer encoded = new StringBuffer();
		// characters above 0xFF are shifted down by 0x350 into the single-byte range
		for (int j = 0; j < text.length(); j++) {
			currentLetter = text.charAt(j);
			if (currentLetter > 0xFF) {
				// The shift moves, for example, U+0410 to 0xC0.
				encoded.append((char) (currentLetter - 0x350));
			} else {
				encoded.append(currentLetter);
			}
		}

		ByteCodec.writeString(message.data, i, encoded.toString());
		i += 4 + text.length();
		ByteCodec.writeString(message.data, i, " ");

		MailClient.connection.sendPacket(message);

		// message.seq is read only after sendPacket has been called, and it becomes the id that
		// the delivery status is matched on.
		MailMessage msg = new MailMessage(text, message.seq);
		msg.contact = contact;
		// With flag 8 set, the message is sent without tracking: it is neither awaited nor added
		// to the conversation.
		if ((flags & 8) == 0) {
			synchronized (unconfirmed) {
				unconfirmed.addElement(msg);
			}

			contact.enqueue(msg, false);
		}
	}

	/**
	 * Holds 32 Latin spellings, indexed by a letter's code minus 0x410 for upper case or minus
	 * 0x430 for lower case.
	 */
	static String translit[] = { "a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r",
			"s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "`", "y", "'", "e", "yu", "ya" };

	public static String transliterate(String s) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Upper-case letters use index ch - 0x410, so 'Б' gives 1 and then "B"; lower case
			// uses ch - 0x430. Ё and ё lie outside these ranges and are handled separately.
			if (ch >= 'А' && ch <= 'Я') {
				result.append(translit[ch - 0x350 - 0xC0].toUpperCase());
			} else if (ch >= 'а' && ch <= 'я') {
				result.append(translit[ch - 0x350 - 0xE0]);
			} else if (ch == 'Ё') {
				result.append("Yo");
			} else if (ch == 'ё') {
				result.append("yo");
			} else {
				result.append(ch);
			}
		}

		return result.toString();
	}

	public static synchronized void sendSms(Contact contact, String number, String text) {
		if (text.length() == 0) {
			return;
		}

		Packet message = new Packet();
		message.command = 0x1039;
		// The number gets a leading '+', so its string takes 4 + 1 + length bytes and the text
		// starts at 9 + length.
		message.data = new byte[4 + 4 + 1 + number.length() + 4 + text.length()];
		ByteCodec.writeInt(message.data, 0, 0);
		ByteCodec.writeString(message.data, 4, "+" + number);
		int i = 9 + number.length();
		ByteCodec.writeString(message.data, i, text);
		MailClient.connection.sendPacket(message);

		// Only the latest SMS is tracked; sending another one replaces it.
		lastSms = new MailMessage(text, message.seq);
	}

	/**
	 * Compares length with data.length - offset instead of adding offset and length, so a huge
	 * length read from a packet cannot overflow the sum and pass the check.
	 */
	private static boolean fits(byte[] data, int offset, int length) {
		return data != null && offset >= 0 && length >= 0 && offset <= data.length
				&& length <= data.length - offset;
	}

	public static void receive(byte[] data) {
		// Twelve bytes cover the id, the flags and the sender length; each later field is checked
		// before it is read.
		if (!fits(data, 0, 12)) {
			return;
		}
		int messageId = ByteCodec.readInt(data, 0);

		int i = 4;
		int messageFlags = ByteCodec.readInt(data, i);
		i += 4;

		// sender email
		int length = ByteCodec.readInt(data, i);
		i += 4;
		if (!fits(data, i, length)) {
			return;
		}
		String sender = ByteCodec.readString(data, i, length);
		i += length;

		// message body
		if (!fits(data, i, 4)) {
			return;
		}
		length = ByteCodec.readInt(data, i);
		i += 4;
		if (!fits(data, i, length)) {
			return;
		}
		String text = ByteCodec.readString(data, i, length);

		// When flag 4 is clear, a reply packet carrying the sender and the message id is sent
		// back.
		if ((messageFlags & 0x0004) == 0) {
			Packet reply = new Packet();
			reply.command = 0x1011;
			reply.data = new byte[4 + sender.length() + 4];

			ByteCodec.writeString(reply.data, 0, sender);
			ByteCodec.writeInt(reply.data, 4 + sender.length(), messageId);

			MailClient.connection.sendPacket(reply);
		}

		// When flag 0x400 is clear the packet carries a message to queue. When it is set, only the
		// sender's statusTime is updated and the open message screen or contact list is redrawn.
		if ((messageFlags & 0x0400) == 0) {
			MailMessage msg = new MailMessage(text, (messageFlags & 0x8) != 0);
			Contact contact = ContactManager.findContact(sender);
			if (contact == null) {
				// A sender without an '@' after its first character gets no new contact, and a
				// sender with no '@' at all is shown as an alert instead.
				if (sender.indexOf('@') > 0) {
					contact = ContactManager.addContact(sender);
				}
			}
			msg.time = ByteCodec.now();
			if (contact != null) {
				contact.enqueue(msg, true);
			}
			if (sender.indexOf('@') < 0) {
				MainScreen.showAlert(sender, text);
			}
		} else {
			Contact contact = ContactManager.findContact(sender);
			if (contact != null) {
				contact.statusTime = System.currentTimeMillis();
				try {
					if ((JAgent.display.getCurrent() == MainScreen.messagesForm)
							&& (MainScreen.currentContact == contact)) {
						MainScreen.showMessages(true);
					} else if (JAgent.display.getCurrent() == MainScreen.contactListForm) {
						MainScreen.showContactList(true);
					}
				} catch (Exception e) {
					MainScreen.showMainMenu();
				}
			}
		}
	}

	/**
	 * Each sent message leaves the unconfirmed list when its first status arrives; 0 marks it
	 * delivered, 0x8006 '#', anything else 'X'.
	 */
	public static synchronized void updateDeliveryStatus(int id, int status) {
		synchronized (unconfirmed) {
			for (int i = 0; i < unconfirmed.size(); i++) {
				MailMessage current = (MailMessage) unconfirmed.elementAt(i);
				if (current.id == id) {
					switch (status) {
					case 0:
						current.status = ' ';
						break;
					case 0x8006:
						current.status = '#';
						break;
					default:
						current.status = 'X';
					}
					// The loop breaks right after the removal, so the shifted indices are never
					// used.
					unconfirmed.removeElementAt(i);
					if (JAgent.display.getCurrent() == MainScreen.messagesForm
							&& MainScreen.currentContact == current.contact) {
						MainScreen.showMessages(true);
					}
					break;
				}
			}
		}
	}

	// synchronized as sendSms is, so a status that comes at once finds lastSms set
	public static synchronized void reportSmsStatus(int status) {
		// Without a pending SMS the status is dropped; after the alert lastSms is cleared, so a
		// second status for the same SMS is ignored.
		if (lastSms == null) {
			return;
		}
		MainScreen.showAlert("Статус отправки СМС", lastSms.text + "\n\nСтатус: " + status);
		lastSms = null;
	}

	private static String greeting = "Здравствуйте, это ";
	private static String invitation = "Пожалуйста, добавьте меня в список Ваших контактов.";

	public static synchronized void receiveOfflineMessage(byte[] data) {
		int i;
		int flags = 0;
		if (!fits(data, 0, 12)) {
			return;
		}
		// Bytes 0 to 7 are copied back unchanged in the reply below; the text length sits at 8 and
		// the text starts at 12.
		int textLength = ByteCodec.readInt(data, 8);
		if (!fits(data, 12, textLength)) {
			return;
		}
		String text = ByteCodec.readString(data, 12, textLength);
		String line = null;
		String from = new String();
		String boundary = new String();
		int prev = 0;
		try {
			// header lines up to an empty one, then the body up to the boundary
			do {
				i = text.indexOf('\n', prev);
				line = text.substring(prev, i);
				prev = i + 1;
				i = line.indexOf(':');
				if (i > 0) {
					String key = line.substring(0, i);
					if (key.compareTo("From") == 0) {
						from = line.substring(i + 2);
					} else if (key.compareTo("X-MRIM-Flags") == 0) {
						flags = Integer.parseInt(line.substring(i + 2), 16);
					} else if (key.compareTo("Boundary") == 0) {
						boundary = line.substring(i + 2);
					}
				}
			} while (line.length() != 0);
			// The body runs from just after the empty line to two characters before the boundary
			// text.
			line = text.substring(prev, text.indexOf(boundary, prev) - 2);
		} catch (Exception e) {
		}
		MailMessage msg = new MailMessage(line, (flags & 0x00000008) != 0);
		Contact contact = ContactManager.findContact(from);
		// Unlike receive, this adds the sender as a contact whether or not it holds an '@'.
		if (contact == null) {
			contact = ContactManager.addContact(from);
		}
		contact.enqueue(msg, true);
		Packet reply = new Packet();
		reply.command = 0x101E;
		reply.data = new byte[8];
		for (i = 0; i < 8; i++) {
			reply.data[i] = data[i];
		}
		MailClient.connection.sendPacket(reply);
	}

	public static void authorize() {
		Packet p = new Packet(0x1020);
		p.data = new byte[4 + MainScreen.currentContact.email.length()];
		ByteCodec.writeString(p.data, 0, MainScreen.currentContact.email);
		MailClient.connection.sendPacket(p);

		// Clears the top eight bits of serverFlags and keeps the low 24.
		MainScreen.currentContact.serverFlags &= 0xFFFFFF;
	}

	public static void setPresence(int status) {
		Packet request = new Packet(0x1022);

		request.data = new byte[4];
		// The status is stored before the online check, so it is kept even when only a connection
		// is started.
		MailClient.presenceStatus = status;

		if (MailClient.isOnline()) {
			// Status 3 is sent as invisible (0x80000001), as the login sends it; presenceStatus
			// itself keeps 3.
			if (status == 3) {
				status = 0x80000001;
			}
			ByteCodec.writeInt(request.data, 0, status);

			MailClient.connection.sendPacket(request);
			MainScreen.showMainMenu();
		} else {
			MailClient.connect();
		}
	}

	private static String requestContact = null;
	private static String requestValue = null;
	private static int requestGroupId = 0;
	private static int requestAction = 0;

	/**
	 * Writes the int 2, then the nickname (with "USER" as the default), then the greeting text
	 * into a byte block and returns it encoded with Codec. The buffer size counts the two strings
	 * in the reverse order of writing, which gives the same total.
	 */
	public static String authorizationText() {
		String nick = ByteCodec.getProperty(MailClient.properties, "MRIM.NICKNAME", "USER");
		String text = greeting + nick + " [" + MainScreen.accountName + "]. "
				+ invitation;

		byte[] data = new byte[4 + 4 + text.length() + 4 + nick.length()];
		ByteCodec.writeInt(data, 0, 2);
		int i = 4;

		i += 4 + ByteCodec.writeString(data, i, nick);
		i += 4 + ByteCodec.writeString(data, i, text);

		return Codec.encode(data);
	}

	public static void sendAddContact(int action, int groupId, String login,
			String name, boolean resend) {
		// While presenceStatus is 0, no request is sent and the stored request fields keep their
		// old values.
		if (MailClient.presenceStatus == 0) {
			return;
		}

		ProgressBar.beginRequest();
		Packet msg = new Packet(0x1019);
		String authText = MailMessage.authorizationText();
		// Layout: action, group id, login, name, an empty string and the authorization text, with
		// each string taking four bytes plus its length.
		msg.data = new byte[4 + 4 + 4 + login.length() + 4 + name.length() + 4 + 4
				+ authText.length()];

		ByteCodec.writeInt(msg.data, 0, action);
		ByteCodec.writeInt(msg.data, 4, groupId);
		int i = 8;
		i += 4 + ByteCodec.writeString(msg.data, i, login);
		i += 4 + ByteCodec.writeString(msg.data, i, name);
		i += 4 + ByteCodec.writeString(msg.data, i, "");
		ByteCodec.writeString(msg.data, i, authText);

		// Request details are kept for onAddContactResult or onModifyContactResult, before the
		// request goes out, as its answer may come at once; only one request can be pending, and a
		// new one overwrites them.
		requestContact = login;
		requestValue = name;
		requestGroupId = groupId;
		requestAction = action;
		MailClient.connection.sendPacket(msg);
	}

	/**
	 * Codes 1 to 6 have texts, and any other code gives an empty string.
	 */
	private static String errorText(int error) {
		String s = new String();
		switch (error) {
		case 1:
			s = "Переданные данные были некорректны";
			break;
		case 2:
			s = "Произошла внутренняя ошибка сервера";
			break;
		case 3:
			s = "Пользователь не существует";
			break;
		case 4:
			s = "Некорректное имя пользователя";
			break;
		case 5:
			s = "Уже есть в контакт-листе";
			break;
		case 6:
			s = "Не больше 20-ти групп";
		}

		return s;
	}

	public static void onAddContactResult(int status, int contactId) {
		String s = errorText(status);
		if (status != 0) {
			MainScreen.showAlert("Ошибка запроса", requestContact + ": " + s);
		} else {
			Contact contact = null;
			try {
				// Action 0 adds a contact, reusing an existing entry with the same email, with the
				// returned id; action 2 adds a group with the returned id.
				if (requestAction == 0) {
					contact = ContactManager.findContact(requestContact);
					if (contact == null) {
						contact = new Contact(contactId);
						ContactManager.contacts.addElement(contact);
					}
					contact.id = contactId;
					contact.email = requestContact;
					contact.nick = requestValue;
					contact.status = 0;
					contact.serverFlags = 1;
					contact.groupId = ContactManager.GROUP_PENDING;
				} else if (requestAction == 2) {
					ContactManager.groups.addElement(new Group(contactId,
							0, requestContact));
				}
			} catch (Exception e) {
			}
			// A pending result screen takes precedence over the contact list.
			if (MessageHandler.resultScreen != null) {
				MessageHandler.showResult();
			} else {
				MainScreen.showContactList(false);
			}
		}
	}

	public static void sendModifyContact(int contactId, int action, int groupId,
			String login, String name) {
		if (MailClient.presenceStatus == 0) {
			return;
		}

		ProgressBar.beginRequest();
		Packet msg = new Packet(0x101B);
		// Layout: contact id, action, group id, login, name and an empty string.
		msg.data = new byte[4 + 4 + 4 + login.length() + 4 + name.length() + 4
				+ 4];

		ByteCodec.writeInt(msg.data, 0, contactId);
		ByteCodec.writeInt(msg.data, 4, action);
		ByteCodec.writeInt(msg.data, 8, groupId);
		int i = 12;
		i += 4 + ByteCodec.writeString(msg.data, i, login);
		i += 4 + ByteCodec.writeString(msg.data, i, name);
		ByteCodec.writeString(msg.data, i, new String());

		requestContact = login;
		requestValue = name;
		requestGroupId = groupId;
		requestAction = action;
		MailClient.connection.sendPacket(msg);
	}

	/**
	 * When the flag is clear it is sent as the action; when it is set, action 0 is sent, which
	 * onModifyContactResult treats as a plain update that resets flags to 0. For example, flags 0
	 * and flag 4 send 4 and end with flags 4; toggling again sends 0 and clears every flag.
	 */
	public static void toggleFlag(int flag) {
		int action = 0;
		if ((MainScreen.currentContact.flags & flag) == 0) {
			action = flag;
		}
		sendModifyContact(MainScreen.currentContact.id, action, MainScreen.currentContact.groupId,
				MainScreen.currentContact.email, MainScreen.currentContact.nick);
	}

	public static void onModifyContactResult(int status) {
		String s = errorText(status);
		if (status != 0) {
			MainScreen.showAlert("Ошибка запроса", requestContact + ": " + s);
		} else {
			// Every branch acts on MainScreen.currentContact, so that must still be the contact
			// the request was made for.
			if (requestAction == 0) {
				MainScreen.currentContact.nick = requestValue;
				MainScreen.currentContact.groupId = requestGroupId;
				MainScreen.currentContact.flags = 0;
				if (ContactManager.hiddenContacts.contains(MainScreen.currentContact)) {
					ContactManager.hiddenContacts.removeElement(MainScreen.currentContact);
					ContactManager.contacts.addElement(MainScreen.currentContact);
				}
			} else if (requestAction == 1) {
				MainScreen.currentContact.clear();
				ContactManager.contacts.removeElement(MainScreen.currentContact);
				ContactManager.hiddenContacts.removeElement(MainScreen.currentContact);
			} else if (requestAction == 4) {
				MainScreen.currentContact.flags += 4;
			} else if (requestAction == 8) {
				MainScreen.currentContact.flags += 8;
			} else if (requestAction == 0x10) {
				MainScreen.currentContact.flags += 0x10;
				ContactManager.contacts.removeElement(MainScreen.currentContact);
				ContactManager.hiddenContacts.addElement(MainScreen.currentContact);
			}

			// bit 2 marks a group request
			if ((requestAction & 2) != 0) {
				// Actions 2 and 3 match none of the contact branches. After subtracting 2, a
				// result of 0 renames currentGroup to the requested name and 1 removes it.
				requestAction -= 2;
				if (requestAction == 0) {
					MainScreen.currentGroup.name = requestContact;
				} else if (requestAction == 1) {
					ContactManager.groups.removeElement(MainScreen.currentGroup);
				}
			}

			// A queued follow-up action runs instead of the return to the contact list.
			if (MainScreen.pendingAction != 0) {
				MainScreen.runAction(MainScreen.pendingAction);
			} else {
				MainScreen.showContactList(false);
			}
		}
	}

	/**
	 * Holds the one SMS awaiting a status, or null.
	 */
	static MailMessage lastSms = null;

	int id = 0;
	Contact contact = null;
	String text = new String();
	/**
	 * '!' means awaiting status, '?' an authorization request, ' ' plain or delivered, '#' status
	 * 0x8006, and 'X' any other status.
	 */
	char status = ' ';
	boolean fromSelf = false;

	/**
	 * Set from ByteCodec.now() in receive.
	 */
	String time = new String();

	/**
	 * Holds sent messages awaiting a status; every access in this class locks the vector.
	 */
	static Vector unconfirmed = new Vector();
}
