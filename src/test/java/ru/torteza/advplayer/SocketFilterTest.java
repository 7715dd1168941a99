package ru.torteza.advplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The socket reads only java.* and ru.torteza.* classes */
public class SocketFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void foreignClassClosesTheConnectionAndThePlayerRunsOn() throws Exception {
		try (PlayerProcess player = PlayerProcess.started(AdvPlayerSwing.class, tmp.getRoot(), "1").connect()) {
			player.send(1, new ObjectName("evil:type=x"));
			try {
				player.read();
			} catch (EOFException closed) {
				assertTrue(player.log().contains("Class not allowed"));
				assertEquals(0, player.connect().status());
				return;
			}
			throw new AssertionError("the connection stayed open");
		}
	}
}
