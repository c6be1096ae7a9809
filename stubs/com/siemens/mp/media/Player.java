/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.siemens.mp.media;

public interface Player extends Controllable {
	void addPlayerListener(PlayerListener listener);

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void close();
}
