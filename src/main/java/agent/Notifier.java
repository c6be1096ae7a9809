/*
 * Drives the phone's vibration motor through whichever vendor API is present. The constructor
 * probes for the Siemens, Samsung and Nokia classes in that order and records the first one found
 * in the static vibroType. startVibro starts that motor and schedules a PingTask, which calls
 * stopVibro on JAgent.notifier after 500 ms.
 */
package agent;

import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.Vibration;
import com.siemens.mp.game.Vibrator;

import java.util.Timer;

public class Notifier
{

    /**
     * Each probe runs only if the previous Class.forName threw ClassNotFoundException, so the
     * first vendor found wins; with none found, vibroType stays VIBRO_NONE.
     */
    public Notifier()
    {
        try
        {
            if(Class.forName("com.siemens.mp.game.Vibrator") != null)
            {
                vibroType = VIBRO_SIEMENS;
                System.out.println("Siemens1 vibro");
            }
        }
        catch(ClassNotFoundException e)
        {
            try
            {
                if(Class.forName("com.samsung.util.Vibration") != null)
                {
                    vibroType = VIBRO_SAMSUNG;
                    System.out.println("Samsung vibro");
                }
            }
            catch(ClassNotFoundException e1)
            {
                try
                {
                    if(Class.forName("com.nokia.mid.ui.DeviceControl") != null)
                    {
                        vibroType = VIBRO_NOKIA;
                        System.out.println("Nokia vibro");
                    }
                }
                catch(ClassNotFoundException e2) { }
            }
        }
    }

    /**
     * Does nothing for VIBRO_NONE.
     */
    public void stopVibro()
    {
        switch(vibroType)
        {
        case VIBRO_SIEMENS:
            Vibrator.stopVibrator();
            break;

        case VIBRO_SAMSUNG:
            Vibration.stopVibration();
            break;

        case VIBRO_NOKIA:
            DeviceControl.stopVibra();
            break;

        }
    }

    public static void startVibro()
    {
        switch(vibroType)
        {
        case VIBRO_SIEMENS:
            Vibrator.startVibrator();
            break;

        case VIBRO_SAMSUNG:
            Vibration.startVibration(500, 255);
            break;

        case VIBRO_NOKIA:
            DeviceControl.startVibra(100, 500L);
            break;
        }
        // The timer is created on the first call and reused, and each call adds a stop task 500 ms
        // ahead.
        if(stopTimer == null)
            stopTimer = new Timer(); // one timer thread for every vibration
        stopTimer.schedule(new PingTask(PingTask.ACTION_STOP_VIBRO), 500L);
    }

    public static final int VIBRO_NONE = 0;
    public static final int VIBRO_SIEMENS = 1;
    public static final int VIBRO_SAMSUNG = 2;
    public static final int VIBRO_NOKIA = 3;
    /**
     * Static, so startVibro uses whatever the last constructed Notifier detected.
     */
    private static int vibroType = VIBRO_NONE;
    private static Timer stopTimer = null;
}
