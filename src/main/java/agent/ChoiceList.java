package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ChoiceList extends List implements CommandListener
{
	public static final int MODE_ONE=1;
	public static final int MODE_TWO=2;
	
	private int mode;
	private ChoiceListener listener;
	private Display display;
	private Displayable previous;
	
	/**
	 * mode is passed back unchanged to the listener so one listener can tell lists apart.
	 */
	public ChoiceList(int mode,Display display,ChoiceListener listener,String title,String[] items,Image[] icons,int index)
	{
		super(title,IMPLICIT,items,icons);
		try
		{
			this.mode=mode;
			this.display=display;
			this.listener=listener;
			
			setCommandListener(this);
			addCommand(new Command("Назад",Command.BACK,1));
	
			addCommand(new Command("OK",Command.OK,1));
			// Throws if index is outside the item range; the exception is caught and printed, and
			// the list is then neither shown nor able to return to the previous screen.
			setSelectedIndex(index,true);
			
			previous=display.getCurrent();
			// setCurrent takes effect later, so a list opened from another list's answer still finds
			// that list current: it returns where that list returned.
			if(previous instanceof ChoiceList) previous=((ChoiceList)previous).previous;
			display.setCurrent(this);
		}catch(Exception e2){e2.printStackTrace();}
	
	}
	
	public void commandAction(Command c,Displayable d)
	{
		// The previous screen is restored before the listener runs, so the listener may switch
		// screens itself.
		display.setCurrent(previous);
		if (c.getCommandType()==Command.BACK)
		{
			// Result 2 means cancel and carries index -1 with a null string; result 1 means OK.
			listener.choiceMade(mode,2,-1,null);
			return;
		}
		
		// The select key of the implicit list fires SELECT_COMMAND, which chooses as OK does.
		if (c.getCommandType()==Command.OK || c==SELECT_COMMAND)
		{
			int i=getSelectedIndex();
			listener.choiceMade(mode,1,i,this.getString(i));
			return;
		}
	}
}
