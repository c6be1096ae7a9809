/*
 * Plays the notice for an incoming message (type 0) or a contact coming online (type 1) as
 * vibration, a tone or a sound file, according to preferences. The constructor probes for vendor
 * audio classes and records which API file playback uses; file mode has branches only for the
 * first two probed modes, so the others play no file. detectMimeType derives mimeType and
 * soundType from the file extension, and playSound calls it just before playing a file.
 */
package agent;

import com.samsung.util.AudioClip;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

import util.settings.Preferences;

public class SoundHelper {
    private static final int MODE_NONE = 0;
    private static final int MODE_SIEMENS = 1;
    private static final int MODE_SAMSUNG = 2;
    private static final int MODE_NOKIA = 3;
    /**
     * Set only when an instance is constructed, and MODE_NONE until then.
     */
    public static int mediaType = MODE_NONE;
    /**
     * Both are written by detectMimeType and read by the file branch of playSound; this shared
     * static state is used inside the synchronized playSound.
     */
    public static String mimeType = null;
    public static int soundType = 0;


    public SoundHelper() {
        try {
            // Each probe runs only when the previous class was missing, so the first class found
            // decides the mode.
            if (Class.forName("com.siemens.mp.media.Player") != null) {
                mediaType = MODE_SIEMENS;
                System.out.println("Siemens media");
            }
        } catch (ClassNotFoundException cnfe1) {
            try {
                if (Class.forName("com.samsung.util.AudioClip") != null) {
                    mediaType = MODE_SAMSUNG;
                    System.out.println("Samsung media");
                }
            } catch (ClassNotFoundException cnfe2) {
                try {
                    if (Class.forName("com.nokia.mid.sound.Sound") != null) {
                        mediaType = MODE_NOKIA;
                        System.out.println("Nokia media");
                    }
                } catch (ClassNotFoundException cnfe3) {
                    // No media support at all
                }
            }
        }
    }

    public static void detectMimeType(String filename) {
        String extension = null;
        int idx = filename.lastIndexOf('.');
        // A name without a dot counts as mp3, and the extension is lowercased, so "ring.MID" gives
        // audio/midi with soundType 3, while "message.wav" reaches the last branch.
        if (idx != -1) {
            extension = filename.substring(idx + 1, filename.length()).toLowerCase();
        } else {
            extension = "mp3";
        }

        if (extension.equals("mp3")) {
            mimeType = "audio/mpeg";
            soundType = 2;
        } else if (extension.equals("mid") || extension.equals("midi")) {
            mimeType = "audio/midi";
            soundType = 3;
        } else if (extension.equals("amr")) {
            // This branch sets only the MIME type, so soundType keeps the value from the previous
            // call.
            mimeType = "audio/amr";
        } else if (extension.equals("mmf")) {
            mimeType = "audio/mmf";
            soundType = 1;
        } else {
            mimeType = "audio/x-wav";
            soundType = 5;
        }
    }

    /**
     * Tones last 200 ms; a stored volume of 5 becomes 50 on the 0 to 100 scale Manager.playTone
     * takes.
     */
    private static void playTone(boolean online) throws MediaException {
        // a higher note for a contact coming online, at that notice's volume (0..10)
        Manager.playTone(online ? 72 : 64, 200, Preferences.getInt(online ? MainScreen.PREF_CONTACT_SOUND_VOLUME : MainScreen.PREF_SOUND_VOLUME, 5) * 10);
    }

    public synchronized static void playSound(int type) {
        // Silent mode only vibrates, for both sound types, and plays nothing.
        if (MainScreen.silentMode) {
            Notifier.startVibro();
        } else {
            int mode = Preferences.getInt(MainScreen.PREF_VIBRO_MODE, 0);
            // Vibration mode 2 resolves to on when ProgressBar.isLocked() is true and off
            // otherwise; only incoming messages vibrate.
            if (mode == 2) {
                mode = ProgressBar.isLocked() ? 1 : 0;
            }
            if (mode > 0 && type == 0) {
                Notifier.startVibro();
            }

            // A type other than 0 or 1 leaves soundMode at 0, so nothing is played.
            int soundMode = 0;
            switch (type) {
                case 0: // incoming message
                    soundMode = Preferences.getInt(MainScreen.PREF_SOUND_MODE, 0);
                    break;
                case 1: // contact online
                    soundMode = Preferences.getInt(MainScreen.PREF_CONTACT_SOUND_MODE, 0);
                    break;
            }

            switch (soundMode) {
                case 1:
                    try {
                        switch (type) {
                            case 0: // incoming message
                                playTone(false);
                                break;
                            case 1: // contact online
                                playTone(true);
                                break;
                        }
                    } catch (Exception e) {
                        // Tone failures are only logged, unlike file failures, which are shown in
                        // an alert.
                        System.out.println("playSound(tone): " + e.toString());
                    }
                    break;
                case 2:
                    try {
                        String filename = null;
                        if (type == 0) {
                            filename = Preferences.getString(MainScreen.PREF_SOUND_FILE, "message.wav");
                        } else if (type == 1) {
                            filename = Preferences.getString(MainScreen.PREF_CONTACT_SOUND_FILE, "online.wav");
                        }
                        detectMimeType(filename);
                        switch (mediaType) {
                            case MODE_SIEMENS:
                                MediaPlayer.play(filename);
                                break;
                            case MODE_SAMSUNG:
                                AudioClip ac = new AudioClip(soundType, "/res/" + filename);
                                // Reads the contact volume for both sound types; the default 50
                                // gives 50 / 20 = 2.
                                int volume = Preferences.getInt(MainScreen.PREF_CONTACT_SOUND_VOLUME, 50) / 20;
                                ac.play(1, volume);
                                break;
                        }
                    } catch (Exception e) {
                        MainScreen.showAlert("playSound(file)", e.toString());
                    }
                    break;
            }
        }
    }
}
