/*
 * Converts a PEEK tally file by delegating to createGeocountsFile. convert loads the file and
 * builds the GC data with metric units, lanes numbered from channel 1 and the last interval always
 * kept. It then names the output from site ID and start, checks shouldContinue, and writes into
 * outDir. createGeocountsFile is static so other callers can choose units, channel base and
 * trimming themselves. writeGCRealTimeData writes such data under a time-free name.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.peek.PEEKBinaryReader;
import com.deus.wim.peek.PeekFile;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKTimelessFileID;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

/**
 * Converts a PEEK ADR .bin tally file (converter ID peek_3000_tally) into a GC file: each lane is a
 * channel, each interval of a lane a tally of its count (motorized) and mean speed (speeda). The
 * file is named STATION_yyyyMMddHHmm_ID.TXT after the site, its day and the hash of the site ID.
 */
public class PEEKBINConverter implements GeoCountsRawFileConverter {

	@Override
	public boolean canConvert(File in) {
		return PEEKBinaryReader.isPeekBin(in);
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new GeoCountsRawFileConverterOptions();
	}

	@Override
	public String convert(File in, File outDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		PEEKBinaryReader reader = new PEEKBinaryReader();
		PeekFile data = reader.loadPeekFile(in, false);
		// The three flags mean metric speeds, lane 0 as channel 1, and the last empty interval
		// kept.
		WellalinPRNData gc = createGeocountsFile(in.getName(), reader, data, false, true, false);
		String name = RawTrafficDataFilename.create(data.siteID, TimeUtils.newCalendar(data.start), data.siteID.hashCode()).toString();
		if (shouldContinue != null && !shouldContinue.test(name)) {
			throw new IOException("Conversion cancelled: " + in.getName());
		}
		RawTrafficDataFileTXTEncoder.writeData(new File(outDir, name), gc);
		return name;
	}

	/**
	 * The tallies of the file in GC form.
	 *
	 * @param toMetricOrUS false: the counter's speeds are km/h (metric); true: mph (US customary)
	 * @param channelsStartAt_0_OR_1 false: lane 0 is channel 0; true: lane 0 is channel 1
	 * @param stripLastSubPeriodWithNoData drop the last interval when no lane counted a vehicle in it
	 */
	public static WellalinPRNData createGeocountsFile(String name, PEEKBinaryReader reader, PeekFile data, boolean toMetricOrUS,
			boolean channelsStartAt_0_OR_1, boolean stripLastSubPeriodWithNoData) {
		WellalinPRNData gc = new WellalinPRNData();
		(toMetricOrUS ? UnitsUsed.SystemOfUnits.uscustomary : UnitsUsed.SystemOfUnits.metric).set(gc.header.F.FU);
		gc.header.F.FD = System.currentTimeMillis();
		gc.header.F.FV.producerVersion = TrafficCountConverterRegistry.peek_3000_tally.name();
		gc.header.F.FV.sourceFilenames.add(name);
		gc.header.S.SN.add(data.siteID);
		gc.header.S.SL.addStationLabel(StationLabelElementField.description, data.stationName);
		gc.header.T.TD = TallyDurationEnum.fromMinutes(data.intervalMinutes);
		gc.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		gc.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		int firstChannel = channelsStartAt_0_OR_1 ? 1 : 0;
		for (int lane = 0; lane < data.lanes; lane++) {
			gc.header.S.addChannel(lane + firstChannel);
		}
		int intervals = data.counts.length;
		// Only the final interval is checked; the intervals > 0 test keeps a file with no
		// intervals from reading counts[-1].
		if (stripLastSubPeriodWithNoData && intervals > 0 && sum(data.counts[intervals - 1]) == 0) {
			intervals--;
		}
		// Interval length in milliseconds, e.g. 15 minutes gives 900000.
		long period = data.intervalMinutes * TimeUtils.MSEC_IN_MINUTE;
		for (int i = 0; i < intervals; i++) {
			for (int lane = 0; lane < data.lanes; lane++) {
				VehicleTallyRec tally = gc.header.T.create(lane + firstChannel, i, data.start);
				TrafficMonitoringTallyFieldNamespace.motorized.set(data.counts[i][lane], gc.header.F.FU, tally);
				// Speed is set only when the lane counted vehicles, so an interval with no traffic
				// carries a count of 0 and no mean speed.
				if (data.counts[i][lane] > 0) {
					TrafficMonitoringTallyFieldNamespace.speeda.set(data.speeds[i][lane], gc.header.F.FU, tally);
				}
				gc.addTally(tally);
			}
		}
		// The range covers only the intervals kept; e.g. 96 intervals of 15 minutes end at start +
		// 96 × 900000 = start + 86400000 ms, one day.
		gc.header.S.SR.set(data.start, data.start + intervals * period);
		return gc;
	}

	/** Writes the data as the device's realtime file, dsRoot/DEVICE_ID.TXT (overwritten each time). */
	public void writeGCRealTimeData(WellalinPRNData data, String deviceID, WKTimelessFileID ID, File dsRoot) throws IOException {
		// The timeless name holds no time, so each call replaces the file written by the previous
		// one.
		RawTrafficDataFileTXTEncoder.writeData(new File(dsRoot, RawTrafficDataFilename.createTimeless(deviceID, ID).toString()), data);
	}

	private static int sum(int[] values) {
		// An empty row sums to 0.
		int result = 0;
		for (int v : values) {
			result += v;
		}
		return result;
	}
}
