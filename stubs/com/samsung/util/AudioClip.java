/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
package com.samsung.util;

public class AudioClip {
	private final String resource;

	public AudioClip(int type, String resource) {
		this.resource = resource;
	}

	public void play(int loops, int volume) {
		System.out.println("[device] AudioClip.play " + resource + " " + loops + " " + volume);
	}
}
