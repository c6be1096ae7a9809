/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.motorola.multimedia;

public class Lighting {
	public static void backlightOn() {
		System.out.println("[device] Lighting.backlightOn");
	}

	public static void backlightOff() {
		System.out.println("[device] Lighting.backlightOff");
	}
}
