/*
 * Unpacks a packed firmware version integer into major, minor and patch, and prints them dotted.
 */
package com.bravetro.emu.msg;

public class Firmware_version_data {

	public int major;
	public int minor;
	public int patch;

	/**
	 * Example: 0x1083 gives major 1, minor 2, patch 3, which prints as "1.2.3".
	 */
	public void set(int FIRMWARE_VERSION) {
		major = FIRMWARE_VERSION >> 12; // 0-15
		minor = (FIRMWARE_VERSION >> 6) & 0x3f; // 0-63
		patch = FIRMWARE_VERSION & 0x3f; // 0-63
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
