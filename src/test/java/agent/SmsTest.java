/*
 * Drives the SMS form against the test mail server and checks both the line the server logs and
 * the status alert the client shows. send fills whichever form becomes current, and sent waits
 * first for the server's log line, then for the status alert, and dismisses it. The test uses the
 * pair three times: for a typed number with a plus, for a typed number starting with 8, and for a
 * contact's stored number.
 */
package agent;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.MailServer;

public class SmsTest {
	static Form send(String number, String text) throws Exception {
		// The form appears only after the СМС command has been handled, so the test waits for it
		// instead of reading it at once.
		Harness.await(() -> Harness.current() instanceof Form);
		Form form = (Form) Harness.current();
		// A null number leaves item 0 untouched, which the contact case needs because there item 0
		// is a ChoiceGroup of the contact's numbers, not a TextField.
		if (number != null) {
			((TextField) form.get(0)).setString(number);
		}
		((TextField) form.get(1)).setString(text);
		return form;
	}

	static void sent(MailServer server, String line) throws Exception {
		// Every case must reach the server as +79001234567, whatever form the number was typed or
		// stored in.
		Harness.await(() -> server.log.contains("SMS from alice@mail.ru to +79001234567: " + line));
		Harness.await(() -> Harness.current() instanceof Alert
				&& ((Alert) Harness.current()).getTitle().equals("Статус отправки СМС"));
		// The alert shows the sent text, a blank line and the status the server answered, which is
		// 1 for a number it accepts.
		assertEquals(line + "\n\nСтатус: 1", ((Alert) Harness.current()).getString());
		Harness.command("OK");
	}

	@Test
	public void typedNumbersAreNormalisedTranslitAndContactNumbers() throws Exception {
		MailServer server = Harness.login("alice@mail.ru", "alice123");
		Harness.command("СМС");
		Form form = send("+79001234567", "Привет");
		Harness.command("Транслит");
		// Транслит replaces the Cyrillic text in the field with Latin letters, so Привет becomes
		// Privet.
		assertEquals("Privet", ((TextField) form.get(1)).getString());
		Harness.command("Ответ");
		sent(server, "Privet");

		Harness.await(() -> Harness.current() == MainScreen.contactListForm);
		Harness.command("СМС");
		// 89001234567 has no plus and starts with 8, yet the server must log +79001234567, so the
		// client rewrites the leading 8 as +7 before sending.
		send("89001234567", "Vtoroe");
		Harness.command("Ответ");
		sent(server, "Vtoroe");

		Harness.contactMenu("Боб", "СМС");
		form = send(null, "Bobu");
		ChoiceGroup numbers = (ChoiceGroup) form.get(0);
		assertEquals(1, numbers.size());
		// Боб's single number is listed without the plus, and it still has to arrive at the server
		// as +79001234567.
		assertEquals("79001234567", numbers.getString(0));
		Harness.command("Ответ");
		sent(server, "Bobu");
	}
}
