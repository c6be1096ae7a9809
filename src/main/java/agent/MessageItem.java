/*
 * Lays out one canvas row as a sequence of images and texts drawn left to right in the order they
 * were added. getHeight sizes the row from the text font and, when MessageCanvas.iconRowHeight is
 * set, from its tallest image. paint uses that height to fill the focus or background colour, then
 * centres each part vertically.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a MessageCanvas: texts and images side by side, on an optional background colour.
 */
public class MessageItem {
	int key;
	/**
	 * Holds only Strings and Images, in drawing order. paint casts every non-Image part to String.
	 */
	Vector parts = new Vector();
	int background = 0;
	boolean customFont = false;

	public MessageItem(int key) {
		this.key = key;
	}

	public MessageItem(Image image, String text, int key) {
		this(key);
		if (image != null) {
			addImage(image);
		}
		if (text != null) {
			addText(text);
		}
	}

	public void addText(String text) {
		parts.addElement(text);
	}

	public void addImage(Image image) {
		parts.addElement(image);
	}

	/**
	 * @param color the row's background colour, 0 for none
	 */
	public void setBackground(int color) {
		background = color;
	}

	/**
	 * Draws the texts with JAgent.font, when it is loaded.
	 */
	public void setCustomFont(boolean custom) {
		customFont = custom;
	}

	private boolean useCustomFont() {
		return customFont && JAgent.font != null;
	}

	public int getHeight() {
		// The custom font is used only while JAgent.font is loaded. Otherwise the device default
		// font is used, so the row never refers to a null font.
		int height = useCustomFont() ? JAgent.font.getHeight() : Font.getDefaultFont().getHeight();
		// Images stretch the row only with iconRowHeight. Example: a font 14 high and an image 16
		// high give 18 with the flag and 16 without, counting the 2 spare pixels.
		for (int i = 0; MessageCanvas.iconRowHeight && i < parts.size(); i++) {
			if (parts.elementAt(i) instanceof Image) {
				height = Math.max(height, ((Image) parts.elementAt(i)).getHeight());
			}
		}
		return height + 2;
	}

	/**
	 * @return the y below this row
	 */
	public int paint(Graphics g, int y, int width, boolean focused, int x) {
		int height = getHeight();
		if (focused || background != 0) {
			// Focus wins over the row's own background.
			g.setColor(focused ? MessageCanvas.colorScrollbar : background);
			g.fillRect(0, y, width, height);
		}
		// White text goes only on an unfocused coloured background. Focused and plain rows get
		// black.
		g.setColor(background != 0 && !focused ? 0xffffff : 0x000000);
		Font font = Font.getDefaultFont();
		// The device font is set even when the custom font draws the texts, because the last
		// branch uses it through g.drawString.
		g.setFont(font);
		for (int i = 0; i < parts.size(); i++) {
			Object part = parts.elementAt(i);
			if (part instanceof Image) {
				Image image = (Image) part;
				// Centred within the row height. A 10-pixel image in an 18-pixel row starts at y +
				// 4.
				g.drawImage(image, x, y + (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				// Images get a 2-pixel gap after them. Texts get none, since the widths already
				// include letter spacing.
				x += image.getWidth() + 2;
			} else if (useCustomFont()) {
				JAgent.font.drawString(g, (String) part, x, y + (height - JAgent.font.getHeight()) / 2);
				x += JAgent.font.stringWidth((String) part);
			} else {
				g.drawString((String) part, x, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				x += font.stringWidth((String) part);
			}
		}
		return y + height;
	}
}
