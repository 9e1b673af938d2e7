/*
 * Stand-in for the com.deus.wim.wellalin library, which no registry serves: traffic data in GC
 * form as the PRN decoder and the TIRTL/PEEK converters give it.
 *
 * Entry points: new WellalinPRNData(), addVehicle(VehicleRec), the static convertVehicle(VehicleRec, Integer).
 * Everything else (header, observations, operators, encoder) is RawTrafficData's.
 */
package com.deus.wim.wellalin;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

public class WellalinPRNData extends RawTrafficData {

	/** Adds the vehicle to the body (an observation). */
	public void addVehicle(VehicleRec rec) {
		addObservation(rec);
	}

	/**
	 * The record as a Vehicle: id, time, speed (km/h), length (m), first classification as class,
	 * qc as vendor status, and its axles (mass kg to tonnes, spacing m).
	 *
	 * @param lane the lane to give the vehicle; null keeps the record's channel as the lane
	 */
	public static Vehicle convertVehicle(VehicleRec rec, Integer lane) {
		Vehicle result = new Vehicle(rec.axles.size());
		result.setId(rec.id);
		result.setTime(rec.getTime());
		result.setLane(lane != null ? lane : rec.channelID);
		result.setSpeed(rec.speedKph);
		result.setLength(rec.lengthMeters);
		result.setVehicleClass(rec.otherClassifications.vclassType[0]);
		result.setVendorstatus(rec.otherClassifications.qc);
		for (int i = 0; i < rec.axles.size(); i++) {
			AxleRec axle = rec.axles.get(i);
			result.getAxle(i).setMass(axle.amassKg / 1000.0);
			result.getAxle(i).setSpacing(axle.aspaceMeters);
		}
		return result;
	}
}
