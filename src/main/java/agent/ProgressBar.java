package agent;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.settings.Preferences;

/**
 * A single shared canvas shows a splash screen with a status line and progress strip along the
 * bottom. Its state is static and read by paint. Every setter queues a repaint through the
 * display's serial queue, so run and then paint happen on the UI thread.
 */
public class ProgressBar extends Canvas implements Runnable {

    private static ProgressBar instance;
	private static String status = new String("");
    private static int height, width;
	/**
	 * For non-negative input this stays in 0..100 and gives the filled share of the bottom strip's
	 * width.
	 */
	private static int progress = 0;
    private static final Font font = Font.getDefaultFont();
    private static final int fontHeight = font.getHeight();
    private static boolean screenLocked = false;
    public static boolean isPressed = false;
    public static boolean debug = false;
    public static boolean showDate = false;
    public static Image splash = null;
    private static String version = new String("");
    private static boolean isPressing = false;
    private static int messages = 0;
    private static Timer longPress;
    private static Timer pinger;
    /**
     * The repaint area as x, y, width, height, or null for the whole canvas. Each request
     * overwrites it, so if two requests are queued before run, both runs use the latest one.
     */
    private int[] dirtyRegion; // x, y, width, height

    static {
        // The instance is built before the size fields are read from it. These cached sizes place
        // the status strip for repaints made before the first paint.
        instance = new ProgressBar();
        height = instance.getHeight();
        width = instance.getWidth();
        try {
            // If the resource fails to load, splash stays null and paint draws the title text
            // instead.
            splash = Image.createImage("/res/splash.png");
        } catch (IOException e) {
        }
        // JAgent.instance must already exist when this class first loads, because the version is
        // read here.
        version = JAgent.instance.getAppProperty("MIDlet-Version");
    }

    public static ProgressBar getInstance() {
        return instance;
    }

    public static void setStatus(String status) {
        // A null status becomes an empty string so paint can always draw it. Any other status is
        // trimmed.
        ProgressBar.status = status == null ? new String("") : status.trim();
        instance.requestRepaint();
    }

    public static void setProgress(int progress) {
        // Examples: 250 gives 50, 200 gives 100 (a nonzero multiple of 100 shows a full bar), 0
        // gives 0, and 99 gives 99.
        ProgressBar.progress = (progress != 0) & (progress % 100 == 0) ? 100 : progress % 100;
        instance.requestRepaint();
    }
	
	public static boolean isLocked() {
		return screenLocked;
	}

    public void requestRepaint() {
        // Marks only the bottom strip, the full width by fontHeight + 2 pixels, where the status
        // text and bar are drawn.
        dirtyRegion = new int[]{0, height - fontHeight - 2, width, fontHeight + 2};
        JAgent.display.callSerially(this);
    }

    public void requestFullRepaint() {
        dirtyRegion = null;
        JAgent.display.callSerially(this);
    }

    public void run() {
		// The length check falls back to a full repaint if the region holds fewer than four
		// values.
		if (dirtyRegion == null)
            repaint();
		else if (dirtyRegion.length >= 4)
			repaint(dirtyRegion[0], dirtyRegion[1], dirtyRegion[2],
					dirtyRegion[3]);
		else
            repaint();
    }

    protected void paint(Graphics g) {
        // Sizes are read again on each paint, so the cached fields follow any change in canvas
        // size.
        width = getWidth();
        height = getHeight();
        //! draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        //! draw splash, counters and version
        if (g.getClipY() < height - fontHeight - 2) {
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (splash != null) {
                g.drawImage(splash, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawString("jMailAgent", width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (ProgressBar.debug) {
                g.drawString(SessionCleaner.sessionSent + "  " + SessionCleaner.sessionReceived, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
            }
            if (messages > 0) {
                g.drawString("Сообщений: " + messages, width / 2, height - fontHeight - 4, Graphics.HCENTER | Graphics.BASELINE);
            }
            g.setColor(0xff0000);
            g.drawString("Версия " + version, width / 2, fontHeight * 2 + 2, Graphics.HCENTER | Graphics.BASELINE);
            if (showDate) {
                g.drawString(ByteCodec.date() + " " + ByteCodec.now(), width / 2, fontHeight * 3 + 4, Graphics.HCENTER | Graphics.BASELINE);
            }
            //! draw border
            g.setFont(font);
            g.setColor(0x6666bb);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(0, height - fontHeight - 3, width, height - fontHeight - 3);
        }
        //! paint progress bar
        final int progressWidth = progress * width / 100;
        g.setFont(font);
        g.setColor(0xff0000);
        g.drawString(status, width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        if (progressWidth > 0) {
			// Clipping to the filled part and drawing the status again in black makes the text
			// black over the bar and red over the unfilled part.
			g.setClip(0, getHeight() - fontHeight - 2, progressWidth,
					fontHeight + 2);
            g.setColor(0x6666bb);
            g.fillRect(0, getHeight() - fontHeight - 2, progressWidth, fontHeight + 2);
            g.setColor(0x000000);
            //! draw progress text
			g.drawString(status, width / 2, height - 1, Graphics.BOTTOM
					| Graphics.HCENTER);
        }
    }

    /**
     * The status and progress setters only queue strip repaints, and setCurrent then shows the
     * canvas. With the date preference on, the pinger repaints every 20 s so the shown time stays
     * current.
     */
    public static synchronized void lock() {
        setStatus("Заблокировано");
        //! reset progress
        setProgress(0);
        //! reset messages
        messages = 0;
        //! lock the screen
        screenLocked = true;
        //! hide backlight
        JAgent.backlight.setLevel(0);
        //! show screen
        JAgent.display.setCurrent(instance);
        //! register pinger
        if (Preferences.getBoolean(MainScreen.PREF_SPLASH_DATE, false)) {
            (pinger = new Timer()).schedule(new PingTask(PingTask.ACTION_REPAINT), 20000, 20000);
        }
    }

    /**
     * The pinger is cancelled under the same preference test that lock used when it created it.
     */
    public static synchronized void unlock() {
        //! unlock screen
        screenLocked = false;
        //! reset messages
        messages = 0;
        //! unhide backlight if configured
		if (Preferences.getBoolean(MainScreen.PREF_MANUAL_HIGHLIGHT, false)) {
            JAgent.backlight.setLevel(255);
        }
        //! cancel pinger
        if (Preferences.getBoolean(MainScreen.PREF_SPLASH_DATE, false)) {
            pinger.cancel();
        }
        //! show contacts LCDUI screen
		MainScreen.showContactList(false);
    }

    //! called on each new message arrived
    public static synchronized void onMessageArrived() {
        // Arrivals are counted only while the screen is locked. Paint shows the count only when it
        // is above zero.
        if (screenLocked) {
            //! increase messages
            messages++;
			// The count always goes up while locked, but it is redrawn only when preference 51 is
			// 0. It is drawn above the status strip, so the whole screen is redrawn.
			if (Preferences.getInt(MainScreen.PREF_SOUND_MODE, 0) == 0) {
				getInstance().requestFullRepaint();
			}
		}
    }

    /**
     * Holding '#' for 1000 ms lets the timer task run the unlock action, and releasing it sooner
     * cancels the task in keyReleased. Any other key cancels a pending hold, repaints the screen
     * and lights the backlight for one second.
     */
    protected void keyPressed(int keyCode) {
        //! check if screen's locked
        if (screenLocked) {
            //! check if's #
            if (keyCode == '#') {
                //! set press flag
                isPressed = true;
                //! register #-hold timer
                (longPress = new Timer()).schedule(new PingTask(PingTask.ACTION_UNLOCK), 1000);
            } else {
                //! cancel long press pinger if any
                if (longPress != null) {
                    longPress.cancel();
                }
                isPressing = true;
                //! repaint the whole screen
				repaint();
                //! light up the backlight for a second
                JAgent.backlight.flashFor(1000);
            }
        }
    }

    /**
     * Every key release clears the flag and ends the hold timer, so a short '#' press never
     * unlocks.
     */
    protected void keyReleased(int keyCode) {
        //! reset press flag
        isPressed = false;
        //! end the #-hold timer, fired or not
        if (longPress != null) {
            longPress.cancel();
        }
    }

    /**
     * Request started!
     */
    public static synchronized void beginRequest() {
        //! show status
		setStatus("Выполнение запроса");
        //! reset progress
        setProgress(0);
        //! reset messages
        messages = 0;
        //! hide backlight
        JAgent.backlight.setLevel(0);
        //! show screen
        JAgent.display.setCurrent(instance);
    }
}
