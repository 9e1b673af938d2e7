/*
 * Decodes a firmware-versions packet into a list of entries, each a 2-byte device type ID followed
 * by a 2-byte packed version that Firmware_version_data unpacks. It returns the position after the
 * last entry read.
 */
package com.bravetro.emu.msg;

import java.util.ArrayList;
import java.util.List;

public class Firmware_Version extends TDPPacketMessage_Receive {

	public final List<Firmware_VersionProcessor> processors = new ArrayList<Firmware_VersionProcessor>();

	@Override
	protected int doSetData(byte[] payload, int startingPos) throws Exception {

		// The loop runs while startingPos is below payload.length - 4. For a 12-byte payload
		// starting at 0, entries are read at 0 and 4, and the loop stops at 8.
		while (startingPos < payload.length - 4) {
			Firmware_VersionProcessor p = new Firmware_VersionProcessor();

			final int devTypeID = TDPPacket.getInt2(payload, startingPos);
			startingPos += 2;
			p.Version.set(TDPPacket.getInt2(payload, startingPos));
			startingPos += 2;

			p.Device_type = DeviceType.fromIDValue(devTypeID);

			processors.add(p);
		}

		return startingPos;
	}

	public class Firmware_VersionProcessor {

		public DeviceType Device_type;
		public final Firmware_version_data Version = new Firmware_version_data();

	}
}
