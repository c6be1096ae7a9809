/*
 * Draws a scrolling list of MessageItem rows under a header row, with a scrollbar at the right
 * edge, and moves focus or scrolls in response to keys. Callers fill it with addItem or the add*
 * helpers, of which addWrappedText breaks text into rows that fit and swaps smiley codes for
 * images cut from one sheet, and then call activate() to show it. setFocus and updateVisible keep
 * focusIndex, topIndex and visibleCount consistent with row heights, and paint draws visibleCount
 * rows from topIndex. Some number keys, star and pound run MainScreen hotkeys, FIRE fires the left
 * command through the stored listener, and focus changes are reported to an EventListener. Static
 * members hold colours, the smiley images and matches shared by all canvases, and the key map kept
 * in an AccountStore.
 */
package agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.settings.Preferences;
import util.storage.AccountStore;

public class MessageCanvas extends Canvas implements Runnable {
    /**
     * Width kept free beside the rows: paint starts rows at MARGIN / 2, and the scrollbar sits in
     * the last MARGIN pixels.
     */
    public final static int MARGIN = 4;
    // Modes
    public final static int MODE_SELECT = 0;
    /**
     * In MODE_SCROLL and MODE_PAGES, up and down scroll the window instead of moving a highlighted
     * row, and no row is highlighted.
     */
    public final static int MODE_SCROLL = 1;
    /**
     * In this mode, right and left are passed to the command listener as nextCommand and
     * prevCommand.
     */
    public final static int MODE_PAGES = 2;
    /**
     * Sent to the command listener by the right and left keys in MODE_PAGES; they are not added to
     * the canvas's commands here.
     */
    static Command nextCommand = new Command("Следующий", Command.ITEM, 1);
    static Command prevCommand = new Command("Предыдущий", Command.ITEM, 1);
    public static int colorHighlight = 0xdd0000;
    public static int colorAccent = 0xdd00;
    public static int colorHeading = 0xdd;
    public static int colorNone = 0;
    public static int colorBackground = 0xffffff;
    public static int colorScrollbar = 0xffbb44;
    /**
     * One stored action number per slot; loadKeys fills it by position from the stored strings or
     * from the seven defaults.
     */
    public static int keyActions[] = new int[7];
    static Image smileImage = null;
    /**
     * Cut from the smiley sheet in row-major order; addWrappedText draws smileImages[k] for
     * smileCodes[k].
     */
    static Image[] smileImages = null;
    Vector allCommands = new Vector();
    Command leftCommand = null;
    Command rightCommand = null;
    CommandListener commandListener;
    /**
     * Rows in display order; focusIndex, topIndex and visibleCount all index into it.
     */
    Vector items = new Vector();
    EventListener listener = null;
    MessageItem headerItem;
    /**
     * focusIndex is the selected row, topIndex the first row drawn, and visibleCount how many
     * whole rows fit below the header starting at topIndex.
     */
    int focusIndex;
    int topIndex;
    int visibleCount;
    public static boolean iconRowHeight = true;
    static boolean smilesLoaded = false;
    public static int smileSize = 16;
    protected int mode = 0;
    /**
     * When true, moving past either end jumps to the other end.
     */
    protected boolean wrapAround = true;
    /**
     * Last value other than 2 passed to activate(); 1 makes each key press flash the backlight.
     */
    public int inputMode = 0;
    /**
     * Canvas size cached in the constructor; paint uses these values rather than getWidth and
     * getHeight.
     */
    protected int height = 0;
    protected int width = 0;
    /**
     * While true, key presses and repeats are ignored and activate() does nothing.
     */
    protected boolean paused = false;
    /**
     * Focus before the current key, compared in navigate to decide whether the listener is
     * notified.
     */
    private int lastFocused = 0;
    /**
     * Area for the next run(): null means the whole canvas, otherwise x, y, width and height of
     * the header strip.
     */
    private int[] repaintRect;
    /**
     * At any start position the code listed first wins, since findSmiles adds matches code by code
     * in this order and findSmileAt returns the earliest one added.
     */
    public static final String[] smileCodes = new String[]{
            ":)", ";)", ":-))", ";-P", "8-)", ":-D", "}:o)", "$-)",
            ":-'", ":-(", "8-(", ":'(", ":''()", "S:-o", "(:-o", "8-0",
            "8-[o]", "):-p", "):-(", "):-$", "):-D", ":-E", ":devil:",
            ":vampire:", ":-][", ":-|", "B-j", ":~o", "(_I_)", ":heart:",
            ":-*", ":sleepy:", ":cool:", ":viva:", ":ok:", ":yo:", ":yo2:",
            ":suxx:", ":think:", ":figu:", ":kulak:", ":fuck:"
    };
    /**
     * Shared by all canvases: {position, code index} pairs for the text last passed to findSmiles;
     * addWrappedText removes each one it draws.
     */
    private static Vector smileMatches = new Vector();

    public MessageCanvas(String header, boolean softKeys) {
        try {
            setFullScreenMode(softKeys);
            setHeader(header, null);

            focusIndex = 0;
            topIndex = 0;
            this.width = getWidth();
            this.height = getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHeaderItem(MessageItem item) {
        headerItem = item;
        // Header rows always take the scrollbar colour as their background.
        headerItem.setBackground(colorScrollbar);
    }

    public void setHeader(String title, Image image) {
        setHeaderItem(new MessageItem(image, title, 0));
    }

    public void clearHeader() {
        // paint skips a missing header, but updateVisible and requestRepaint read the header's
        // height.
        headerItem = null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWrap(boolean wrap) {
        this.wrapAround = wrap;
    }

    public void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        // Kept because keyPressed and navigate call commandAction directly, and MIDP has no getter
        // for a Displayable's listener.
        this.commandListener = commandListener;
    }

    public void clearItems() {
        try {
            items.removeAllElements();
            // focusIndex and topIndex keep their values; activate() resets the focus when it lies
            // past the new end.
            visibleCount = 0;
        } catch (Exception e) {
        }
    }

    public void addItem(MessageItem item) {
        items.addElement(item);
    }

    public void addItemWithImage(int background, Image img, String text, int key) {
        MessageItem item = new MessageItem(img, text, key);
        item.setBackground(background);
        items.addElement(item);
    }

    public void addImageItem(Image img, String text, int key) {
        items.addElement(new MessageItem(img, text, key));
    }

    public void addImageOnly(Image img, int background) {
        addItemWithImage(background, img, null, 0);
    }

    public void addText(String text, int key) {
        addImageItem(null, text, key);
    }

    /**
     * Splits text into rows no wider than the canvas width minus MARGIN, each a MessageItem with
     * the same key, background and font choice, and adds them in order. usedWidth counts flushed
     * text and smileys, starting at indent, and curWidth is the width of the text still in sb.
     * Newline and carriage return end a row and are dropped, and a row with no parts is skipped,
     * so empty lines and \r\n pairs never produce blank rows.
     */
    public void addWrappedText(int background, String text, int key, boolean customFont, boolean smiles) {
        int length = text.length();
        int i;
        int curWidth = 0;
        int usedWidth = 2;
        final int indent = 2;
        int width = this.getWidth() - MARGIN;

        Font font = Font.getDefaultFont();
        Image smileImg = null;

        StringBuffer sb = new StringBuffer();
        boolean split = false;

        if (smiles) {
            findSmiles(text);
        }

        MessageItem mi = new MessageItem(key);
        mi.setBackground(background);
        mi.setCustomFont(customFont);

        i = 0;
        while (i < length) {
            char c = text.charAt(i);

            if (c == '\n' || c == '\r') {
                split = true;
                i++;
            } else {
                int[] smile = smiles ? findSmileAt(i) : null; // matches are of the last text with smiles
                if (smile != null) {
                    // Pending text is flushed first, so the image lands after it in the row.
                    if (curWidth > 0) {
                        mi.addText(sb.toString());
                        sb = new StringBuffer();
                        usedWidth += curWidth;
                        curWidth = 0;
                    }
                    // When the smiley does not fit, the row ends and the same position is tried
                    // again on the next row, because i is not advanced.
                    if (usedWidth + curWidth + smileSize + 2 < width) {
                        mi.addImage(smileImages[smile[1]]);
                        i += smileCodes[smile[1]].length();
                        usedWidth += smileSize + 2;
                        // Removing the consumed match shortens later findSmileAt scans.
                        smileMatches.removeElement(smile);
                    } else {
                        split = true;
                    }
                } else {
                    // The character is added before measuring, so the one that reaches the limit
                    // stays on this row and the split follows it; with width 100 and usedWidth 2,
                    // text measuring 94 gives 2 + 94 + 4 = 100 and ends the row.
                    sb.append(c);
                    if (customFont) {
                        // Measured with JAgent.font when customFont is set, otherwise with the
                        // default font.
                        curWidth = JAgent.font.stringWidth(sb.toString());
                    } else {
                        curWidth = font.stringWidth(sb.toString());
                    }

                    if (usedWidth + curWidth + MARGIN >= width) {
                        split = true;
                    }
                    i++;
                }
            }

            if (split) {
                if (sb.length() > 0) {
                    mi.addText(sb.toString());
                    sb = new StringBuffer();
                    curWidth = 0;
                }
                if (mi.parts.size() > 0) {
                    addItem(mi);
                }
                mi = new MessageItem(key);
                mi.setBackground(background);
                mi.setCustomFont(customFont);
                // Every new row starts at the indent, as the first one does.
                usedWidth = indent;
                split = false;
            }
        }
        // Flushes whatever remains after the last character.
        if (sb.length() > 0) {
            mi.addText(sb.toString());
        }
        if (mi.parts.size() > 0) {
            addItem(mi);
        }
    }

    public void addWrappedTextSimple(int background, String text, int key) {
        addWrappedText(background, text, key, false, false);
    }

    public void addTextItem(String title, int key) {
        addWrappedText(colorNone, title, key, false, false);
    }

    public void addCommand(Command cmd) {
        allCommands.addElement(cmd);
        super.addCommand(cmd);
    }

    public void setRightCommand(Command rightCommand) {
        addCommand(rightCommand);
        this.rightCommand = rightCommand;
    }

    public void setLeftCommand(Command leftCommand) {
        addCommand(leftCommand);
        this.leftCommand = leftCommand;
    }

    public int getCurrentKey() {
        // Key of the focused row; fails on an empty list.
        return ((MessageItem) items.elementAt(focusIndex)).key;
    }

    /**
     * Moves focus to index, where -2 means the last row, shifts the window by at most one row to
     * keep it in view, then recounts visibleCount. With wrapAround, an index past the end goes to
     * row 0 and a negative one to the last row; without it the index is moved back by one. For
     * example, with 10 rows, topIndex 0 and visibleCount 4, setFocus(4) sets topIndex to 1 and
     * recounts from there.
     */
    public synchronized void setFocus(int index) {
        try {
            if (index == -2) {
                // last element selected
                focusIndex = items.size() - 1;
                // Fills the window upward from the last row, so that row sits at the bottom.
                updateVisible(true);
                return;
            }

            focusIndex = index;

            if (focusIndex >= items.size()) {
                // reached the end
                if (wrapAround) {
                    // wrap to the first element
                    focusIndex = 0;
                    topIndex = 0;
                } else {
                    focusIndex--;
                }
            }

            if (focusIndex > topIndex + visibleCount - 1) {
                topIndex++;
            }

            if (focusIndex < 0) {
                if (wrapAround) {
                    // The recursive call sets up the last row and its window; the checks below
                    // then run on that result.
                    setFocus(-2);
                } else {
                    focusIndex++;
                }
            }

            if (focusIndex < topIndex) {
                topIndex--;
            }

            // Row 0 always shows from the top, which also resets a window left over from wrapping.
            if (focusIndex == 0) {
                topIndex = 0;
            }
            updateVisible(false);
        } catch (Exception e) {
            // Any failure leaves an empty window at the start of the list.
            focusIndex = 0;
            visibleCount = 0;
            topIndex = 0;
        }
    }

    /**
     * Counts how many rows fit in the canvas height minus the header. With forward true it adds
     * heights from focusIndex back toward row 0, and at the first row that overflows it makes the
     * next row topIndex, so the focus ends at the bottom; if every row down to 0 fits, topIndex is
     * left unchanged. Otherwise it counts from topIndex on and stops at the first row that does
     * not fit whole. With 80 free pixels and 30-pixel rows, forward from row 5 fits rows 5 and 4,
     * overflows at 3, and sets topIndex 4 with visibleCount 2.
     */
    protected void updateVisible(boolean forward) {
        try {
            int i = focusIndex;
            visibleCount = 0;
            int count = getHeight() - headerItem.getHeight();

            int y = 0;

            if (forward) {
                for (i = focusIndex; i >= 0; i--) {
                    y += ((MessageItem) items.elementAt(i)).getHeight();
                    if (y > count) {
                        topIndex = i + 1;
                        return;
                    }
                    visibleCount++;
                }
            } else {
                // forward
                for (i = topIndex; i < items.size(); i++) {
                    y += ((MessageItem) items.elementAt(i)).getHeight();
                    if (y > count) {
                        return;
                    }
                    visibleCount++;
                }
            }
        } catch (Exception e) {

        }
    }

    public void requestRepaint() {
        // Only the header strip is redrawn; run() is queued on the display's event thread through
        // callSerially.
        repaintRect = new int[]{0, 0, width, headerItem.getHeight()};
        JAgent.display.callSerially(this);
    }

    public void requestFullRepaint() {
        repaintRect = null;
        JAgent.display.callSerially(this);
    }

    /**
     * repaintRect is read when run() executes, so a later request made before then replaces the
     * area.
     */
    public void run() {
        if (repaintRect == null) {
            repaint();
        } else if (repaintRect.length >= 4) {
            repaint(repaintRect[0], repaintRect[1], repaintRect[2], repaintRect[3]);
        } else {
            repaint();
        }
    }

    public void paint(Graphics g) {
        try {
            int x = MARGIN / 2;
            int width = this.width;
            int y = 0;
            int count = height;
            g.setColor(colorBackground);
            g.setClip(0, 0, this.width, this.height);
            g.fillRect(0, 0, this.width, this.height);

            if (headerItem != null) {
                y = headerItem.paint(g, y, width, false, x);
                count -= headerItem.getHeight();
            }

            width -= MARGIN;

            g.setClip(0, 0, this.width, this.height);

            // Thumb size and offset scale with visibleCount and focusIndex over the row count:
            // with 200 pixels, 20 rows, 5 visible and focus 10, the thumb is 200 * 5 / 20 = 50
            // high at (200 - 50) * 10 / 20 = 75. An empty list divides by zero here, and the
            // exception is swallowed after the background and header are drawn.
            int scrollHeight = count * visibleCount / items.size();
            int scrollY = (count - scrollHeight) * focusIndex / items.size();
            // With MARGIN 4 this is this.width - 4; the track line is drawn there, and the MARGIN
            // / 2 wide thumb starts two pixels to its right.
            int scrollX = this.width - MARGIN + MARGIN / 2 - 1 - 1;
            g.setColor(colorScrollbar);
            g.drawLine(scrollX, y, scrollX, y + count - 1);
            g.fillRect(scrollX + 2, y + scrollY + 1, MARGIN / 2, scrollHeight);

            // Only MODE_SELECT highlights the focused row; each row's paint returns the y where
            // the next row starts.
            for (int i = topIndex; i < topIndex + visibleCount; i++) {
                y = ((MessageItem) items.elementAt(i)).paint(g, y, width,
                        (i == focusIndex && mode == MODE_SELECT), x
                );
            }
        } catch (Exception e) {
        }
    }

    protected void keyPressed(int keyCode) {
        if (paused) return;

        // Saved before any move, so navigate can compare the old and new focus.
        lastFocused = focusIndex;

        if (inputMode == 1) {
            JAgent.backlight.flash();
        }

        int act = getGameAction(keyCode);

        // Hotkeys return at once, skipping navigation and the repaint below.
        switch (keyCode) {
            case KEY_NUM1:
                MainScreen.runAction(MainScreen.HOTKEY_NUM1);
                return;
            case KEY_NUM3:
                MainScreen.runAction(MainScreen.HOTKEY_NUM3);
                return;
            case KEY_STAR:
                // With manual highlight on, star toggles the backlight instead of running its
                // hotkey.
                if (Preferences.getBoolean(MainScreen.PREF_MANUAL_HIGHLIGHT, false)) {
                    JAgent.backlight.toggle();
                } else {
                    MainScreen.runAction(MainScreen.HOTKEY_STAR);
                }
                return;
            case KEY_NUM0:
                MainScreen.runAction(MainScreen.HOTKEY_NUM0);
                return;
            case KEY_POUND:
                MainScreen.runAction(MainScreen.HOTKEY_POUND);

                return;
            case KEY_NUM7:
                MainScreen.runAction(MainScreen.HOTKEY_NUM7);
                return;
            case KEY_NUM9:
                MainScreen.runAction(6);
                return;
            default:
                break;
        }

        // FIRE runs the left command through the stored listener; every other game action goes to
        // navigate.
        if (act == Canvas.FIRE) {
            if (leftCommand != null) {
                commandListener.commandAction(leftCommand, this);
            }
        } else {
            navigate(act);
        }

        requestFullRepaint();
    }

    /**
     * Held keys only navigate; hotkeys and FIRE react to the first press alone.
     */
    protected void keyRepeated(int keyCode) {
        if (paused) return;

        lastFocused = focusIndex;
        navigate(getGameAction(keyCode));
        requestFullRepaint();
    }

    /**
     * In MODE_SELECT, up and down move focus by one row. In the other modes, up focuses the row
     * above the window and down the row just below it, which setFocus turns into a one-row scroll;
     * topIndex 3 with 4 visible makes down focus row 7 and sets topIndex 4.
     */
    private void navigate(int act) {
        switch (act) {
            case Canvas.UP:
                if (mode != MODE_SELECT) {
                    setFocus(topIndex - 1);
                } else {
                    setFocus(focusIndex - 1);
                }
                break;

            case Canvas.DOWN:
                if (mode != MODE_SELECT) {
                    setFocus(topIndex + visibleCount);
                } else {
                    setFocus(focusIndex + 1);
                }
                break;
            case Canvas.RIGHT:
                if (mode == MODE_PAGES) {
                    commandListener.commandAction(nextCommand, this);
                } else {
                    // Outside MODE_PAGES, right and left jump to the last and first rows.
                    setFocus(-2);
                }
                break;
            case Canvas.LEFT:
                if (mode == MODE_PAGES) {
                    commandListener.commandAction(prevCommand, this);
                } else {
                    setFocus(0);
                }
                break;
        }

        // The listener hears of a loss and then a gain only when the old and new rows have
        // different keys, so moving between rows of one wrapped text is silent.
        if (listener != null && items.size() > 0 && ((MessageItem) items.elementAt(lastFocused)).key != ((MessageItem) items.elementAt(focusIndex)).key) {
            // do we need to notify listener?
            listener.focusChanged(this, ((MessageItem) items.elementAt(lastFocused)).key, false);
            listener.focusChanged(this, ((MessageItem) items.elementAt(focusIndex)).key, true);
        }
    }

    public void pauseInput() {
        paused = true;
    }

    public void resumeInput() {
        paused = false;
    }

    /**
     * Shows the canvas after making the focus and window valid. The listener is told of the
     * focused row only when the canvas was not already current, and a missing listener or empty
     * list makes that call fail silently. An input of 2 keeps the current inputMode; 1 also
     * flashes the backlight.
     */
    public void activate(int input) {
        if (!paused) {
            if (focusIndex >= items.size()) {
                setFocus(0);
            }

            if (visibleCount == 0) {
                updateVisible(false);
            }

            if (JAgent.display.getCurrent() != this) {
                JAgent.display.setCurrent(this);

                try {
                    // notify the listener of the focused item
                    listener.focusChanged(this, ((MessageItem) items.elementAt(focusIndex)).key, true);
                } catch (Exception e) {
                }
            } else {
                requestFullRepaint();
            }

            if (input != 2) {
                inputMode = input;

                if (input == 1) {
                    JAgent.backlight.flash();
                }
            }
        }
    }

    public void activateDefault() {
        activate(0);
    }

    public static void setSmilesEnabled(boolean b) {
        // Only a change of state does any work; disabling drops the images and asks for garbage
        // collection.
        if (smilesLoaded != b) {
            smilesLoaded = b;
            smileMatches.removeAllElements();
            if (smilesLoaded) {
                loadSmiles();
            } else {
                smileImages = null;
                Runtime.getRuntime().gc();
            }
        }
    }

    /**
     * Cuts the sheet into 16 by 16 cells numbered row by row, so on a sheet 4 cells wide the cell
     * in column 1 of row 2 gets index 2 * 4 + 1 = 9. If the resource cannot be read, smileImages
     * stays as it was.
     */
    public static void loadSmiles() {
        final Image img;
        try {
            img = Image.createImage("/res/smiles.png");
        } catch (IOException e) {
            return;
        }
        final int cols = img.getWidth() / 16;
        final int rows = img.getHeight() / 16;

        smileImages = new Image[cols * rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                smileImages[j * cols + i] = Image.createImage(16, 16);
                smileImages[j * cols + i].getGraphics().drawImage(img, -i * 16, -j * 16, 0);
            }
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Records every non-overlapping occurrence of each code as {position, code index}, grouped by
     * code in smileCodes order; occurrences of different codes may still overlap.
     */
    public static void findSmiles(String msg) {
        smileMatches.removeAllElements();
        for (int i = 0; i < smileCodes.length; i++) {
            int pos = 0;
            int idx = 0;
            while ((idx = msg.indexOf(smileCodes[i], pos)) >= 0) {
                int[] result = new int[2];
                result[0] = idx;
                result[1] = i;
                smileMatches.addElement(result);
                pos = idx + smileCodes[i].length();
            }

        }
    }

    /**
     * Returns the first recorded match, in list order, that starts at idx, or null when there is
     * none.
     */
    private static int[] findSmileAt(int idx) {
        if (smileMatches.size() == 0) {
            return null;
        }
        // look for a match starting at the given index
        final int[] match = new int[2];
        match[0] = Integer.MAX_VALUE;

        for (int i = 0; i < smileMatches.size(); i++) {
            final int[] smileMatch = (int[]) smileMatches.elementAt(i);
            if (smileMatch[0] < match[0]) {
                if (smileMatch[0] == idx) {
                    return smileMatch;
                }
            }
        }

        return null;
    }

    /**
     * Seven entries, one for each keyActions slot.
     */
    private static final String[] defaultKeys = new String[]{"0", "0", "8", "0", "0", "0", "0"};

    public static void loadKeys() {
        AccountStore store = new AccountStore("keys");
        String[] keys = store.load();
        store = null;

        // Without stored keys, the defaults are used.
        if (keys == null) {
            keys = defaultKeys;
        }

        for (int i = 0; i < keys.length; i++) {
            // Each stored string must parse as an int; entries are copied by position.
            keyActions[i] = Integer.parseInt(keys[i]);
        }

        keys = null;
    }

    public static void saveKeys() {
        AccountStore store = new AccountStore("keys");

        // Saved as strings in keyActions order, so loadKeys can read them back by position.
        String[] keys = new String[keyActions.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = String.valueOf(keyActions[i]);
        }
        store.save(keys);
        store = null;
    }
}
