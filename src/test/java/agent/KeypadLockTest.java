/*
 * Turns on the date on the splash and checks that it is drawn, then locks the keypad with the
 * pound key. While locked, an arriving message is counted on the splash. The lock must survive a
 * short press of pound, and the message count must be zero after unlocking. The private `messages`
 * and `dirtyRegion` fields are read by reflection.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class KeypadLockTest {
	/** The splash drawn into an image, as its pixels. */
	static int[] splash() {
		ProgressBar bar = ProgressBar.getInstance();
		// The splash is painted off screen at its own size, so different pixels can only come from
		// different drawing.
		Image image = Image.createImage(bar.getWidth(), bar.getHeight());
		bar.paint(image.getGraphics());
		int[] pixels = new int[bar.getWidth() * bar.getHeight()];
		// The scan length equals the width, so each row of pixels lands directly after the one
		// before it in the array.
		image.getRGB(pixels, 0, bar.getWidth(), 0, 0, bar.getWidth(), bar.getHeight());
		return pixels;
	}

	@Test
	public void locksCountsMessagesAndUnlocksOnHeldPound() throws Exception {
		Harness.login("alice@mail.ru", "alice123");
		Harness.command("Меню");
		Form form = Harness.settings("Интерфейс");
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true); // дата на заставке
		Harness.saveSettings();
		// Restarting makes the saved setting load, which assertTrue on showDate then confirms.
		Harness.restart();
		assertTrue(ProgressBar.showDate);
		int[] withDate = splash();
		// Drawing again with the date off must change some pixels; the flag is then set back for
		// the steps below.
		ProgressBar.showDate = false;
		assertFalse(java.util.Arrays.equals(withDate, splash()));
		ProgressBar.showDate = true;

		Harness.connect();
		// Key presses go to the contact list canvas directly, as in the other tests.
		MainScreen.contactListForm.keyPressed(MessageCanvas.KEY_POUND); // bound to Блокировка
		Harness.await(() -> Harness.current() == ProgressBar.getInstance() && ProgressBar.isLocked());
		Harness.server.command("msg bob@mail.ru alice@mail.ru привет");
		Field messages = ProgressBar.class.getDeclaredField("messages");
		messages.setAccessible(true);
		Field region = ProgressBar.class.getDeclaredField("dirtyRegion");
		region.setAccessible(true);
		// the count is drawn above the status strip, so the whole screen is to be redrawn
		Harness.await(() -> messages.getInt(null) == 1 && region.get(ProgressBar.getInstance()) == null);

		// A press followed by a release is expected to leave the lock on, even 1.5 s later.
		ProgressBar.getInstance().keyPressed('#');
		ProgressBar.getInstance().keyReleased('#');
		Thread.sleep(1500);
		assertTrue(ProgressBar.isLocked());
		// Only after this press, with no release, is the unlock awaited; the count must then be
		// back to 0.
		ProgressBar.getInstance().keyPressed('#');
		Harness.await(() -> !ProgressBar.isLocked() && Harness.current() == MainScreen.contactListForm);
		assertEquals(0, messages.getInt(null));
	}
}
