package lib.ui;

/**
 * type comes back exactly as the dialog was opened with it, so one listener can tell several
 * dialogs apart.
 */
public interface ListListener {
	/**
	 * @param action 1 for OK (data holds the typed text of an input), 2 for cancel
	 */
	void onResult(int type, int action, String data);
}
