/*
 * Checks JustOneLock across two JVMs: the test starts this class's main as a child process on a
 * PID file in a temp folder, then asks its own JustOneLock on that file, first while the child
 * holds the lock and again after the child exits.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JustOneLockTest {

	/** The first process: takes the lock, says so, and holds it until its input ends. */
	public static void main(String[] args) throws Exception {
		// isAppActive returns false when this process takes the lock, so the child prints locked
		// and keeps the lock until its stdin ends.
		System.out.println(new JustOneLock(new File(args[0])).isAppActive() ? "active" : "locked");
		System.out.flush();
		while(System.in.read() >= 0);
	}

	@Test
	void aLockIsActiveWhileItsProcessRunsAndNotAfter(@TempDir Path home) throws Exception {
		File pid = home.resolve("PID").toFile();
		Process first = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				JustOneLockTest.class.getName(), pid.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
		assertEquals("locked", out.readLine());

		assertTrue(new JustOneLock(pid).isAppActive());

		// Closing the child's stdin ends its read loop, so the child exits; the PID file remains,
		// but the lock no longer counts as active.
		first.getOutputStream().close();
		assertTrue(first.waitFor(30, TimeUnit.SECONDS));
		assertTrue(pid.exists());
		assertFalse(new JustOneLock(pid).isAppActive());
	}
}
