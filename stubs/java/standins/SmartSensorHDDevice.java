/*
 * Stand-in for an Ellarex SmartSensor HD radar, the device of the smartsensorHD driver
 * (com.ellarex.smartsensorhd.polling). It speaks the Z1 protocol as the driver reads and writes it:
 * frames 'Z' '1', destination sub-ID and ID, source sub-ID and ID, sequence, body size, header
 * CRC8, body [message ID, sub-ID, type, payload], body CRC8. It answers M000 (setup), M003
 * (interval), M017 (lanes), M00E (clock), M01D and M013 (speed and length bins, the count in the
 * sub-ID byte) and M072 (interval data by index, 0 the latest complete interval; sub-ID 4 one
 * lane, 6 every lane as frames back to back). Requests to another sensor ID are not answered.
 *
 * The data file holds the sensor's setup (key=value lines) and the vehicles of one day
 * (time of day,lane,speed,length). The device repeats that day over the last `days` days and
 * today up to its clock (the machine's, UTC), and turns the vehicles of each interval into the
 * M072 values: volume, mean and 85th percentile speed, occupancy, mean headway and gap, bins.
 *
 * Start: SmartSensorHDDevice <port | pty path> <data file>. A number is a TCP port on
 * 127.0.0.1 (0 picks one); anything else is the device end of a socat pty pair.
 * In-process: SmartSensorHDDevice.start(where, dataFile), then port() and stop(). The line is
 * served by standins.DeviceLine.
 */
package standins;

import com.ellarex.smartsensorhd.z1.CRC8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The data file is parsed once into setup properties and vehicle rows. answer then loops over the
 * line: it resynchronises on a 'Z' byte and reads the ten header bytes, the header CRC, the body
 * and the body CRC. It drops a frame whose second byte is wrong, whose CRC is bad, whose body is
 * under three bytes, or whose address is neither sub-ID 0 with this id nor FF FF FF. reply builds
 * each payload with Payload, and frame wraps it with the request's source as destination and its
 * sequence number. For M072, intervals places the requested interval back from the latest complete
 * one, and record derives the statistics from the day's vehicles, so the answers depend on the
 * wall clock.
 */
public class SmartSensorHDDevice {

	private static final long DAY = 24 * 3600_000L;

	private final Properties setup = new Properties();
	private final List<double[]> vehicles = new ArrayList<>(); // {ms of day, lane, speed, length}
	private final int id, intervalSeconds, days;
	private final String[] laneNames;
	private final int[] laneDirections;
	private final double[] speedBins, lengthBins;
	private ServerSocket server;
	private InputStream serialIn;

	private SmartSensorHDDevice(File dataFile) throws IOException {
		List<String> vehicleLines = new ArrayList<>();
		for(String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			if(eq > 0) setup.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			else vehicleLines.add(line);
		}
		for(String line : vehicleLines) {
			String[] f = line.split(",");
			vehicles.add(new double[] {LocalTime.parse(f[0].trim()).toNanoOfDay() / 1_000_000d,
					Integer.parseInt(f[1].trim()), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
		}
		id = Integer.parseInt(setup.getProperty("id", "1"));
		intervalSeconds = Integer.parseInt(setup.getProperty("interval", "900"));
		days = Integer.parseInt(setup.getProperty("days", "2"));
		String[] lanes = setup.getProperty("lanes", "Lane 1:0").split(",");
		laneNames = new String[lanes.length];
		laneDirections = new int[lanes.length];
		for(int i = 0; i < lanes.length; i++) {
			String[] nd = lanes[i].split(":");
			laneNames[i] = nd[0].trim();
			laneDirections[i] = Integer.parseInt(nd[1].trim());
		}
		speedBins = numbers(setup.getProperty("speedbins", ""));
		lengthBins = numbers(setup.getProperty("lengthbins", ""));
	}

	private static double[] numbers(String list) {
		return list.isEmpty() ? new double[0] : Arrays.stream(list.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
	}

	/** where: a TCP port (0 picks one) or the path of the device end of a pty pair. */
	public static SmartSensorHDDevice start(String where, File dataFile) throws IOException {
		SmartSensorHDDevice device = new SmartSensorHDDevice(dataFile);
		if(where.matches("\\d+")) {
			device.server = DeviceLine.tcp(Integer.parseInt(where), "SmartSensorHDDevice", device::answer);
		} else {
			device.serialIn = new FileInputStream(where);
			DeviceLine.serve("SmartSensorHDDevice", device.serialIn, new FileOutputStream(where), device::answer);
		}
		return device;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		if(server != null) server.close();
		if(serialIn != null) serialIn.close();
	}

	/** Reads requests until the line ends; a frame with a bad CRC or for another sensor gets no answer. */
	private void answer(InputStream stream, OutputStream out) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		try {
			while(true) {
				int[] header = new int[10];
				header[0] = in.readUnsignedByte();
				if(header[0] != 'Z') continue;
				for(int i = 1; i < 10; i++) header[i] = in.readUnsignedByte();
				int headerCrc = in.readUnsignedByte();
				int[] body = new int[header[9]];
				for(int i = 0; i < body.length; i++) body[i] = in.readUnsignedByte();
				int bodyCrc = in.readUnsignedByte();
				if(header[1] != '1' || CRC8.SmCommsComputeCrc8(header) != headerCrc || CRC8.SmCommsComputeCrc8(body) != bodyCrc || body.length < 3) continue;
				boolean broadcast = header[2] == 0xff && header[3] == 0xff && header[4] == 0xff;
				if(!broadcast && (header[2] != 0 || ((header[3] << 8) | header[4]) != id)) continue;
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				for(int[] payload : reply(body))
					frame(reply, header, body, payload);
				out.write(reply.toByteArray());
				out.flush();
			}
		} catch(EOFException e) {
			// the line ended
		}
	}

	/** One frame to the requester: the request's message ID and sub-ID, type 2 (result). */
	private void frame(ByteArrayOutputStream reply, int[] request, int[] requestBody, int[] payload) {
		int[] header = {'Z', '1', request[5], request[6], request[7], 0, id >> 8, id & 0xff, request[8], payload.length + 3};
		int[] body = new int[payload.length + 3];
		body[0] = requestBody[0];
		body[1] = requestBody[0] == 0x1D ? speedBins.length : requestBody[0] == 0x13 ? lengthBins.length : requestBody[1];
		body[2] = 2;
		System.arraycopy(payload, 0, body, 3, payload.length);
		for(int b : header) reply.write(b);
		reply.write(CRC8.SmCommsComputeCrc8(header));
		for(int b : body) reply.write(b);
		reply.write(CRC8.SmCommsComputeCrc8(body));
	}

	/** The payload of each frame that answers the request; an unknown message gets an empty one. */
	private List<int[]> reply(int[] body) {
		Payload p = new Payload();
		switch(body[0]) {
		case 0x00:
			p.text(setup.getProperty("orientation", "N"), 2).text(setup.getProperty("location", ""), 32)
					.text(setup.getProperty("description", ""), 32).text(setup.getProperty("serial", "0"), 16)
					.add(1, "us".equalsIgnoreCase(setup.getProperty("units")) ? 0 : 1);
			break;
		case 0x03:
			p.add(2, intervalSeconds).add(1, 0);
			for(int i = 0; i < 3; i++) p.add(6, 0);
			p.add(2, 0).add(2, 0);
			break;
		case 0x17:
			p.add(1, laneNames.length);
			for(int i = 0; i < laneNames.length; i++) p.text(laneNames[i], 8).add(1, laneDirections[i]);
			break;
		case 0x0E:
			p.dateTime(System.currentTimeMillis());
			break;
		case 0x1D:
			p.bins(speedBins);
			break;
		case 0x13:
			p.bins(lengthBins);
			break;
		case 0x72:
			return intervals(body);
		}
		return List.of(p.toArray());
	}

	/** M072: [index(3), lane]. The interval at index i starts i intervals before the latest complete one. */
	private List<int[]> intervals(int[] body) {
		List<int[]> result = new ArrayList<>();
		long interval = intervalSeconds * 1000L;
		long now = System.currentTimeMillis();
		// With a 900 s interval at 10:07:30, the floor is 10:00, so latest is 09:45, the last
		// complete interval, and index 4 gives a start of 08:45. first is the midnight `days` days
		// before today's. A start older than that, or a body without the lane byte, yields one
		// empty payload.
		long latest = now - Math.floorMod(now, interval) - interval;
		long start = latest - ((body[3] << 16) | (body[4] << 8) | body[5]) * interval;
		long first = now - Math.floorMod(now, DAY) - days * DAY;
		if(body.length >= 7 && start >= first) {
			for(int lane = 0; lane < laneNames.length; lane++)
				if(body[1] != 4 || lane == body[6])
					result.add(record(((body[3] << 16) | (body[4] << 8) | body[5]), lane, start, interval));
		}
		if(result.isEmpty()) result.add(new int[0]);
		return result;
	}

	/** The values of one lane's interval, from the day's vehicles that fall in it. */
	private int[] record(int index, int lane, long start, long interval) {
		long dayStart = start - Math.floorMod(start, DAY);
		List<double[]> in = new ArrayList<>();
		for(double[] v : vehicles)
			if((int) v[1] == lane && dayStart + v[0] >= start && dayStart + v[0] < start + interval) in.add(v);
		in.sort((a, b) -> Double.compare(a[0], b[0]));
		double metresPerSecond = "us".equalsIgnoreCase(setup.getProperty("units")) ? 0.44704 / 0.3048 : 1 / 3.6; // length units per second, by speed unit
		double speedSum = 0, presence = 0, headway = 0, gap = 0;
		double[] speeds = new double[in.size()];
		int[] lengthCounts = new int[lengthBins.length], speedCounts = new int[speedBins.length];
		for(int i = 0; i < in.size(); i++) {
			double[] v = in.get(i);
			speeds[i] = v[2];
			speedSum += v[2];
			// With metric units, a 4.5 m vehicle at 54 km/h moves 15 m/s, so it occupies 1000 *
			// 4.5 / 15 = 300 ms of the interval.
			double occupied = v[2] > 0 ? 1000 * v[3] / (v[2] * metresPerSecond) : 0;
			presence += occupied;
			if(i > 0) {
				headway += v[0] - in.get(i - 1)[0];
				gap += Math.max(0, v[0] - in.get(i - 1)[0] - occupied);
			}
			count(lengthCounts, lengthBins, v[3]);
			count(speedCounts, speedBins, v[2]);
		}
		Arrays.sort(speeds);
		int n = in.size();
		Payload p = new Payload().add(3, index).add(1, lane).dateTime(start).add(2, intervalSeconds)
				.add(1, laneNames.length).add(1, 1)
				.speed(n > 0 ? speedSum / n : 0).add(3, n).fixed(Math.min(100, 100 * presence / interval))
				.speed(n > 0 ? speeds[(int) Math.ceil(0.85 * n) - 1] : 0)
				.add(3, n > 1 ? (int) Math.round(headway / (n - 1)) : 0).add(3, n > 1 ? (int) Math.round(gap / (n - 1)) : 0);
		p.add(1, 1).add(1, lengthCounts.length);
		for(int c : lengthCounts) p.add(3, c);
		p.add(1, 2).add(1, speedCounts.length);
		for(int c : speedCounts) p.add(3, c);
		return p.toArray();
	}

	/** A value goes in the first bin whose upper edge holds it, or the last one. */
	private static void count(int[] counts, double[] edges, double value) {
		if(counts.length == 0) return;
		int bin = 0;
		while(bin < edges.length - 1 && value > edges[bin]) bin++;
		counts[bin]++;
	}

	/** A body payload, written big-endian as the driver reads it. */
	private static class Payload {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Payload add(int size, long value) {
			for(int i = size - 1; i >= 0; i--) bytes.write((int) (value >> (8 * i)));
			return this;
		}

		Payload text(String value, int size) {
			byte[] b = value.getBytes(StandardCharsets.US_ASCII);
			for(int i = 0; i < size; i++) bytes.write(i < b.length ? b[i] : 0);
			return this;
		}

		/** integer byte and fraction byte (1/256) */
		Payload fixed(double value) {
			return add(1, (int) value).add(1, (int) Math.round((value - (int) value) * 256) & 0xff);
		}

		/** 15-bit integer, valid flag 0x80 in the top bit, then a fraction byte */
		Payload speed(double value) {
			return add(2, 0x8000 | (int) value).add(1, (int) ((value - (int) value) * 256));
		}

		Payload bins(double[] edges) {
			for(double e : edges) fixed(e);
			return this;
		}

		/** date word (day, month from 1, year) and time word (ms, s, min, h), UTC */
		Payload dateTime(long time) {
			GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(time);
			add(4, c.get(Calendar.DAY_OF_MONTH) | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.YEAR) << 9);
			return add(4, c.get(Calendar.MILLISECOND) | c.get(Calendar.SECOND) << 10 | c.get(Calendar.MINUTE) << 16 | c.get(Calendar.HOUR_OF_DAY) << 22);
		}

		int[] toArray() {
			byte[] b = bytes.toByteArray();
			int[] result = new int[b.length];
			for(int i = 0; i < b.length; i++) result[i] = b[i] & 0xff;
			return result;
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length < 2) {
			System.err.println("usage: SmartSensorHDDevice <port | pty path> <data file>");
			System.exit(1);
		}
		SmartSensorHDDevice device = start(args[0], new File(args[1]));
		System.out.println("SmartSensorHD stand-in (sensor " + device.id + ") on " + (device.server != null ? "127.0.0.1:" + device.port() : args[0]));
		Thread.currentThread().join();
	}
}
