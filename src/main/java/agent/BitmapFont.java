package agent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A font read from a text resource: a line "width height", a line of the characters it has, then
 * for each of them height rows of width cells, '#' drawn and '.' blank. Other characters take the
 * same width and draw nothing.
 */
public class BitmapFont {
	private int width;
	private int height;
	private String chars;
	private String[] glyphs;

	public BitmapFont(String resource) throws IOException {
		InputStream in = BitmapFont.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException(resource);
		}
		StringBuffer sb = new StringBuffer();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf)) > 0) {
			sb.append(new String(buf, 0, n, "UTF-8"));
		}
		in.close();
		String text = sb.toString();
		int pos = text.indexOf('\n');
		String size = text.substring(0, pos).trim();
		// The size line needs one space between width and height, e.g. "5 7" gives width 5 and
		// height 7.
		width = Integer.parseInt(size.substring(0, size.indexOf(' ')));
		height = Integer.parseInt(size.substring(size.indexOf(' ') + 1).trim());
		int end = text.indexOf('\n', pos + 1);
		chars = text.substring(pos + 1, end);
		glyphs = new String[chars.length()];
		for (int i = 0; i < glyphs.length; i++) {
			StringBuffer rows = new StringBuffer();
			for (int row = 0; row < height; row++) {
				// Each glyph takes the next height lines, in the same order as chars.
				pos = end + 1;
				end = text.indexOf('\n', pos);
				// Only the first width characters of each row are kept; anything after them on the
				// line is ignored.
				rows.append(text.substring(pos, pos + width));
			}
			glyphs[i] = rows.toString();
		}
	}

	public int getHeight() {
		return height;
	}

	public int stringWidth(String s) {
		// One blank column follows each character: 3 characters of width 5 give 18 pixels.
		return s.length() * (width + 1);
	}

	public void drawString(Graphics g, String s, int x, int y) {
		for (int i = 0; i < s.length(); i++) {
			int index = chars.indexOf(s.charAt(i));
			// Characters not in chars draw nothing but still move x on.
			for (int cell = 0; index >= 0 && cell < width * height; cell++) {
				if (glyphs[index].charAt(cell) == '#') {
					// Cells run row by row: with width 5, cell 7 is column 2 of row 1.
					g.fillRect(x + cell % width, y + cell / width, 1, 1);
				}
			}
			x += width + 1;
		}
	}
}
