package ru.torteza.advplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import ru.torteza.module.utils.managerpl.Track;

/**
 * Класс распаковки треков для работы плеера
 */
public class Decoder {
	/**
	 * Единственный экземпляр декодера
	 */
	private static Decoder instance;
    
    /**
     * Пути к распакованным файлам
     */
    private Map<Long, String> unpackedTracks;
	/**
	 * This is the same named logger that BaseAdvPlayer configures, so its output goes to that
	 * appender.
	 */
	Logger log = Logger.getLogger(AdvPlayer.LOGGER_NAME);

	/**
	 * Создаёт экземпляр класса
	 */
	private Decoder() {
		log.setAdditivity(false);
		unpackedTracks = new HashMap<Long, String>(); 
        // mkdir creates only the last directory, so the parent of MEDIA_DIR must already exist.
        File f = new File(AdvPlayerFX.MEDIA_DIR);
        if(!f.exists()){
            f.mkdir();
        }
	}

    /**
     * Получение единственного экземпляра класса (Singleton)
     */
    public static synchronized Decoder getInstance() {
    	if(instance==null) {
    		instance = new Decoder();
    	}
        return instance;
    }

    /**
     * Возвращает путь к файлу трека на локальном диске
     * @param track - трек для распаковки
     * @return - путь к распакованному файлу
     * @throws IOException 
     */
    public String decodeTrack(final Track track) throws IOException {
        // Lookups are keyed by CRC. A track whose CRC was already seen gets the earlier path back
        // without being unpacked again. The map lives in memory only, so a new process unpacks
        // everything again.
        String res = unpackedTracks.get(track.getCrc());
        if(res == null){
        	log.info("Распаковываю трек");
        	res = unZip(track.getFilePath(), AdvPlayerFX.MEDIA_DIR);
            unpackedTracks.put(track.getCrc(), res);
        } else {
        	log.debug("Трек уже был распакован ранее");
        }
        return res;
    }
    
	/**
	 * Распаковщик
	 * @param pathToZipFile - путь к zip-архиву
	 * @param pathDirTo - путь к директории распаковки
	 * @return - Адрес html-страницы распакованного контента
	 * @throws IOException
	 */
	public static String unZip(final String pathToZipFile, final String pathDirTo) throws IOException {
		String res = null;
		File f = new File(pathToZipFile);
		// The name is taken up to the first dot: "promo.v2.zip" gives "promo" and the result
		// "file:<absolute MEDIA_DIR>/promo/promo.html". That path is returned whether or not the
		// page exists in the archive.
		final String nameDirForContent = f.getName().split("\\.")[0]; //Имя для распаковки
		f = new File(pathDirTo+File.separator+nameDirForContent);
		//Создаем директорию для будущей распаковки
		if(!f.exists()){
        	f.mkdir();
		}
		//Записи архива, выходящие за пределы этой директории, пропускаются
		final String targetDir = f.getCanonicalPath() + File.separator;
		res = "file:" + new File(pathDirTo+File.separator+nameDirForContent+File.separator+nameDirForContent+".html").getAbsolutePath();
		ZipFile zip = null;
		OutputStream out = null;
		try {
			zip = new ZipFile(pathToZipFile);
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			final LinkedList<ZipEntry> zfiles = new LinkedList<ZipEntry>(); //Список файлов архива
			// Directories are created in this first pass and files are written in the second.
			// A file whose folder has no entry of its own gets its folders made before it is written.
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					// Assume directories are stored parents first then children.
					final File dir = new File(pathDirTo+File.separator+nameDirForContent+File.separator+entry.getName());
					if (dir.getCanonicalPath().startsWith(targetDir)) {
						dir.mkdir();
					}
					continue;
				}
				zfiles.add(entry);

			}
			for(final ZipEntry entry:zfiles) {
				final String outPath = pathDirTo+File.separator+nameDirForContent+File.separator+entry.getName();
				// Entries that resolve outside the target directory, such as "../x", are skipped.
				// Existing files are overwritten.
				if (!new File(outPath).getCanonicalPath().startsWith(targetDir)) {
					continue;
				}
				new File(outPath).getParentFile().mkdirs();
				final InputStream entryIn = zip.getInputStream(entry);
		        out = new FileOutputStream(outPath);
		        final byte[] buffer = new byte[1024];
		        int len;
		        while ((len = entryIn.read(buffer)) >= 0) {
		                out.write(buffer, 0, len);
		        }
		        entryIn.close();
		        out.close();
			}
		} finally {
			// Either object may still be null here, and errors from closing are ignored.
			try {
				zip.close();
			} catch (Exception e) {}
			try {
				out.close();
			} catch (Exception e) {}
		}
		return res;
	}
}
