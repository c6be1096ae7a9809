package agent;

/**
 * A connection failure: code tells what failed, detail where.
 */
public class AgentEvent extends Exception {
	int code;
	int detail;

	public AgentEvent(int code, int detail) {
		super(code + "/" + detail);
		this.code = code;
		this.detail = detail;
	}

	/**
	 * Disconnects and shows an alert over the main menu.
	 */
	public static void report(AgentEvent e) {
		String text;
		// Codes without a text of their own still show their numbers in the title through
		// getMessage, as "code/detail".
		switch (e.code) {
		case 111:
			text = "Неверное имя или пароль";
			break;
		case 120:
			text = "Ошибка ввода-вывода";
			break;
		case 122:
			text = "Нет подключения";
			break;
		case 123:
			text = "Сервер не найден";
			break;
		case 124:
			text = "Ошибка протокола";
			break;
		case 125:
			text = "Неверный адрес сервера";
			break;
		default:
			text = "Ошибка";
		}
		// Disconnects first, then shows the main menu, so the alert is shown over the menu.
		MailClient.disconnect();
		MainScreen.showMainMenu();
		MainScreen.showAlert("Ошибка " + e.getMessage(), text);
	}
}
