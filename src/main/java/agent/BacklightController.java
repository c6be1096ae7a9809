/*
 * Switches the screen backlight through whichever vendor light API the device has. The private
 * constructor probes vendor classes in a fixed order with Class.forName, keeps the first one that
 * loads as the mode, and getInstance shares that single instance. setLevel stores a 0..255 level
 * and applyLight passes it to the chosen API. flashFor turns the light fully on and schedules a
 * PingTask to switch it off, and any later setLevel cancels that timer.
 */
package agent;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

import mmpp.media.BackLight;

/**
 * Присадка управляет светом на трубках различных производителей
 */

public class BacklightController
{
	private static final byte MODE_NONE=0;
	private static final byte MODE_SIEMENS=1;
	private static final byte MODE_NOKIA=2;
	private static final byte MODE_MOTOROLA=3;
	private static final byte MODE_SAMSUNG=5;
	private static final byte MODE_MMPP=6;
	private static final byte MODE_PROFILE20=7;
	private byte mode;
	
	private static BacklightController instance=null;
	public static int duration=5000;
	Timer tmr;

	private final void applyLight()
	{
		switch(mode)
		{
			case MODE_SIEMENS:
				if (level>0) 
					Light.setLightOn();
				else
					Light.setLightOff();
				break;
	
			case MODE_NOKIA:
				// Nokia takes a percentage: level 255 gives 100*255/255=100, and level 128 gives
				// 12800/255=50.
				DeviceControl.setLights(0,100*level/255);
				break;

			case MODE_MOTOROLA:
				if (level>0) 
					Lighting.backlightOn();
				else
					Lighting.backlightOff();
				break;

			case MODE_SAMSUNG:
				if (level>0) 
					LCDLight.on(0x0FFFFFFF);
				else
					LCDLight.off();
				break;
				
			case MODE_MMPP:
				if (level>0) 
					BackLight.on(0x0FFFFFFF);
				else
					BackLight.off();
				break;
		}
	}	
	
	private BacklightController(MIDlet m)
	{
		// -1 equals neither 0 nor 255, so the first setLevel call is never skipped as a repeat.
		level=-1;
		midlet=m;
		mode=MODE_NONE;
		try
		{
			// Siemens 
			Class.forName("com.siemens.mp.game.Light");
			mode=MODE_SIEMENS;
		} catch(Exception e)
		{
			try
			{
				// Nokia
				Class.forName("com.nokia.mid.ui.DeviceControl");
				mode=MODE_NOKIA;
			} catch(Exception e2)
			{
				try
				{
					// Motorola
					Class.forName("com.motorola.multimedia.Lighting");
					mode=MODE_MOTOROLA;
				} catch(Exception e3)
				{
					try
					{
						// Samsung
						Class.forName("com.samsung.util.LCDLight");
						// Samsung is chosen only if the class loads and reports support; otherwise
						// the thrown exception moves on to the next probe.
						if (!LCDLight.isSupported()) throw new Exception();
						mode=MODE_SAMSUNG;
					} catch(Exception e5)
					{
						try
						{
							// Some Other
							Class.forName("mmpp.media.BackLight");
							mode=MODE_MMPP;
						} catch(Exception e6)
						{
							if(System.getProperty("microedition.profiles").indexOf("2.0")>0)
							mode=MODE_PROFILE20;
						}
					}
				}
			}
		}
		// With level -1, every on/off branch switches the light off, and Nokia gets 100*-1/255=0.
		applyLight();
	}
		
	public static BacklightController getInstance(MIDlet m)
	{
		if (instance==null) instance=new BacklightController(m);
		return instance;
	}
	
	/**
	 * @return true if backlight control is available on this device
	 */
	public boolean isSupported()
	{
		return (mode!=MODE_NONE);
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public boolean isNokia()
	{
		return (mode==MODE_NOKIA);
	}
	
	private static MIDlet midlet;
	// backlight level: 0 is off, 255 is max
	private static int level;
	
		
	public void setLevel(int lvl)
	{
		if(tmr!=null) tmr.cancel();
		// The timer is cancelled before the repeat check, so even a repeated level stops a pending
		// switch-off.
		if (level==lvl) return;
		level=lvl;
		applyLight();
	}
	
	public void toggle()
	{
		// Any nonzero level, including the starting -1, counts as on, so toggle then switches the
		// light off.
		if (level!=0) setLevel(0); else setLevel(255);
	}
	
	public void flash()
	{
		flashFor(duration);
	}
	
	public void flashFor(int dur)
	{
		setLevel(255);
		if(dur>0)
		{
			tmr=new Timer();			
			// After dur milliseconds the light goes off; dur 0 or less leaves the light on.
			tmr.schedule(new PingTask(PingTask.ACTION_LIGHT_OFF),dur);
		}
	}	
}
