package agent;

/**
 * The emoticon picker: one row a smiley, keyed by its index in MessageCanvas.smileCodes.
 */
public class EmotionList extends MessageCanvas {
	public EmotionList(String title) {
		// Only the title varies; the MessageCanvas flag is always false here.
		super(title, false);
	}
}
