package ru.torteza.app.configuration;

/**
 * Системные свойства терминала
 */
public class SystemProp {

	/**
	 * @return Папка терминала: рабочая папка, в которой запущена программа
	 */
	public static String getTerminalDir() {
		return System.getProperty("user.dir");
	}

	/**
	 * @return Название ОС (свойство os.name)
	 */
	public static String getOSName() {
		return System.getProperty("os.name");
	}
}
