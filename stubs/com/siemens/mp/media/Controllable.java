/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.siemens.mp.media;

public interface Controllable {
	Control getControl(String type);
}
