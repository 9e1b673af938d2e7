/*
 * Drops vehicle records by class with a linear scan over the given classes for each vehicle.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;

/** Removes the vehicles whose first classification (vclass1) is one of the classes given; tallies are left as they are. */
public class RemoveVehicleClasses {
	private final int[] classes;

	public RemoveVehicleClasses(int[] classes) {
		// Keeps the caller's array, not a copy; an empty array removes nothing.
		this.classes = classes;
	}

	public void operate(RawTrafficData data) {
		data.observations().removeIf(veh -> {
			for (int vclass : classes) {
				if (veh.otherClassifications.vclassType[0] == vclass) return true;
			}
			return false;
		});
	}
}
