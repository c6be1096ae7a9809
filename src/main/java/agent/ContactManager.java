package agent;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import util.storage.AccountStore;

/**
 * Manages contacts and contact groups.
 * Stores in-memory contacts and groups.
 */
public class ContactManager implements CommandListener, lib.ui.ListListener
{
	public static final int GROUP_PENDING = 0x0065;
	public static final int GROUP_PHONE = 0x0066;
	public static final int GROUP_TEMP = 0x0067;
	
	public static Vector groups=new Vector();
	public static Vector contacts=new Vector();
	public static Vector hiddenContacts=new Vector();
	
	public static ContactManager instance=new ContactManager();
	private static int nextId=200;
	
	/**
	 * Searches the in-memory contact list by address, or by phone when the id has no '@'
	 * @param uid Unique user ID
	 * @return Contact reference or null
	 */
	public static Contact findContact(String uid)
	{
		synchronized(contacts)
		{
			if(contacts.size()>0)
			{
				if(uid.indexOf('@')<0)
				{
					for(int i=0;i<contacts.size();i++)
					{
						Contact c=(Contact)contacts.elementAt(i);
						if(c.phones.indexOf(uid)>=0) return c;
					}
					return null;
				}else{
					for(int i=0;i<contacts.size();i++)
					{
						Contact c=(Contact)contacts.elementAt(i);
						if(c.email.compareTo(uid)==0) return c;
					}
					return null;
				}
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Throws if idx is outside 0..contactCount()-1.
	 */
	public static Contact contactAt(int idx)
	{
		return (Contact)contacts.elementAt(idx);
	}
	
	public static Contact findContactById(int cid)
	{
		if(contacts.size()>0)
		{
			for(int i=0;i<contacts.size();i++)
			{
				Contact c=(Contact)contacts.elementAt(i);
				if(c.id==cid) return c;
			}
		}
		return null;
	}
	
	/**
	 * Contacts whose address is the literal "phone" are shown by their phone numbers instead of
	 * the address.
	 */
	public static String contactLabel(int i)
	{
		Contact c=(Contact)contacts.elementAt(i);
		if(c.email.compareTo("phone")==0)
			return c.phones;
		else
			return c.email;
	}
	
	/**
	 * Throws NullPointerException when no contact matches the name, since findContact returns
	 * null.
	 */
	public static int getStatusByName(String name)
	{
		return ContactManager.findContact(name).status;
	}
	
	public static int groupCount()
	{
		return groups.size();
	}
	
	public static Group groupAt(int i)
	{
		return (Group)groups.elementAt(i);
	}
	
	public static Group groupById(int gid)
	{
		for(int k=0;k<groups.size();k++)
		{
			Group g=ContactManager.groupAt(k);
			if(g.id==gid) return g;
		}
		return null;
	}
	
	public static int contactCount()
	{
		return contacts.size();
	}
	
	public static void setStatus(String uid,int status)
	{
		Contact c=findContact(uid);

		if(c!=null)
		{
			// The sound plays only on a change from offline or unknown (status 0 or below) to
			// online; status changes among online states stay silent.
			if(c.status<=0 && status>0)
			{
				SoundHelper.playSound(1); 
			}
			c.status=status;
			// Sorting runs on every status change, so the list order always reflects current
			// presence.
			sortContacts();
			if(JAgent.display.getCurrent()==MainScreen.contactListForm) MainScreen.showContactList(true);
		}
	}
	
	public static void setAllStatus(int status)
	{
		synchronized(contacts)
		{
			if(contacts.size()>0)
			{
				for(int i=0;i<contacts.size();i++) ((Contact)contacts.elementAt(i)).status=status;
			}
		}
	}
	
	private static Vector toVector(Contact []arr)
	{
		Vector res=new Vector(arr.length);
		for(int i=0;i<arr.length;i++) res.addElement(arr[i]);
		return res;
	}
	
	/**
	 * Orders contacts by name; the status passes of sortContacts keep that order
	 */
	private static void sortByName()
	{
		for(int i=1;i<contacts.size();i++)
		{
			Contact cont=contactAt(i);
			int j=i;
			while(j>0 && contactAt(j-1).nick.toLowerCase().compareTo(cont.nick.toLowerCase())>0) j--;
			contacts.removeElementAt(i);
			contacts.insertElementAt(cont,j);
		}
	}

	/**
	 * Sorts contact list by status
	 */
	public static void sortContacts()
	{
		synchronized(contacts)
		{
			// An empty list returns early, so group counters keep their old values.
			if(contacts==null || contacts.size()==0) return;
	
			if(util.settings.Preferences.getInt(MainScreen.PREF_SORT_ORDER,1)==1) sortByName();
			int k=0;
			Contact cont;
	
			// sort contacts by status
			Contact arr[]=new Contact[contacts.size()];
			// Online statuses 1..4 come first in ascending order; a contact with any other status
			// (for example -2 or 5) goes with the offline ones below.
			for(int j=1;j<5;j++) // statuses 1..4
			{
				for(int i=0;i<contacts.size();i++)
				{
					cont=contactAt(i);
					if(cont.status==j)
					{
						arr[k]=cont;
						k++;
					}
				}
			}
			// offline contacts in regular groups
			for(int i=0;i<contacts.size();i++)
			{
				cont=contactAt(i);
				// Offline contacts in server groups (ids below GROUP_PENDING) come before those in
				// the built-in groups 0x65..0x67.
				if((cont.status<1 | cont.status>4) & cont.groupId<GROUP_PENDING){arr[k]=cont;k++;}
			}
			// offline contacts in built-in groups
			for(int i=0;i<contacts.size();i++)
			{
				cont=contactAt(i);
				if((cont.status<1 | cont.status>4) & cont.groupId>=GROUP_PENDING){arr[k]=cont;k++;}
			}
			contacts=toVector(arr);
			k=0;
			// sort by group & count contacts
			if(util.settings.Preferences.getBoolean(MainScreen.PREF_GROUP_CONTACTS,true))
			{
				try
				{
					// The group pass rebuilds arr group by group, so contacts keep their status
					// order within each group while groups follow the order of the groups vector.
					for(int j=0;j<groups.size();j++)
					{
						Group grp=ContactManager.groupAt(j);
						int idx=0,online=0;
						for(int i=0;i<contacts.size();i++)
						{
							cont=ContactManager.contactAt(i);
							if(cont.groupId==grp.id)
							{
								arr[k]=cont;k++;
								idx++;
								if(cont.status>0)online++;
							}
						}
						grp.total=idx;
						grp.online=online;
					}
					// A contact whose group id matches no group goes last, so none is lost or
					// repeated.
					for(int i=0;i<contacts.size();i++)
						if(groupById(contactAt(i).groupId)==null){arr[k]=contactAt(i);k++;}
					contacts=toVector(arr);arr=null;

				}catch(Exception e)
				{
					System.out.println("Sorting error: "+e.getMessage());
				}
			}
		}
	}


	/**
	 * Parses the contact list packet: groups first, then contacts
	 */
	public static void loadData(byte []data)
	{
		int tmp,slen,idx;
		// Layout: group count at offset 4, then two length-prefixed strings that are read and
		// skipped before the group records start.
		int groupCount=ByteCodec.readInt(data,4);
		groups.removeAllElements();
		hiddenContacts.removeAllElements();
		
		slen=ByteCodec.readInt(data,8);
		ByteCodec.readString(data,12,slen);
		idx=12+slen;
		slen=ByteCodec.readInt(data,idx);
		ByteCodec.readString(data,idx+4,slen);
		// Steps past the second string and its length prefix.
		idx+=4+slen;
		
		for(int i=0;i<groupCount;i++)
		{
			tmp=ByteCodec.readInt(data,idx);
			
			slen=ByteCodec.readInt(data,idx+4);
			String groupName=ByteCodec.readString(data,idx+8,slen);

			// Each group record is a 4-byte value, a 4-byte length and the name.
			idx+=8+slen;
			// Server groups take their list position as id, so they get ids 0..groupCount-1, below
			// the built-in ids 0x65..0x67.
			groups.addElement(new Group(i,tmp,groupName));
		}

		// built-in groups: phone, pending authorization and temporary
		groups.addElement(new Group(GROUP_PHONE,0,"Телефонные"));
		groups.addElement(new Group(GROUP_PENDING,0,"Жду авторизации"));
		groups.addElement(new Group(GROUP_TEMP,0,"Временные"));

		Contact cont;
		// Contacts from the packet get ids from 20 upward in packet order, so an existing contact
		// is matched by its position rather than its address.
		int i=20;
		ProgressBar.setProgress(70);
		synchronized(contacts)
		{
			// Every contact is marked -2 first; contacts still at -2 after parsing were absent
			// from the packet and are removed below.
			setAllStatus(-2);
			while(idx<data.length)
			{
				cont=findContactById(i);
				if(cont==null)
				{
					cont=new Contact(i);
				}
				i++;
				cont.flags=ByteCodec.readInt(data,idx);
				cont.groupId=ByteCodec.readInt(data,idx+4);
				slen=ByteCodec.readInt(data,idx+8);
				cont.email=ByteCodec.readString(data,idx+12,slen);
				tmp=idx+12+slen;
				slen=ByteCodec.readInt(data,tmp);
				cont.nick=ByteCodec.readString(data,tmp+4,slen);
				if(cont.nick.length()==0) cont.nick=cont.email;
				tmp+=(4+slen);
				cont.serverFlags=ByteCodec.readInt(data,tmp);
				cont.status=ByteCodec.readInt(data,tmp+4);
				slen=ByteCodec.readInt(data,tmp+8);
				cont.phones=ByteCodec.readString(data,tmp+12,slen);
				idx=tmp+slen+12;
				// Flag 0x10 sends the contact to the hidden list instead of the visible one (a
				// listed contact leaves it); the add form uses the same bit for "ignore".
				if((cont.flags & 0x10)!=0)
				{
					hiddenContacts.addElement(cont);
					contacts.removeElement(cont);
				}else
				{
					// A second entry with an address that is already listed is not added again, nor
					// a listed entry that is reused.
					if(findContact(cont.email)==null && !contacts.contains(cont))
						contacts.addElement(cont);
					// Group ids above 19 are treated as invalid and reset to group 0; phone and
					// pending contacts are then moved to the built-in groups.
					if(cont.groupId>19) cont.groupId=0; // wrong group
					if(cont.email.compareTo("phone")==0)cont.groupId=GROUP_PHONE;
					if((cont.serverFlags&1)!=0)cont.groupId=GROUP_PENDING;
				}
			}
			ProgressBar.setProgress(90);
			// drop contacts that were not in the received list
			for(i=0;i<contacts.size();)
			{
				cont=contactAt(i);
				if(cont.status==-2)contacts.removeElementAt(i);else i++;
			}
		}

		MainScreen.showContactList(false);
	}
	
	public static Contact addContact(String uid)
	{
		// Ids start at 200, above the ids loadData assigns from 20 upward in packet order.
		Contact cont=new Contact(nextId++);
		cont.nick=uid;
		cont.email=uid;
		cont.phones=new String();
		cont.status=0;
		// New contacts go to the temporary group, which saveContacts does not persist.
		cont.groupId=GROUP_TEMP;
		synchronized(contacts)
		{
			contacts.addElement(cont);
		}
		return cont;
	}
	
	private static Form addForm=null;
	private static MessageCanvas moveForm=null;


	/**
	 * Handles commands from the add and move contact forms
	 */
	public void commandAction(Command c,Displayable d)
	{
		if(d==addForm)
		{
			if(c==MainScreen.okCommand)
			{
				boolean choices[]=new boolean[4];
				((ChoiceGroup)addForm.get(2)).getSelectedFlags(choices);
				int flags=0;
				// The choice items map to 1=always visible (8), 2=always invisible (4), 3=ignore
				// (0x10); item 0 becomes the auth-request argument.
				if(choices[1]) flags|=8;
				if(choices[2]) flags|=4;
				if(choices[3]) flags|=0x10;
				int groupId=0;
				if(MainScreen.currentGroup!=null) groupId=MainScreen.currentGroup.id;
				MailMessage.sendAddContact(0,groupId,
					((TextField)addForm.get(0)).getString(),
					((TextField)addForm.get(1)).getString(),
					choices[0]);
				addForm=null;
			}else
			{
				MainScreen.showMainMenu();
				addForm=null;
			}
		}else if(d==moveForm)
		{
			if(c==MainScreen.okCommand)
			{
				// moveForm is not cleared on OK, so it stays current until another screen replaces
				// it.
				MailMessage.sendModifyContact(MainScreen.currentContact.id,0,moveForm.getCurrentKey(),MainScreen.currentContact.email,MainScreen.currentContact.nick);
			}else
			{
				MainScreen.showContactMenu();
				moveForm=null;
			}
		}
	}
	
	/**
	 * action 1 means confirmed; types 1..5 are modify-flag, rename, add-by-tag, and two group
	 * operations on currentGroup.
	 */
	public void onResult(int type,int action,String text)
	{
		if(action==1)
		{
			switch(type)
			{
				case 1:
					MailMessage.sendModifyContact(MainScreen.currentContact.id,1,MainScreen.currentContact.groupId,MainScreen.currentContact.email,MainScreen.currentContact.nick);
					break;
				case 2:
					MailMessage.sendModifyContact(MainScreen.currentContact.id,0,MainScreen.currentContact.groupId,MainScreen.currentContact.email,text);
					break;
				case 3:
					MailMessage.sendAddContact(2,0,text,new String(),false);
					break;
				case 4:
					MailMessage.sendModifyContact(MainScreen.currentGroup.id,2,0,text,new String());
					break;
				case 5:
					MailMessage.sendModifyContact(MainScreen.currentGroup.id,3,0,MainScreen.currentGroup.name,new String());
					break;
			}
		}else
		{
			MainScreen.showContactList(false);
		}
	}

	/**
	 * Displays form to add user to contact list
	 */	
	public static void showContactForm(String uid,String nick)
	{
		addForm=new Form("Добавить контакт");
		
		addForm.append(new TextField("Адрес",uid,50,TextField.EMAILADDR));
		addForm.append(new TextField("Ник",nick,50,TextField.ANY));
		
		final ChoiceGroup flags=new ChoiceGroup("Флаги",ChoiceGroup.MULTIPLE);
		flags.append("Запрос авторизации",null);
		flags.append("Я всегда видим",null);
		flags.append("Я всегда невидим",null);
		flags.append("Игнорировать",null);
		flags.setSelectedIndex(0, true);
		
		addForm.append(flags);
		addForm.setCommandListener(new ContactManager());
		
		addForm.addCommand(MainScreen.backCommand);
		addForm.addCommand(MainScreen.okCommand);
		
		JAgent.display.setCurrent(addForm);
	}

	public static void showAddContactForm()
	{
		showContactForm("@mail.ru","Контакт");
	}

	/**
	 * Displays a list of groups the current contact can be moved to
	 */
	public static void showMoveForm()
	{
		moveForm=new MessageCanvas("Перемещение контакта",false);
		for(int i=0;i<ContactManager.groups.size();i++)
		{
			Group grp=ContactManager.groupAt(i);
			// Built-in groups (ids 100 and above) and the current group are not offered as
			// targets.
			if(grp.id!=MainScreen.currentContact.groupId && grp.id<100)moveForm.addText(grp.name,grp.id);
		}

		moveForm.setCommandListener(new ContactManager());
		moveForm.addCommand(MainScreen.backCommand);
		moveForm.setLeftCommand(MainScreen.okCommand);
		moveForm.activateDefault();
	}

	/**
	 * Saves groups and non-temporary contacts to the record store
	 */
	public static void saveContacts()
	{
		// An empty list returns early, so stored data is not overwritten with nothing.
		if(contacts.size()==0) return;
		try
		{
			AccountStore account=new AccountStore(MainScreen.accountName+"G");
			String [] names=new String[groups.size()];
			int i; 
			for(i=0;i<groups.size();i++)
			{
				names[i]=groupAt(i).toRecord();
			}
			account.save(names);
			account=new AccountStore(MainScreen.accountName+"L");
			names=new String[contacts.size()];
			for(i=0;i<contacts.size();i++)
			{
				Contact cont=contactAt(i);
				// Temporary-group contacts leave a null slot in the array, because the array index
				// always follows the list index.
				if(cont.groupId<GROUP_TEMP)
				{
					names[i]=cont.serialize();
				}
			}
			account.save(names);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			for(int i=0;i<contacts.size();i++)
			{
				Contact cont=contactAt(i);
				if(cont.groupId<GROUP_TEMP) cont.save();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads groups and contacts from the record store
	 */
	public static void loadContacts()
	{
		try
		{
			AccountStore account=new AccountStore(MainScreen.accountName+"G");
			groups.removeAllElements();
			String [] names=account.load();
			if(names!=null && names.length>0)
			{
				for(int i=0;i<names.length;i++)groups.addElement(new Group(names[i]));
			}
			account=new AccountStore(MainScreen.accountName+"L");
			contacts.removeAllElements();
			names=account.load();
			if(names!=null && names.length>0)
			{
				for(int i=0;i<names.length;i++)
				{
					Contact cont=new Contact(names[i]);
					contacts.addElement(cont);
					// restore runs after the contact is already in the list, so a failure stops
					// loading with the earlier contacts kept.
					cont.load();
				}
			}
	
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
