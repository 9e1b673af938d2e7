/*
 * isAppActive opens the lock file and tries a non-blocking OS lock. On success it parks the lock
 * in the static HELD list and writes the process id. The channel stays open, so the lock lasts
 * until the process exits. A second call from the same process gets OverlappingFileLockException
 * and also answers false.
 */
package com.wellalin.pollingsystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets one process at a time run on a lock file. The lock is an OS file lock, so it ends with
 * the process that holds it: a file left behind by a process that has ended does not count.
 */
public class JustOneLock {

	/** Locks taken by this process, kept reachable so that no collector closes them. */
	private static final List<FileLock> HELD = new ArrayList<>();

	private final File lockFile;

	public JustOneLock(File lockFile) {
		this.lockFile = lockFile;
	}

	/**
	 * @return true when another running process holds the lock file. Otherwise this takes the
	 * lock, holds it for the life of this process, writes this process's id in the file and
	 * returns false.
	 */
	public boolean isAppActive() {
		try {
			// Mode "rw" creates the file when it is missing.
			FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
			FileLock lock = channel.tryLock();
			if(lock == null) {
				channel.close();
				return true;
			}
			synchronized(HELD) {
				HELD.add(lock);
			}
			// Truncating first matters: writing "987" over an older "12345" would otherwise leave
			// "98745".
			channel.truncate(0);
			channel.write(StandardCharsets.US_ASCII.encode(Long.toString(ProcessHandle.current().pid())));
			channel.force(true);
			return false;
		} catch (OverlappingFileLockException e) {
			// this process holds the lock already
			return false;
		} catch (IOException e) {
			// Any I/O failure, such as a folder that cannot be written, is reported as another
			// instance running.
			return true;
		}
	}
}
