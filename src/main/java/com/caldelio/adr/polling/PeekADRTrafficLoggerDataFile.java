/*
 * Groups up to two polled files for one start time into one logger data item: one whose name has
 * '1' as its second-to-last character, and one with any other character there. addPeekFile
 * classifies each name through EnumFileType and fills the matching slot. getName, size and
 * numberOfLandedFiles then read both slots, and compareTo orders items newest first.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

public class PeekADRTrafficLoggerDataFile implements TrafficLoggerDataFile, Comparable<PeekADRTrafficLoggerDataFile> {
	protected static enum EnumFileType {
		BIN(".bin", '1'),
		PVR(".pvr", '0'),
		OTHER("other", ' ');

		private String extension;
		private char typeKey;

		private EnumFileType(String extension, char typeKey) {
			this.extension = extension;
			this.typeKey = typeKey;
		}

		public String getExtension() {
			return extension;
		}

		/**
		 * Only the second-to-last character is checked: "ab10" gives BIN, "ab01" gives PVR and
		 * anything else gives OTHER; a name shorter than two characters throws
		 * StringIndexOutOfBoundsException.
		 */
		public static EnumFileType getType(String fileName) {
			char c = fileName.charAt(fileName.length() - 2);

			for (EnumFileType t : EnumFileType.values()) {
				if (c == t.typeKey) return t;
			}

			return OTHER;
		}
	}

	protected static class PeekFile {
		private final String name;
		private final int size;
		private final EnumFileType fileType;
		private final byte mediaNumber;
		private boolean isCorrupt = false;

		public PeekFile(String fileName, int size, byte mediaNumber, EnumFileType fileType) {
			this.name = fileName;
			this.size = size;
			this.mediaNumber = mediaNumber;
			this.fileType = fileType;
			// The field stores the result of the name check, which is true when every character is
			// a letter, a digit or '-'; isCorrupt() returns its negation.
			this.isCorrupt = fileNameIsValid(fileName);
		}

		public int getSize() {
			return this.size;
		}

		public String getNameNoExtension() {
			return this.name;
		}

		public String getName() {
			// The extension comes from the type, so an OTHER file reports its name with "other"
			// appended.
			return this.name + this.fileType.getExtension();
		}

		public EnumFileType getType() {
			return this.fileType;
		}

		public boolean isCorrupt() {
			return !this.isCorrupt;
		}

		public byte getMediaNumber() {
			return this.mediaNumber;
		}

		private boolean fileNameIsValid(String name) {
			for (int idx = 0; idx < name.length(); idx++) {
				char c = name.charAt(idx);

				if (!Character.isLetterOrDigit(c) && c != '-') return false;
			}

			return true;
		}
	}

	private PeekFile binFile;
	private PeekFile pvrFile;
	private long startDate;

	public PeekADRTrafficLoggerDataFile(long startDate) {
		this.startDate = startDate;
	}

	@Override
	public String getName() {
		int size = 0;

		StringBuilder sb = new StringBuilder();

		// With both files this gives, for example, "x.bin|y.pvr|30" for sizes 10 and 20. With one
		// file it gives "name|size", and with none it gives "|0"; sizes are summed as an int.
		if (hasBinFile()) {
			sb.append(binFile.getName());
			size += binFile.getSize();

			if (hasPVRFile()) {
				sb.append("|");
			}
		}

		if (hasPVRFile()) {
			sb.append(pvrFile.getName());
			size += pvrFile.getSize();
		}

		sb.append("|");
		sb.append(size);

		return sb.toString();
	}

	@Override
	public long getFirstDate() {
		return startDate;
	}

	@Override
	public long size() {
		int result = 0;
		if (binFile != null) {
			result += binFile.getSize();
		}
		if (pvrFile != null) {
			result += pvrFile.getSize();
		}

		return result;
	}

	@Override
	public int numberOfRecords() {
		return -1;
	}

	@Override
	public String getFileType() {
		return "";
	}

	@Override
	public int numberOfLandedFiles() {
		int result = 0;

		if (hasBinFile()) result++;
		if (hasPVRFile()) result++;

		return result;
	}

	@Override
	public int compareTo(PeekADRTrafficLoggerDataFile o) {
		// The arguments are swapped, so sorting puts the latest start date first.
		return Long.compare(o.startDate, this.startDate);
	}

	public void addPeekFile(String fileName, int size, byte mediaNumber) {
		EnumFileType type = EnumFileType.getType(fileName);

		// Every non-BIN type, OTHER included, goes into the PVR slot, and a second file for the
		// same slot replaces the first.
		if (type == EnumFileType.BIN) {
			this.binFile = new PeekFile(fileName, size, mediaNumber, type);
		}
		else {
			this.pvrFile = new PeekFile(fileName, size, mediaNumber, type);
		}
	}

	public PeekFile getBinFile() {
		return this.binFile;
	}

	public PeekFile getPVRFile() {
		return this.pvrFile;
	}

	public boolean hasBinFile() {
		return this.binFile != null;
	}

	public boolean hasPVRFile() {
		return this.pvrFile != null;
	}

	public boolean hasBinAndPvr() {
		return this.hasBinFile() && this.hasPVRFile();
	}
}
