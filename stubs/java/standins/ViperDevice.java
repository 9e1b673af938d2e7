/*
 * Stand-in for a Viper weigh-in-motion site, which records each hour's vehicles in a binary file
 * (version 2, layout in com.deus.wim.viper.decoder2.ViperBinary2) on the site's FTP server, as
 * 20yy/yymmdd/yymmddhh.vbv; the ViperPentagonNet driver fetches them from wellalin/BassHwy on that
 * server, the Viper converter observer turns a landed file into text. The FTP server itself is
 * standins.FtpServer.
 *
 * Start: standins.ViperDevice <vehicles file> <folder> <yyyyMMddHH> [<yyyyMMddHH> ...]
 *   writes the file of each hour (in this machine's time zone, as the driver names them) below the
 *   folder and prints its path. Tests call ViperDevice.write(vehicles, folder, hourStart).
 *
 * The vehicles file (lines starting with # are comments):
 *   station=<ID, up to 8 characters>
 *   utcoffset=<the site's offset from UTC, minutes>
 *   lane=<number>,<direction letter>,<distance between the lane's two sensors, mm>
 *   vehicle=<seconds after the start of the hour>,<lane>,<speed km/h>,<axle weights kg, blank-separated>,<axle spacings m, blank-separated>
 * The site times each vehicle as its sensors would: the time between the lane's two sensors from
 * the speed, the time between consecutive axles from the spacings and the speed; weights are
 * stored in 10 kg.
 */
package standins;

import com.deus.wim.viper.decoder2.ViperBinary2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViperDevice {

	/** Writes the hour's file below the folder and returns it. */
	public static File write(File vehicles, File folder, long hourStart) throws IOException {
		String station = "";
		int offset = 0;
		List<String[]> lanes = new ArrayList<String[]>();
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(vehicles.toPath())) {
			if (line.startsWith("#") || !line.contains("=")) {
				continue;
			}
			String key = line.substring(0, line.indexOf('=')).trim();
			String value = line.substring(line.indexOf('=') + 1).trim();
			if (key.equals("station")) {
				station = value;
			} else if (key.equals("utcoffset")) {
				offset = Integer.parseInt(value);
			} else if (key.equals("lane")) {
				lanes.add(value.split(","));
			} else if (key.equals("vehicle")) {
				records.add(value.split(",", -1));
			}
		}
		String yymmddhh = new SimpleDateFormat("yyMMddHH").format(hourStart);
		File out = new File(folder, "20" + yymmddhh.substring(0, 2) + "/" + yymmddhh.substring(0, 6) + "/" + yymmddhh + ".vbv");
		out.getParentFile().mkdirs();
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(out))) {
			o.write(ViperBinary2.MAGIC);
			o.writeShort(2);
			o.write(String.format("%-8.8s", station).getBytes(StandardCharsets.US_ASCII));
			o.writeInt((int) (hourStart / 1000));
			o.writeShort(offset);
			o.writeByte(lanes.size());
			for (String[] l : lanes) {
				o.writeByte(Integer.parseInt(l[0].trim()));
				o.writeByte(l[1].trim().charAt(0));
				o.writeShort(Integer.parseInt(l[2].trim()));
			}
			o.writeInt(records.size());
			for (String[] v : records) {
				int lane = Integer.parseInt(v[1].trim());
				double metresPerSecond = Double.parseDouble(v[2].trim()) / 3.6;
				int spacingMm = 0;
				for (String[] l : lanes) {
					if (Integer.parseInt(l[0].trim()) == lane) {
						spacingMm = Integer.parseInt(l[2].trim());
					}
				}
				String[] weights = v[3].trim().split("\\s+");
				String[] spacings = v[4].trim().isEmpty() ? new String[0] : v[4].trim().split("\\s+");
				o.writeInt((int) Math.round(Double.parseDouble(v[0].trim()) * 1000));
				o.writeByte(lane);
				o.writeInt((int) Math.round(spacingMm / 1000.0 / metresPerSecond * 1e6));
				o.writeByte(weights.length);
				for (String w : weights) {
					o.writeShort((int) Math.round(Double.parseDouble(w) / 10));
				}
				for (String s : spacings) {
					o.writeInt((int) Math.round(Double.parseDouble(s) / metresPerSecond * 1e6));
				}
			}
		}
		return out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: standins.ViperDevice <vehicles file> <folder> <yyyyMMddHH> [<yyyyMMddHH> ...]");
			System.exit(1);
		}
		for (int i = 2; i < args.length; i++) {
			long hour = new SimpleDateFormat("yyyyMMddHH").parse(args[i]).getTime();
			System.out.println(write(new File(args[0]), new File(args[1]), hour).getPath());
		}
	}
}
