/*
 * Builds small zip archives with the zip helper and passes them to Decoder, first to the static
 * unZip and then to decodeTrack on the shared instance. The first test checks where files land and
 * which entries are dropped. The second checks that decodeTrack unpacks again only when the
 * Track's crc changes.
 */
package ru.torteza.advplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.module.utils.managerpl.Track;

/** The unpacking of site archives that job 4 rests on */
public class DecoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a zip of entry names and contents; a name ending in "/" is a folder */
	static File zip(final File file, final String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come in name and content pairs, so an odd count reads past the end of the
			// array.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	@Test
	public void unZipMakesFoldersFirstAndSkipsEntriesOutsideTheTarget() throws Exception {
		final File to = tmp.newFolder("to");
		final File archive = zip(tmp.newFile("promo.v2.zip"), "promo.html", "<p>promo</p>",
				"img/logo.txt", "logo", "img/", "", "../outside.txt", "x", "css/img/dot.txt", "dot");
		final String page = Decoder.unZip(archive.getPath(), to.getPath());
		// The archive promo.v2.zip yields the folder promo, not promo.v2, and the returned page is
		// a file: URL of the html entry inside that folder.
		assertEquals("file:" + to.getAbsolutePath() + "/promo/promo.html", page);
		assertTrue(new File(to, "promo/promo.html").isFile());
		assertTrue(new File(to, "promo/img/logo.txt").isFile());
		// a file in folders that have no entries of their own
		assertTrue(new File(to, "promo/css/img/dot.txt").isFile());
		assertFalse(new File(to, "outside.txt").exists());
	}

	@Test
	public void decodeTrackUnpacksACrcOnce() throws Exception {
		final File archive = zip(tmp.newFile("once.zip"), "once.html", "<p>once</p>");
		final Decoder decoder = Decoder.getInstance();
		final String page = decoder.decodeTrack(new Track(archive.getPath(), "zip", 5, 4242));
		final File unpacked = new File(AdvPlayer.MEDIA_DIR, "once/once.html");
		// Deleting the unpacked page shows whether the next call with the same crc 4242 unpacks
		// again; it doesn't, yet the same page string comes back.
		assertTrue(unpacked.delete());
		assertEquals(page, decoder.decodeTrack(new Track(archive.getPath(), "zip", 5, 4242)));
		assertFalse(unpacked.exists());
		decoder.decodeTrack(new Track(archive.getPath(), "zip", 5, 4243));
		assertTrue(unpacked.exists());
	}
}
