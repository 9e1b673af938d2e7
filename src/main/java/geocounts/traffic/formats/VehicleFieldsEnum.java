/*
 * Names each vehicle field and moves it between GC text and a VehicleRec. set parses text in the
 * source's units into metric fields, and get writes the stored metric value back as text without
 * looking at any units. Both switches must cover the same constants and match VehicleRec's fields.
 */
package geocounts.traffic.formats;

/**
 * The fields a vehicle record can carry (header VV). In a GC file the values are metric; set()
 * converts from the units given.
 */
public enum VehicleFieldsEnum {
	vehicleid, chassiscode, mac, naxles, qc, rssi,
	/** km/h */
	speed,
	/** first and second classification */
	vclass1, vclass2,
	/** m */
	length, width, height, wheelbase,
	/** kg */
	mass;

	/** Parses text, given in units, into the vehicle's field. */
	public void set(String text, UnitsUsed units, VehicleRec target) {
		switch (this) {
			// Text that does not parse makes these calls throw NumberFormatException; fields set
			// by earlier calls stay in the target.
			case vehicleid -> target.id = Long.parseLong(text);
			case chassiscode -> target.chassisCode = Integer.parseInt(text);
			case mac -> target.mac = MACAddress.fromHex12(text);
			case naxles -> target.naxles = Integer.parseInt(text);
			case qc -> target.otherClassifications.qc = Integer.parseInt(text);
			case rssi -> target.rssi = Integer.parseInt(text);
			// Speed goes through the source's speed unit, while lengths below use the per-system
			// length factor.
			case speed -> target.speedKph = units.getSpeed().toNative(Double.parseDouble(text));
			// vclass1 and vclass2 fill the two slots of vclassType.
			case vclass1 -> target.otherClassifications.vclassType[0] = Integer.parseInt(text);
			case vclass2 -> target.otherClassifications.vclassType[1] = Integer.parseInt(text);
			case length -> target.lengthMeters = units.toMeters(Double.parseDouble(text));
			case width -> target.widthMeters = units.toMeters(Double.parseDouble(text));
			case height -> target.heightMeters = units.toMeters(Double.parseDouble(text));
			case wheelbase -> target.wheelbaseMeters = units.toMeters(Double.parseDouble(text));
			// Mass is rounded to whole kg, so 3000.6 gives 3001.
			case mass -> target.massKg = (int) Math.round(units.toKg(Double.parseDouble(text)));
		}
	}

	/** The vehicle's field as GC text (metric); null for a MAC address not set. */
	public String get(VehicleRec rec) {
		return switch (this) {
			case vehicleid -> Long.toString(rec.id);
			case chassiscode -> Integer.toString(rec.chassisCode);
			case mac -> rec.mac == null ? null : rec.mac.toString();
			case naxles -> Integer.toString(rec.naxles);
			case qc -> Integer.toString(rec.otherClassifications.qc);
			case rssi -> Integer.toString(rec.rssi);
			// Doubles are written with Double.toString, so 12 m is written "12.0", and parsing
			// that back gives the same double.
			case speed -> Double.toString(rec.speedKph);
			case vclass1 -> Integer.toString(rec.otherClassifications.vclassType[0]);
			case vclass2 -> Integer.toString(rec.otherClassifications.vclassType[1]);
			case length -> Double.toString(rec.lengthMeters);
			case width -> Double.toString(rec.widthMeters);
			case height -> Double.toString(rec.heightMeters);
			case wheelbase -> Double.toString(rec.wheelbaseMeters);
			case mass -> Integer.toString(rec.massKg);
		};
	}
}
