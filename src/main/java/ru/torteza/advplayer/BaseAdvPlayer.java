/*
 * Sets up shared logging for the player classes: each construction fetches the named log4j logger
 * into the static field, stops it passing events to parent loggers, sets INFO level and attaches a
 * UTF-8 daily file appender.
 */
package ru.torteza.advplayer;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ru.torteza.system.util.PathUtils;

public abstract class BaseAdvPlayer implements AdvPlayer {
	/**
	 * Логгер
	 */
	protected static Logger log;

	public BaseAdvPlayer() {
		//Настраиваем логгер
		log=Logger.getLogger(LOGGER_NAME);
		log.setAdditivity(false);
		log.setLevel  (Level.INFO);
		final DailyRollingFileAppender drfa=new DailyRollingFileAppender();
		drfa.setEncoding("UTF-8");
		drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
		drfa.setFile(PathUtils.getPath("/log/add/adv-player.log"));
		drfa.setDatePattern("'.'yyyy-MM-dd");
		// The setters only store settings; this call opens the file with them, so it must come
		// after them.
		drfa.activateOptions();
		log.addAppender(drfa);
	}

}
