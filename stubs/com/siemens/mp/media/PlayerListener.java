/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.siemens.mp.media;

public interface PlayerListener {
	String END_OF_MEDIA = "endOfMedia";
	String ERROR = "error";
	String STOPPED = "stopped";

	void playerUpdate(Player player, String event, Object data);
}
