/*
 * Starts AdvPlayerFX or AdvPlayerSwing in its own temporary terminal folder and sends zip tracks
 * over port 8189. The FX test times the span from just before command 1 to the pushed 5 and checks
 * where the site was unpacked. An empty file named bad.zip must then be answered with 6.
 */
package ru.torteza.advplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 4: a zip track shows a site in AdvPlayerFX and is refused by AdvPlayerSwing */
public class SiteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fxShowsASiteForItsDurationAndRefusesABadArchive() throws Exception {
		final File site = DecoderTest.zip(tmp.newFile("site.zip"), "site.html", "<h1>site</h1>");
		final File bad = tmp.newFile("bad.zip");
		final File dir = tmp.newFolder("terminal");
		try (PlayerProcess fx = PlayerProcess.started(AdvPlayerFX.class, dir, "1").connect()) {
			final long start = System.currentTimeMillis();
			fx.play(site.getPath(), "zip", 2, 7);
			fx.awaitPlaying();
			// another connection while the site shows leaves its countdown running
			try (Socket other = new Socket("localhost", 8189)) {
				// Writing the stream header and closing at once makes a complete short-lived
				// client, after which the first connection must still receive the 5.
				new ObjectOutputStream(other.getOutputStream()).flush();
			}
			assertEquals(5, fx.read());
			// A duration of 2 seconds means the 5 can't arrive sooner than 2000 ms after start.
			assertTrue(System.currentTimeMillis() - start >= 2000);
			assertTrue(fx.log().contains("Сайт показан"));
			assertTrue(new File(dir, "UnpackedSites/site/site.html").isFile());
			fx.play(bad.getPath(), "zip", 2, 8);
			assertEquals(6, fx.read());
		}
	}

	@Test
	public void swingAnswersAZipWith6() throws Exception {
		final File site = tmp.newFile("site.zip");
		try (PlayerProcess swing = PlayerProcess.started(AdvPlayerSwing.class, tmp.getRoot(), "1").connect()) {
			swing.play(site.getPath(), "zip", 2, 7);
			assertEquals(6, swing.read());
			assertTrue(swing.log().contains("не поддерживает показ сайтов"));
		}
	}
}
