/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.siemens.mp.media;

public class MediaException extends Exception {
	public MediaException(String reason) {
		super(reason);
	}
}
