package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ConnectTest {
	@Test
	public void connectsShowsTheListAndDisconnects() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		assertEquals(Arrays.asList("Друзья(0/1)", "Боб", "Жду авторизации(1)", "Кэрол"),
				Harness.rows(MainScreen.contactListForm));
		assertEquals("Алиса", MailClient.properties.get("MRIM.NICKNAME"));
	}
}
