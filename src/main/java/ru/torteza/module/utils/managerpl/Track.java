package ru.torteza.module.utils.managerpl;

import java.io.Serializable;

/**
 * Трек, который модуль управления передаёт плееру после команды 1
 */
public class Track implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Путь к файлу трека */
	private final String filePath;
	/** Тип трека: "zip" для сайта, иное для медиафайла */
	private final String type;
	/** Длительность показа в секундах */
	private final int durationSec;
	/** Контрольная сумма, по ней декодер находит уже распакованный трек */
	private final long crc;

	public Track(final String filePath, final String type, final int durationSec, final long crc) {
		this.filePath = filePath;
		this.type = type;
		this.durationSec = durationSec;
		this.crc = crc;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getType() {
		return type;
	}

	public int getDurationSec() {
		return durationSec;
	}

	public long getCrc() {
		return crc;
	}
}
