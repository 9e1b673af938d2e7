/*
 * Converts a UBF file in one pass. canConvert recognises UBF input. convert reads the file once
 * and fills a RawTrafficData header with the creation time, converter ID, source name, counter
 * serial, recording range, station description and one channel per input. It then adds each sensor
 * activation as a vehicle observation, rebuilds the tallies from those vehicles, names the output,
 * asks shouldContinue, and writes the TXT file into outDir. The options object is never read.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.ird.IRDTCCBinaryReader;
import com.deus.wim.ird.ubf.UBFFileData;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.operators.Rebuild15mTalliesFromVehicles;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

/**
 * Converts a Diamond UBF .BIN file (converter ID diamond_ubf) into a GC file: each sensor input is
 * a channel (input 0 is channel 1), each activation a vehicle on its channel, and the vehicles are
 * counted in 15-minute tallies (motorized). The file is named
 * STATION_yyyyMMddHHmm_ID.TXT after the station, the start of the recording and the hash of the
 * counter's serial number.
 */
public class DiamondUBFConverter implements GeoCountsRawFileConverter {

	@Override
	public boolean canConvert(File in) {
		return IRDTCCBinaryReader.isUBF(in);
	}

	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		return new GeoCountsRawFileConverterOptions();
	}

	@Override
	public String convert(File in, File outDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		// The returned data carries both the header and the list of sensor activations used below.
		UBFFileData ubf = new IRDTCCBinaryReader().loadHeader(in);
		UBFFileData.Header h = ubf.ubfSetup.header;

		RawTrafficData gc = new RawTrafficData();
		gc.header.F.FD = System.currentTimeMillis();
		gc.header.F.FV.producerVersion = TrafficCountConverterRegistry.diamond_ubf.name();
		gc.header.F.FV.sourceFilenames.add(in.getName());
		gc.header.S.SN.add(h.expandedSiteInfo.serialNumberOfCounter);
		gc.header.S.SR.set(h.fromDate, h.toDate);
		gc.header.S.SL.addStationLabel(StationLabelElementField.description,
				(h.expandedSiteInfo.infoLine1 + " " + h.expandedSiteInfo.infoLine2).trim());
		for (int input = 0; input < h.numberOfInputs; input++) {
			// Channels are numbered from 1: a counter with 4 inputs gets channels 1 to 4, matching
			// the input + 1 used for each observation below.
			gc.header.S.addChannel(input + 1);
		}
		for (UBFFileData.SensorActivation a : ubf.sensorActivations) {
			gc.addObservation(VehicleRec.createNoTZ(a.input + 1, a.time));
		}
		gc.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		// This runs after every activation has been added, so each vehicle falls into a tally.
		new Rebuild15mTalliesFromVehicles().operate(gc);

		String name = RawTrafficDataFilename.create(ubf.getStationID(), TimeUtils.newCalendar(h.fromDate),
				h.expandedSiteInfo.serialNumberOfCounter.hashCode()).toString();
		// A null predicate means always continue; a refusal throws before anything is written, so
		// no partial output file is left.
		if (shouldContinue != null && !shouldContinue.test(name)) {
			throw new IOException("Conversion cancelled: " + in.getName());
		}
		RawTrafficDataFileTXTEncoder.writeData(new File(outDir, name), gc);
		return name;
	}
}
