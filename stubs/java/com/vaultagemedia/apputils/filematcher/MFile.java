/*
 * Stand-in for the com.vaultagemedia.apputils.filematcher library, which no registry serves: the
 * facts about one file that a FileMatcher tests.
 */
package com.vaultagemedia.apputils.filematcher;

public class MFile {
	final long size;
	final String name;
	final long time;

	/**
	 * @param size length in bytes
	 * @param name the name as the caller sees it, for example a path below a remote root
	 * @param time last modified, in ms since 1970
	 */
	public MFile(long size, String name, long time) {
		this.size = size;
		this.name = name;
		this.time = time;
	}
}
