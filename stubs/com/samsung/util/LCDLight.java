/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.samsung.util;

public class LCDLight {
	public static boolean isSupported() {
		return true;
	}

	public static void on(int duration) {
		System.out.println("[device] LCDLight.on " + duration);
	}

	public static void off() {
		System.out.println("[device] LCDLight.off");
	}
}
