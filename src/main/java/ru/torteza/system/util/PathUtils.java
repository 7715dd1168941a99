package ru.torteza.system.util;

import java.io.File;

import ru.torteza.app.configuration.SystemProp;

/**
 * Пути к файлам терминала
 */
public class PathUtils {

	/**
	 * @param path Путь относительно папки терминала, например "/log/add/adv-player.log"
	 * @return Тот же путь внутри папки терминала
	 */
	public static String getPath(final String path) {
		return new File(SystemProp.getTerminalDir(), path).getPath();
	}
}
