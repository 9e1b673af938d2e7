/*
 * Stand-in for the com.deus.wim.hitrac library, which no registry serves: the class indices of a
 * HI-TRAC vehicle record that are not looked up in the unit's class table.
 *
 * Record class indices as this stand-in numbers them: 0..109 the classes of the Configuration's
 * class table (LAST_ACTUAL 109; the last three are the bicycle and pedestrian classes), 110..118
 * unclassified vehicles of 2..10 axles (UNCLASSIFIED_2AXLE .. LAST_UC), 119 unclassified loop
 * vehicle (no axles), 120 abnormal vehicle (its axle count follows in the record).
 */
package com.deus.wim.hitrac;

public enum MAGIC_CLASS {
	BICYCLE_LOOP(107, 0),
	BICYCLE(108, 2),
	PEDESTRIAN(109, 0),
	LAST_ACTUAL(109, 0),
	UNCLASSIFIED_2AXLE(110, 2),
	LAST_UC(118, 10),
	UNCLASSIFIED_LOOP(119, 0),
	UNCLASSIFIED_ABNORMAL(120, 0);

	/** the class index in a vehicle record */
	public final int ID;
	/** the number of axles of the class (0: none or given by the record) */
	public final int axles;

	MAGIC_CLASS(int id, int axles) {
		this.ID = id;
		this.axles = axles;
	}
}
