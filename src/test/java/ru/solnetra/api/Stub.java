/*
 * Starts stubs/StubServer.java with the running JVM's java launcher on port 0 plus the given
 * settings, and reads the chosen port from its first output line. A daemon thread then copies
 * every later line into a shared list. count and await search that list under its monitor, and
 * close destroys the process.
 */
package ru.solnetra.api;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * stubs/StubServer.java run as a process on a free port, its output kept line by line.
 */
class Stub implements Closeable {

	private final Process process;
	private final List<String> lines = new ArrayList<String>();
	final int port;

	Stub(String... settings) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/StubServer.java", "port=0"));
		command.addAll(Arrays.asList(settings));
		// Error output is merged into standard output, so it also lands in lines and shows up in
		// await's failure message.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		// The constructor blocks until the first line; anything other than "listening on <port>",
		// or an early end of output, fails startup.
		if (first == null || !first.startsWith("listening on ")) throw new IOException("the stand-in did not start: " + first);
		// For example, "listening on 40123" gives port 40123.
		port = Integer.parseInt(first.substring("listening on ".length()));
		Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; ) {
						synchronized (lines) {
							lines.add(line);
							// Wakes await, which waits on the same list object.
							lines.notifyAll();
						}
					}
				} catch (IOException ignored) {
				}
			}
		};
		// As a daemon, the reader thread does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	int count(String text) {
		synchronized (lines) {
			int n = 0;
			for (String line : lines) if (line.contains(text)) n++;
			return n;
		}
	}

	// waits, up to 10 s, until n lines hold the text
	void await(String text, int n) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		synchronized (lines) {
			// count re-enters the monitor already held, which Java allows, and lines.wait releases
			// it so the reader thread can add lines.
			while (count(text) < n) {
				long left = deadline - System.currentTimeMillis();
				// The failure message lists every line seen so far.
				if (left <= 0) throw new AssertionError("the stand-in printed no " + text + " in " + lines);
				lines.wait(left);
			}
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
