/*
 * Both tests start AdvPlayerSwing in a temporary folder and probe the limits it puts on clients of
 * port 8189. One sends a class outside the allowed packages and expects the connection, not the
 * process, to end. The other tries the port on an outer address of this machine.
 */
package ru.torteza.advplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Optional;

import javax.management.ObjectName;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The socket takes connections from this machine only, and reads only java.* and ru.torteza.* classes */
public class SocketFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void foreignClassClosesTheConnectionAndThePlayerRunsOn() throws Exception {
		try (PlayerProcess player = PlayerProcess.started(AdvPlayerSwing.class, tmp.getRoot(), "1").connect()) {
			// ObjectName is in javax.management, outside both allowed prefixes, so reading it must
			// close this connection.
			player.send(1, new ObjectName("evil:type=x"));
			try {
				player.read();
			} catch (EOFException closed) {
				assertTrue(player.log().contains("Class not allowed"));
				// A new connection answering 0 shows that the process and its status survived the
				// refused object.
				assertEquals(0, player.connect().status());
				// a client that goes away is let go, so it can't take the next pushed 5 or 6
				player.disconnect();
				player.awaitLog("client_1: Закрываю соединение");
				return;
			}
			throw new AssertionError("the connection stayed open");
		}
	}

	@Test(timeout = 60000)
	public void otherAddressesOfThisMachineAreRefused() throws Exception {
		final Optional<InetAddress> outer = NetworkInterface.networkInterfaces()
				.flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst();
		Assume.assumeTrue(outer.isPresent());
		try (PlayerProcess player = PlayerProcess.started(AdvPlayerSwing.class, tmp.getRoot(), "1")) {
			try (Socket socket = new Socket(outer.get(), 8189)) {
				fail("port 8189 answers on " + outer.get());
			} catch (ConnectException refused) {
			}
		}
	}
}
