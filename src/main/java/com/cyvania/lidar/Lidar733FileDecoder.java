/*
 * Reads a text file of vehicle detections and turns each line into a VehicleRec inside one
 * RawTrafficData. load goes through the file line by line and calls convert, which splits the line
 * at commas into "Key:value" pairs and passes the map to toVehicleRec. That method reads the named
 * keys as metric values. Each record's lane is added as a channel of the result the first time
 * that lane appears.
 */
package com.cyvania.lidar;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class Lidar733FileDecoder 
{
	/**
	 * Every field conversion in toVehicleRec reads its values in these default metric units.
	 */
	final UnitsUsed metric = UnitsUsed.SystemOfUnits.metric.createDefault();
		
	public RawTrafficData load(File file) throws Exception
	{
		RawTrafficData result = new RawTrafficData();
		BufferedReader reader = new BufferedReader(new FileReader(file));

		try
		{
			// Any line that fails to parse ends the whole load with an exception, so no partial
			// result is returned.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				VehicleRec veh = convert(line);
				// Each lane is registered as a channel once, before its first observation is
				// added.
				if (!result.header.S.hasChannel(veh.channelID))
					result.header.S.addChannel(veh.channelID);
				result.addObservation(veh);
			}
		}
		finally
		{
			// This runs in finally, so the file is closed whether reading finishes or throws.
			reader.close();
		}
		
		return result;
	}
	
	public VehicleRec convert(String line) throws Exception 
	{
		Map<String, String> fields = new HashMap<String, String>();
		String [] fieldsStr = RawFmtUtils.split(line, ',');
		for(String field : fieldsStr)
		{
			// Split at the first colon only: the times hold colons too.
			int colon = field.indexOf(':');
			// If a pair has no colon, indexOf gives -1 and substring throws. If a key appears
			// twice, the later value replaces the earlier one.
			fields.put(field.substring(0, colon), field.substring(colon + 1));
		}

		return toVehicleRec(fields);
	}
	
	private VehicleRec toVehicleRec(Map<String, String> fields) throws Exception 
	{
		// Intime and InLane are parsed as well, so a line whose value for either is missing or
		// malformed fails here.
		long Intime = RawFmtUtils.parseUniversalDateTime23(fields.get("Intime"));
		long Outtime = RawFmtUtils.parseUniversalDateTime23(fields.get("Outtime"));
		int InLane = Integer.parseInt(fields.get("InLane"));
		int OutLane = Integer.parseInt(fields.get("OutLane"));
		
		// The record is stamped with the exit lane and exit time, not the entry ones.
		VehicleRec veh = VehicleRec.createNoTZ(OutLane, Outtime);
		VehicleFieldsEnum.vehicleid.set(fields.get("TrackId"), metric, veh);
		VehicleFieldsEnum.length.set(fields.get("Length"), metric, veh);
		VehicleFieldsEnum.width.set(fields.get("Width"), metric, veh);
		VehicleFieldsEnum.height.set(fields.get("Height"), metric, veh);
		VehicleFieldsEnum.speed.set(fields.get("Speed"), metric, veh);
		return veh;
	}
}
