/*
 * Handles contact directory search. showSearchForm builds the query form, and its command handler
 * sends either an e-mail search or a field search, both as command 4137 packets. handleResponse
 * parses the server's reply into a list of field names and a Vector of records, each a String
 * array in field-name order. showResult then displays the record at resultIndex with previous,
 * next, back and add commands. All state sits in static fields, so only one search and one result
 * screen exist at a time.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MessageHandler
    implements CommandListener
{

    public MessageHandler()
    {
    }

    /**
     * Linear search of the field names from the last response; it returns -1 when the name is
     * absent, and a record read with -1 then throws.
     */
    public static int indexOfField(String name)
    {
        for(int i = 0; i < fieldNames.length; i++)
            if(fieldNames[i].compareTo(name) == 0)
                return i;

        return -1;
    }

    /**
     * Payload: a status int, a field count, eight skipped bytes, count length-prefixed names, then
     * records of count length-prefixed values until the payload ends. Statuses 0, 2 and 3 show an
     * error alert, and any other status is treated as success.
     */
    public static void handleResponse(byte payload[])
    {
        int offset = 0;
        String error = null;
        // Each new response starts from the first record.
        resultIndex = 0;
        switch(ByteCodec.readInt(payload, offset))
        {
        case 0:
            error = "Ничего не найдено.";
            break;

        case 2:
            error = "Ошибка базы данных";
            break;

        case 3:
            error = "Слишком много запросов, поиск временно прекращен";
            break;
        }
        if(error != null)
        {
            MainScreen.showAlert(ERROR_TITLE, error);
            return;
        }
        offset += 4;
        int count = ByteCodec.readInt(payload, offset);
        fieldNames = new String[count];
        results = new Vector();
        // Moves from offset 4 to 16: the four bytes of the count plus the eight skipped bytes.
        offset += 12;
        for(int i = 0; i < count; i++)
        {
            int len = ByteCodec.readInt(payload, offset);
            offset += 4;
            fieldNames[i] = ByteCodec.readString(payload, offset, len);
            offset += len;
        }

        // Records repeat until the offset reaches the payload end, and each record holds exactly
        // count values.
        while(offset < payload.length) 
        {
            String item[] = new String[count];
            for(int i = 0; i < count; i++)
            {
                int len = ByteCodec.readInt(payload, offset);
                offset += 4;
                item[i] = ByteCodec.readString(payload, offset, len);
                offset += len;
            }

            results.addElement(item);
        }
        showResult();
    }

    /**
     * Builds a new result screen each time, titled with the 1-based position; for example, index 0
     * of 5 records shows as 1 of 5. Lines for the known fields are added in a fixed order, each
     * tagged with its field index. A missing field or bad value throws and skips the remaining
     * lines, but the screen is still activated.
     */
    public static void showResult()
    {
        resultScreen = new MessageCanvas(new StringBuffer().append("Поиск ").append(resultIndex + 1).append(" из ").append(results.size()).toString(), false);
        resultScreen.setCommandListener(new MessageHandler());
        resultScreen.setMode(MessageCanvas.MODE_PAGES);
        resultScreen.addCommand(MainScreen.backCommand);
        resultScreen.addCommand(MainScreen.addItemCommand);
        resultScreen.addCommand(MessageCanvas.nextCommand);
        resultScreen.addCommand(MessageCanvas.prevCommand);
        try
        {
            currentRecord = (String[])results.elementAt(resultIndex);
            int idx = indexOfField("Nickname");
            resultScreen.addTextItem(new StringBuffer().append("Ник: ").append(currentRecord[idx]).toString(), idx);
            idx = indexOfField("Username");
            String user = currentRecord[idx];
            idx = indexOfField("Domain");
            resultScreen.addTextItem(new StringBuffer().append("Адрес: ").append(user).append('@').append(currentRecord[idx]).toString(), idx);
            idx = indexOfField("FirstName");
            resultScreen.addTextItem(new StringBuffer().append("Имя: ").append(currentRecord[idx]).toString(), idx);
            idx = indexOfField("LastName");
            resultScreen.addTextItem(new StringBuffer().append("Фамилия: ").append(currentRecord[idx]).toString(), idx);
            idx = indexOfField("Birthday");
            resultScreen.addTextItem(new StringBuffer().append("День рождения: ").append(currentRecord[idx]).toString(), idx);
            idx = indexOfField("Sex");
            // A sex value of 2 shows as female and any other number as male; a non-number throws.
            resultScreen.addTextItem(new StringBuffer().append("Пол: ").append(Integer.parseInt(currentRecord[idx]) == 2 ? "Ж" : "М").toString(), idx);
            idx = indexOfField("Phone");
            resultScreen.addTextItem(new StringBuffer().append("Телефоны: ").append(currentRecord[idx]).toString(), idx);
            idx = indexOfField("Location");
            resultScreen.addTextItem(new StringBuffer().append("Положение: ").append(currentRecord[idx]).toString(), idx);
        }
        catch(Exception e) { }
        resultScreen.activateDefault();
    }

    /**
     * Item order matters: commandAction reads items by position (0 e-mail, 1 nick, 2 first name, 3
     * last name, 4 sex, 5 and 6 ages, 12 online-only), so inserting an item shifts those indexes.
     */
    public static void showSearchForm()
    {
        searchForm = new Form("Поиск контактов");
        searchForm.append(new TextField("e-mail", null, 50, TextField.EMAILADDR));
        searchForm.append(new TextField("Ник", null, 50, TextField.ANY));
        searchForm.append(new TextField("Имя", null, 20, TextField.ANY));
        searchForm.append(new TextField("Фамилия", null, 30, TextField.ANY));
        searchForm.append(new ChoiceGroup("Пол", ChoiceGroup.EXCLUSIVE, SEX_OPTIONS, null));
        searchForm.append(new TextField("Мин. возраст", null, 3, TextField.NUMERIC));
        searchForm.append(new TextField("Макс. возраст", null, 3, TextField.NUMERIC));
        searchForm.append(new TextField("*Город", null, 50, TextField.ANY));
        searchForm.append(new ChoiceGroup("Зодиак", ChoiceGroup.EXCLUSIVE, ZODIAC_OPTIONS, null));
        searchForm.append(new TextField("*Месяц рождения", null, 2, TextField.NUMERIC));
        searchForm.append(new TextField("*День рождения", null, 2, TextField.NUMERIC));
        searchForm.append(new TextField("*Регион", null, 50, TextField.ANY));
        ChoiceGroup onlineOnly = new ChoiceGroup("*Зодиак", ChoiceGroup.MULTIPLE);
        onlineOnly.append("Только онлайн", null);
        searchForm.append(onlineOnly);
        searchForm.setCommandListener(new MessageHandler());
        searchForm.addCommand(MainScreen.backCommand);
        searchForm.addCommand(MainScreen.directoryCommand);
        JAgent.display.setCurrent(searchForm);
    }

    /**
     * Dispatches by screen: result screen commands page through results, add a contact or go back,
     * while search form commands go back or run a search.
     */
    public void commandAction(Command cmd, Displayable d)
    {
        if(d == resultScreen)
        {
            if(cmd == MainScreen.backCommand)
            {
                // Back drops the parsed results and field names before returning to the contact
                // list.
                fieldNames = null;
                results = null;
                MainScreen.showContactList(false);
                resultScreen = null;
            } else
            if(cmd == MainScreen.addItemCommand)
            {
                // Builds the address as username@domain from the shown record and passes it with
                // the nick to the contact form.
                int idx = indexOfField("Username");
                StringBuffer login = new StringBuffer().append(currentRecord[idx]).append('@');
                idx = indexOfField("Domain");
                login.append(currentRecord[idx]);
                idx = indexOfField("Nickname");
                ContactManager.showContactForm(login.toString(), currentRecord[idx]);
            } else
            if(cmd == MessageCanvas.prevCommand)
            {
                if(resultIndex > 0)
                {
                    resultIndex--;
                    showResult();
                }
            } else
            if(cmd == MessageCanvas.nextCommand && resultIndex != results.size() - 1)
            {
                resultIndex++;
                showResult();
            }
        } else
        if(d == searchForm)
        {
            if(cmd == MainScreen.backCommand)
            {
                MainScreen.showMainMenu();
                searchForm = null;
            } else
            {
                String email = ((TextField)searchForm.get(0)).getString();
                // A non-empty e-mail takes priority, and the other fields are then ignored.
                if(email.length() > 0)
                {
                    sendEmailSearch(email);
                    return;
                }
                try
                {
                    // Slots are field indexes sent by sendSearch: 2 nick, 3 first name, 4 last
                    // name, 5 sex, 7 and 8 the age range, 9 online-only. Unset slots stay null and
                    // are skipped, and "any" sex keeps index 0, so it is not sent.
                    String item[] = new String[15];
                    item[2] = ((TextField)searchForm.get(1)).getString();
                    item[3] = ((TextField)searchForm.get(2)).getString();
                    item[4] = ((TextField)searchForm.get(3)).getString();
                    int index = ((ChoiceGroup)searchForm.get(4)).getSelectedIndex();
                    if(index > 0)
                        item[5] = String.valueOf(index);
                    item[7] = ((TextField)searchForm.get(5)).getString();
                    item[8] = ((TextField)searchForm.get(6)).getString();
                    boolean flags[] = new boolean[1];
                    ((ChoiceGroup)searchForm.get(12)).getSelectedFlags(flags);
                    item[9] = flags[0] ? "1" : "0";
                    sendSearch(item);
                }
                catch(Exception e)
                {
                    // Any failure reading the form returns to the main menu.
                    MainScreen.showMainMenu();
                }
            }
        }
    }

    /**
     * Does nothing while presenceStatus is 0. Layout: int 0 at offset 0, then the username written
     * by ByteCodec.writeString at offset 4, then int 1 and the domain after it; the buffer is 16
     * bytes plus the two strings' character counts.
     */
    public static void sendEmailSearch(String email)
    {
        if(MailClient.presenceStatus == 0)
            return;
        Packet p = new Packet(4137);
        int pos = email.indexOf('@');
        // An address without '@' is rejected with an alert before anything is sent; everything
        // before the first '@' becomes the username.
        if(pos < 0)
        {
            MainScreen.showAlert(ERROR_TITLE, "Неверный e-mail");
            return;
        }
        String username = email.substring(0, pos);
        String domain = email.substring(pos + 1);
        p.data = new byte[16 + username.length() + domain.length()];
        ByteCodec.writeInt(p.data, 0, 0);
        int offset = 4;
        offset += 4 + ByteCodec.writeString(p.data, offset, username);
        ByteCodec.writeInt(p.data, offset, 1);
        ByteCodec.writeString(p.data, offset + 4, domain);
        MailClient.connection.sendPacket(p);
    }

    /**
     * Skipped while presenceStatus is 0. Sends each non-empty field as its array index followed by
     * the value from ByteCodec.writeString, in a buffer of 8 bytes per field plus the fields'
     * characters. Example: fields 2 and 3 set to "ab" and "xyz" give 16 + 5 = 21 bytes.
     */
    public static void sendSearch(String fields[])
    {
        if(MailClient.presenceStatus == 0)
            return;
        Packet packet = new Packet(4137);
        int fieldCount = 0;
        int totalLength = 0;
        for(int i = 0; i < fields.length; i++)
            if(fields[i] != null && fields[i].length() > 0)
            {
                fieldCount++;
                totalLength += fields[i].length();
            }

        packet.data = new byte[8 * fieldCount + totalLength];
        ByteCodec.writeInt(packet.data, 0, 0);
        int offset = 0;
        for(int i = 0; i < fields.length; i++)
            if(fields[i] != null && fields[i].length() > 0)
            {
                ByteCodec.writeInt(packet.data, offset, i);
                offset += 8 + ByteCodec.writeString(packet.data, offset + 4, fields[i]);
            }

        MailClient.connection.sendPacket(packet);
    }

    private static final String ERROR_TITLE = "Ошибка поиска";
    /**
     * The result screen in view; commandAction compares the displayable against it to route
     * commands.
     */
    static MessageCanvas resultScreen = null;
    private static String fieldNames[] = null;
    private static Vector results = null;
    /**
     * The record currently shown, read by the add command.
     */
    private static String currentRecord[] = null;
    private static Form searchForm = null;
    private static int resultIndex = 0;
    /**
     * The position is the sex code sent in the query; position 0 means any.
     */
    private static final String SEX_OPTIONS[] = {
        "Любой", "Мужской", "Женский"
    };
    private static final String ZODIAC_OPTIONS[] = {
        "Любой", "Овен", "Козерог", "Телец", "Близнецы", "Рак", 
        "Лев", "Дева", "Весы", "Скорпион", "Стрелец", "Водолей", "Рыбы"
    };

}
