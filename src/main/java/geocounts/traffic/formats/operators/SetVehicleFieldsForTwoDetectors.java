/*
 * Gathers a site's options through public flags and setters, then operate turns them into header
 * declarations: vehicle and axle fields in VV and VA, the class scheme in the station's equipment
 * records, and tally fields and speed bins in T. It reads only this object's state, never the
 * vehicles, so the setters must be called before operate.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares in a file's header the fields that a site with two detectors per lane measures, so that
 * they are written for its vehicles: always the axle count and speed (VV naxles, speed); the
 * length, the axle spacings (VV wheelbase, VA aspace) and the weights (VV mass, VA amass) when the
 * site has them; the vehicle class (VV vclass1) when a class scheme is set; and tallies of counts
 * and mean speed (T.TF motorized, speeda), with speed bins for each speed classifier (T.TS).
 */
public class SetVehicleFieldsForTwoDetectors {
	/**
	 * Each flag adds one optional group of fields in operate; all default to false.
	 */
	public boolean hasAxleSpacings;
	public boolean hasWeight;
	public boolean hasLength;

	/**
	 * Stays null until setTypeClassInfo, and only then is vclass1 written.
	 */
	private String classSchemeId;
	private int maxClass;
	private int minClass;
	private final List<WKClassificationSystemName> classifiers = new ArrayList<>();

	/** The class scheme of the vehicles' first classification (vclass1) and its class range. */
	public void setTypeClassInfo(String classSchemeId, int maxClass, int minClass) {
		// Parameters come max then min, while operate writes min-max: setTypeClassInfo(id, 13, 0)
		// yields 0-13 after the scheme ID.
		this.classSchemeId = classSchemeId;
		this.maxClass = maxClass;
		this.minClass = minClass;
	}

	public void addClassifier(WKClassificationSystemName classifier) {
		// Duplicates are kept, and each one is applied again in operate.
		classifiers.add(classifier);
	}

	/**
	 * Adds the fields to the header. The class scheme goes into the station's equipment record
	 * "vclass1" as "scheme min-max", e.g. "austroads94 0-13".
	 */
	public void operate(RawTrafficData data) {
		data.header.VV.addField(VehicleFieldsEnum.naxles);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		if (hasLength) data.header.VV.addField(VehicleFieldsEnum.length);
		if (hasAxleSpacings) {
			data.header.VV.addField(VehicleFieldsEnum.wheelbase);
			data.header.VA.addField(AxleFieldsEnum.aspace);
		}
		if (hasWeight) {
			data.header.VV.addField(VehicleFieldsEnum.mass);
			data.header.VA.addField(AxleFieldsEnum.amass);
		}
		if (classSchemeId != null) {
			data.header.VV.addField(VehicleFieldsEnum.vclass1);
			data.header.S.SE.addStationRecXX("vclass1", classSchemeId + " " + minClass + "-" + maxClass);
		}

		// Counts and mean speed are declared whatever flags are set.
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		for (WKClassificationSystemName classifier : classifiers) {
			// A switch statement over the enum: a constant without a case here adds no bins.
			switch (classifier) {
				// 20 bins up to 200 km/h; the last one also takes the vehicles above
				case _10kph -> data.header.T.TS.setFrom(classifier.name(), 20, 10, 10);
			}
		}
	}
}
