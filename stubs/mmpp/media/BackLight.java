/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package mmpp.media;

public class BackLight {
	public static void on(int duration) {
		System.out.println("[device] BackLight.on " + duration);
	}

	public static void off() {
		System.out.println("[device] BackLight.off");
	}
}
