package agent;

/**
 * Called once a choice is closed, for OK and for cancel alike.
 */
public interface ChoiceListener {
	/**
	 * @param result 1 for OK with the chosen index and text, 2 for cancel with -1 and null
	 */
	void choiceMade(int mode, int result, int index, String text);
}
