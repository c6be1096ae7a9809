/*
 * Drives a chat end to end against the test server. It receives a message with an emoticon, copies
 * it, sees the typing notice and replies with the copied text plus a picked emoticon. It checks
 * the typing event and the sent line on the server, then that an unknown sender is added as an
 * unread contact in the temporary group.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import server.MailServer;

public class ChatTest {
	/** H:MM now. */
	static String clock() {
		Calendar now = Calendar.getInstance();
		// Minutes zero-padded, matching ByteCodec.now.
		return String.format("%d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	/** Whether row is who's heading, stamped with the clock as it was read before or as it is now. */
	static boolean stamped(String row, String who, String before) {
		// Either clock is accepted, since the minute may roll over between reading it and the app
		// stamping the row.
		return Arrays.asList(who + "(" + before + "): ", who + "(" + clock() + "): ").contains(row);
	}

	@Test
	public void receiveCopyTypingPasteEmoticonSendAndUnknownSender() throws Exception {
		// a zone in which it is a minute past the hour, so the times need the minutes' leading zero
		TimeZone.setDefault(new SimpleTimeZone((int) (61 - System.currentTimeMillis() / 60000 % 60) % 60 * 60000, "test"));
		MailServer server = Harness.login("alice@mail.ru", "alice123");
		Harness.command("Меню");
		// Field 5 of the interface settings holds the chat options, selected by index.
		ChoiceGroup chat = (ChoiceGroup) Harness.settings("Интерфейс").get(5);
		chat.setSelectedIndex(1, true); // показывать смайлы
		chat.setSelectedIndex(3, true); // отправлять "Вам пишут"
		Harness.saveSettings();
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);

		String before = clock();
		// The emoticon code inside the text is rendered as an image, leaving "Привет " as the
		// row's text.
		server.command("msg bob@mail.ru alice@mail.ru Привет ):-("); // holds :-( too, which no later heading may take
		Harness.await(() -> server.log.contains("alice@mail.ru received from bob@mail.ru message 1")
				&& Harness.icon(MainScreen.contactListForm, 1) == MainScreen.statusIcons[5]);
		Harness.menu(MainScreen.contactListForm, "Боб");
		Harness.await(() -> Harness.current() == MainScreen.messagesForm);
		List<String> rows = Harness.rows(MainScreen.messagesForm);
		assertTrue(rows.get(0), stamped(rows.get(0), "Боб", before));
		assertEquals("Привет ", rows.get(1));
		// Part 0 is the text and part 1 the emoticon image.
		assertTrue(((MessageItem) MainScreen.messagesForm.items.elementAt(1)).parts.elementAt(1) instanceof Image);
		// The copied text is pasted into the reply box later.
		Harness.command("Копировать");

		server.command("typing bob@mail.ru alice@mail.ru");
		// The typing notice from the peer puts statusIcons[10] at the start of the chat header.
		Harness.await(() -> Harness.current() == MainScreen.messagesForm
				&& MainScreen.messagesForm.headerItem.parts.elementAt(0) == MainScreen.statusIcons[10]);

		Harness.command("Ответ");
		Harness.await(() -> Harness.current() instanceof TextBox);
		TextBox box = (TextBox) Harness.current();
		assertEquals("Для Боб", box.getTitle());
		// The reply box takes at most 300 characters.
		assertEquals(300, box.getMaxSize());
		// The pause plus the await covers the 10 s before the app sends its own typing notice.
		Thread.sleep(9000); // the typing notice goes 10 s after the box opens
		Harness.await(() -> server.log.contains("alice@mail.ru -> bob@mail.ru: (typing)"));

		Harness.command("Вставить");
		Harness.command("Эмоции");
		Harness.await(() -> Harness.current() instanceof EmotionList);
		EmotionList emotions = (EmotionList) Harness.current();
		emotions.setFocus(1);
		emotions.keyPressed(emotions.getKeyCode(Canvas.FIRE));
		Harness.await(() -> Harness.current() == box);
		// The paste adds the copied text, and the picker's row 1 appends ";)".
		assertEquals("Привет ):-(;)", box.getString());

		// Read before sending so the "Я" heading can match either minute.
		String sent = clock();
		Harness.command("Ответ");
		Harness.await(() -> server.log.contains("alice@mail.ru -> bob@mail.ru: Привет ):-(;)"));
		Harness.await(() -> Harness.current() == MainScreen.messagesForm
				&& Harness.rows(MainScreen.messagesForm).stream().anyMatch(r -> stamped(r, "Я", sent)));

		// A sender not in the list is added as a contact with the unread mark set.
		server.command("msg dave@mail.ru alice@mail.ru Кто это?");
		Harness.await(() -> ContactManager.findContact("dave@mail.ru") != null
				&& ContactManager.findContact("dave@mail.ru").unread);
		Harness.command("Назад");
		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		rows = Harness.rows(MainScreen.contactListForm);
		// The new contact is listed right under the temporary group heading, whose count is 1.
		assertEquals("dave@mail.ru", rows.get(rows.indexOf("Временные(1)") + 1));
	}
}
