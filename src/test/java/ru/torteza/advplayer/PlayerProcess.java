package ru.torteza.advplayer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.torteza.module.utils.managerpl.Track;

/**
 * Runs a player's real main as a child process with the test's classpath, in a terminal folder,
 * on the test's DISPLAY, and talks to it over port 8189 as the control module does.
 */
class PlayerProcess implements AutoCloseable {
	static final String READY = "Открыл сокет. Ожидаю подключений на порту 8189";
	static final String CLIP = new File("test-classes/clip.mp4").getAbsolutePath();

	final File dir;
	final Process process;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	PlayerProcess(final Class<?> main, final File dir, final String... args) throws IOException {
		this.dir = dir;
		final List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}

	/** Starts the player and waits until its socket is open */
	static PlayerProcess started(final Class<?> main, final File dir, final String... args) throws Exception {
		final PlayerProcess player = new PlayerProcess(main, dir, args);
		player.awaitLog(READY);
		return player;
	}

	String log() throws IOException {
		final File f = new File(dir, "log/add/adv-player.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	void awaitLog(final String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (log().contains(text)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no \"" + text + "\" in the log:\n" + log());
	}

	boolean ends() throws InterruptedException {
		return process.waitFor(30, TimeUnit.SECONDS);
	}

	PlayerProcess connect() throws IOException {
		socket = new Socket("localhost", 8189);
		socket.setSoTimeout(15000);
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
		return this;
	}

	void send(final int command, final Object... objects) throws IOException {
		out.writeInt(command);
		for (final Object o : objects) {
			out.writeObject(o);
		}
		out.flush();
	}

	void play(final String file, final String type, final int durationSec, final long crc) throws IOException {
		send(1, new Track(file, type, durationSec, crc));
	}

	/** The next int that the player sends: a pushed 5 or 6, or the answer to 11 */
	int read() throws IOException {
		return in.readInt();
	}

	int status() throws Exception {
		Thread.sleep(300);
		send(11);
		return read();
	}

	/** Waits for the player to report that it is playing */
	void awaitPlaying() throws Exception {
		for (int i = 0; i < 20; i++) {
			if (status() == 4) {
				return;
			}
		}
		fail("status 4 never came");
	}

	/** Closes the connection from this side, as a control module that goes away does */
	void disconnect() throws IOException {
		socket.close();
	}

	@Override
	public void close() throws Exception {
		if (socket != null) {
			socket.close();
		}
		process.destroyForcibly();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
	}
}
