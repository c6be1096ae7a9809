/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int light, int level) {
		System.out.println("[device] DeviceControl.setLights " + light + " " + level);
	}

	public static void startVibra(int frequency, long duration) {
		System.out.println("[device] DeviceControl.startVibra " + frequency + " " + duration);
	}

	public static void stopVibra() {
		System.out.println("[device] DeviceControl.stopVibra");
	}
}
