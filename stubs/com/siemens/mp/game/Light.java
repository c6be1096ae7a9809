/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.out.println("[device] Light.setLightOn");
	}

	public static void setLightOff() {
		System.out.println("[device] Light.setLightOff");
	}
}
