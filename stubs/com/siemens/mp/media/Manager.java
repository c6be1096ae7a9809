/* Stand-in for a phone vendor's API, which only exists on the phones: it prints each call. */
// A started player has no sound to make here, so it reports END_OF_MEDIA at once.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import com.siemens.mp.media.control.VolumeControl;

public class Manager {
	public static Player createPlayer(InputStream in, final String type) throws IOException, MediaException {
		int length = 0;
		while (in.read() >= 0) {
			length++;
		}
		in.close();
		final int size = length;
		System.out.println("[device] Manager.createPlayer " + type + " " + size + " bytes");
		return new Player() {
			PlayerListener listener;

			public void addPlayerListener(PlayerListener l) {
				listener = l;
			}

			public void realize() {
			}

			public void prefetch() {
			}

			public void start() {
				System.out.println("[device] Player.start " + type + " " + size + " bytes");
				if (listener != null) {
					listener.playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
				}
			}

			public void close() {
				System.out.println("[device] Player.close");
			}

			public Control getControl(String name) {
				if (!name.equals("VolumeControl")) {
					return null;
				}
				return new VolumeControl() {
					public int setLevel(int level) {
						System.out.println("[device] VolumeControl.setLevel " + level);
						return level;
					}
				};
			}
		};
	}
}
