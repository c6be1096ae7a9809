/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.samsung.util;

public class Vibration {
	public static void startVibration(int duration, int strength) {
		System.out.println("[device] Vibration.startVibration " + duration + " " + strength);
	}

	public static void stopVibration() {
		System.out.println("[device] Vibration.stopVibration");
	}
}
