/*
 * Each test launches a player in a temporary terminal folder and judges its start from the log
 * file and from whether the process ends. The argument order differs by player: AdvPlayerFX takes
 * the screen number and then the VLC library path, and AdvPlayerSwing takes them the other way
 * round. Start-up is also checked for emptying UnpackedSites, for a second copy on the same port,
 * and for a screen number past the display's one screen.
 */
package ru.torteza.advplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1, 2, 8 and 9: the players' start on a one-screen display */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fxOpensOnTheChosenScreenAndEmptiesUnpackedSites() throws Exception {
		final File dir = tmp.getRoot();
		// A leftover folder makes the later emptiness check show that start-up cleared
		// UnpackedSites, since the check runs before the process is closed.
		assertTrue(new File(dir, "UnpackedSites/old").mkdirs());
		try (PlayerProcess fx = PlayerProcess.started(AdvPlayerFX.class, dir, "1", "/usr/lib")) {
			final String log = fx.log();
			for (final String line : new String[] {"Проигрыватель рекламы", "Информация о найденных экранах",
					"Значение SCREEN_NUMBER изменено на 1", "VLC library path заменен на /usr/lib",
					"Выбран экран", "Создал сцену"}) {
				assertTrue(line, log.contains(line));
			}
			assertFalse(log, log.contains("ERROR"));
			assertEquals(0, new File(dir, "UnpackedSites").list().length);
		}
	}

	@Test
	public void swingTakesThePathFirstAndTheScreenSecond() throws Exception {
		try (PlayerProcess swing = PlayerProcess.started(AdvPlayerSwing.class, tmp.getRoot(), "/usr/lib", "1")) {
			final String log = swing.log();
			assertTrue(log.contains("VLC library path заменен на /usr/lib"));
			assertTrue(log.contains("Значение SCREEN_NUMBER изменено на 1"));
			assertTrue(log.contains("mediaPlayerComponent создан"));
			assertFalse(log, log.contains("ERROR"));
		}
	}

	@Test
	public void secondCopyEndsAndTheFirstRunsOn() throws Exception {
		try (PlayerProcess first = PlayerProcess.started(AdvPlayerSwing.class, tmp.getRoot(), "1")) {
			// The second copy is built directly, because started would wait on the shared log,
			// which already holds READY from the first copy; the second copy must end by itself
			// within 30 seconds.
			final PlayerProcess second = new PlayerProcess(AdvPlayerSwing.class, tmp.getRoot(), "1");
			assertTrue(second.ends());
			assertTrue(first.log().contains("возможно запущена вторая копия"));
			assertTrue(first.process.isAlive());
			assertEquals(0, first.connect().status());
		}
	}

	@Test
	public void missingScreenEndsTheProcess() throws Exception {
		// the default screen 2 and a given screen 3, both past the one screen present, one at a time
		assertEndsOnAMissingScreen(new PlayerProcess(AdvPlayerSwing.class, tmp.newFolder()));
		assertEndsOnAMissingScreen(new PlayerProcess(AdvPlayerFX.class, tmp.newFolder(), "3"));
	}

	private static void assertEndsOnAMissingScreen(final PlayerProcess player) throws Exception {
		assertTrue(player.ends());
		assertTrue(player.log(), player.log().matches("(?s).*Не обнаружен .*экран.*"));
		// READY absent from the log shows that the player ended before opening its socket.
		assertFalse(player.log().contains(PlayerProcess.READY));
	}
}
