/*
 * Each test starts the player named by the parameter in a fresh temporary terminal folder with the
 * argument "1", connects to port 8189 and drives it with commands 1, 2, 3 and 11. The parameter
 * list runs every test once for AdvPlayerFX and once for AdvPlayerSwing. The Before and After
 * methods bracket each test, so every test gets its own process and ends it forcibly when done.
 */
package ru.torteza.advplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Jobs 3, 5, 6 and 7 in both players: play, status, stop and exit over port 8189 */
@RunWith(Parameterized.class)
public class CommandTest {
	@Parameterized.Parameters(name = "{0}")
	public static List<Class<?>> players() {
		return Arrays.asList(AdvPlayerFX.class, AdvPlayerSwing.class);
	}

	@Parameterized.Parameter
	public Class<?> main;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PlayerProcess player;

	@Before
	public void start() throws Exception {
		player = PlayerProcess.started(main, tmp.getRoot(), "1").connect();
	}

	@After
	public void end() throws Exception {
		player.close();
	}

	@Test
	public void playedFileSends5AndUnplayableSends6() throws Exception {
		player.play(PlayerProcess.CLIP, "video", 0, 1);
		player.awaitPlaying();
		assertEquals(5, player.read());
		assertTrue(player.log().contains("Ролик показан"));
		// the pushed result resets the status
		assertEquals(0, player.status());
		// A path in the empty temporary folder names no file, so the player must push 6 instead of
		// 5.
		player.play(new File(tmp.getRoot(), "missing.mp4").getPath(), "video", 0, 2);
		assertEquals(6, player.read());
	}

	@Test
	public void stopEndsTheVideoBeforeItsEnd() throws Exception {
		player.play(PlayerProcess.CLIP, "video", 0, 1);
		player.awaitPlaying();
		player.send(2);
		player.awaitLog("Останавливаю показ");
		Thread.sleep(2500);
		// a video that was not stopped would have pushed 5 by now
		assertEquals(2, player.status());
	}

	@Test
	public void exitEmptiesUnpackedSitesAndEnds() throws Exception {
		// The folder must exist before command 3 so that the emptiness check after the process
		// ends shows that the player cleared it.
		assertTrue(new File(tmp.getRoot(), "UnpackedSites/site").mkdirs());
		player.send(3);
		assertTrue(player.ends());
		assertEquals(0, new File(tmp.getRoot(), "UnpackedSites").list().length);
	}
}
