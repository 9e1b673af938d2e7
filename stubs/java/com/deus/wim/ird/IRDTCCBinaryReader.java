/*
 * Stand-in for the com.deus.wim.ird library, which no registry serves: reads the UBF binary files
 * that Diamond counters (Phoenix, RR3) record.
 */
package com.deus.wim.ird;

import com.deus.wim.ird.ubf.UBFFileData;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A UBF file, numbers little-endian, texts ASCII padded with blanks:
 * <pre>
 *   0   3  "UBF"
 *   3   1  layout version, 1
 *   4   1  number of sensor inputs
 *   5   3  0
 *   8   8  start of the recording, ms since 1970 (UTC)
 *  16   8  stop
 *  24  15  serial number of the counter
 *  39  30  station (site) ID
 *  69  30  info line 1
 *  99  30  info line 2
 * 129  30  user ID
 * 159   4  number N of sensor activations
 * 163 5*N  activations: ms after the start (4), input from 0 (1)
 * </pre>
 * Bytes after the activations (the padding of a transfer's last block) are ignored.
 */
public class IRDTCCBinaryReader {
	public static final int HEADER_LENGTH = 163;

	/** Whether the file starts like a UBF file. */
	public static boolean isUBF(File f) {
		try (InputStream in = new FileInputStream(f)) {
			return isUBF(in.readNBytes(HEADER_LENGTH));
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isUBF(byte[] data) {
		return data.length >= HEADER_LENGTH && data[0] == 'U' && data[1] == 'B' && data[2] == 'F';
	}

	/** Decodes the setup header and its table of sensor activations. */
	public UBFFileData loadHeader(File f) throws IOException {
		byte[] data = Files.readAllBytes(f.toPath());
		if (!isUBF(data)) {
			throw new IOException("Not a UBF file: " + f.getName());
		}
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		UBFFileData result = new UBFFileData();
		UBFFileData.Header h = result.ubfSetup.header;
		in.position(4);
		h.numberOfInputs = in.get() & 0xFF;
		in.position(8);
		h.fromDate = in.getLong();
		h.toDate = in.getLong();
		h.expandedSiteInfo.serialNumberOfCounter = text(in, 15);
		h.stationID = text(in, 30);
		h.expandedSiteInfo.infoLine1 = text(in, 30);
		h.expandedSiteInfo.infoLine2 = text(in, 30);
		h.expandedSiteInfo.userId = text(in, 30);
		int n = in.getInt();
		if (n < 0 || in.remaining() < 5L * n) {
			throw new EOFException(f.getName() + ": " + n + " activations announced, " + in.remaining() / 5 + " present");
		}
		for (int i = 0; i < n; i++) {
			long time = h.fromDate + (in.getInt() & 0xFFFFFFFFL);
			result.sensorActivations.add(new UBFFileData.SensorActivation(time, in.get() & 0xFF));
		}
		return result;
	}

	private static String text(ByteBuffer in, int length) {
		byte[] b = new byte[length];
		in.get(b);
		return new String(b, StandardCharsets.US_ASCII).trim();
	}
}
