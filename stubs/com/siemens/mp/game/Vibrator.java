/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.siemens.mp.game;

public class Vibrator {
	public static void startVibrator() {
		System.out.println("[device] Vibrator.startVibrator");
	}

	public static void stopVibrator() {
		System.out.println("[device] Vibrator.stopVibrator");
	}
}
