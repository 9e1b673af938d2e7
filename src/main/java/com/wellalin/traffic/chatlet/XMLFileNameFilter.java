/*
 * Lets only files named *.xml, in any letter case, through a directory listing; the directory
 * itself is not looked at.
 */
package com.wellalin.traffic.chatlet;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files whose name ends in ".xml", in any case.
 */
public class XMLFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".xml");
	}
}
