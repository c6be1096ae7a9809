/*
 * Receives focus changes on a MessageCanvas, with a key and the new state.
 */
package agent;

public interface EventListener {
	void focusChanged(MessageCanvas form, int key, boolean focused);
}
