/*
 * Holds one vehicle. Time and channel are set at construction through createNoTZ, the public
 * metric fields are filled directly or through VehicleFieldsEnum.set, and addAxle appends axles in
 * order. Fields never set stay 0, and mac stays null.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/** One vehicle seen on a channel. Values are metric; which of them a file carries is set by the header's VV (and VA for the axles). */
public class VehicleRec extends ObservationRec {
	public long id;
	public int channelID;
	public int chassisCode;
	public double speedKph;
	public double lengthMeters;
	public double widthMeters;
	public double heightMeters;
	public double wheelbaseMeters;
	public int massKg;
	public int naxles;
	public int rssi;
	/**
	 * Null until set; VehicleFieldsEnum.get then gives null for it.
	 */
	public MACAddress mac;
	public final OtherClassifications otherClassifications = new OtherClassifications();
	/**
	 * Axles keep the order in which addAxle appended them.
	 */
	public final List<AxleRec> axles = new ArrayList<>();

	/** Quality code and classifications of a vehicle. */
	public static class OtherClassifications {
		/** 0 means the vehicle passed its quality checks */
		public int qc;
		/** the vclass1 and vclass2 classifications */
		public final int[] vclassType = new int[2];
	}

	private VehicleRec(int channelID, long time) {
		super(time);
		this.channelID = channelID;
	}

	/** A vehicle at the time given as is (ms, UTC): no time zone is applied. */
	public static VehicleRec createNoTZ(int channelID, long time) {
		return new VehicleRec(channelID, time);
	}

	/** Appends a new axle and returns it. */
	public AxleRec addAxle() {
		AxleRec result = new AxleRec();
		axles.add(result);
		return result;
	}
}
