/*
 * Loads the example trap rules into a UDVClassRuleList through UDVClassXMLReader and checks that
 * classify gives the class of the first rule a vehicle meets, or the default passed in when it
 * meets none.
 */
package com.wellalin.traffic.udvclass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.common.Vehicle;

class UDVClassRuleListTest {

	/** As WIMShot's TrapManager uses the rules: classify(veh, -99), -99 meaning "not trapped". */
	@Test
	void theExampleTrapsGiveTheFirstMatchingRuleOrTheDefault() throws Exception {
		UDVClassRuleList rules = new UDVClassRuleList();
		new UDVClassXMLReader().read(new File("examples/wimshot/config/traps.xml").getAbsolutePath(), new UDVClassScheme(), rules);

		assertEquals(1, rules.classify(vehicle(5, 9.0, 110, 18), -99));   // 45 t: rule 1 before rule 2
		assertEquals(2, rules.classify(vehicle(3, 6.0, 100, 12), -99));   // 18 t, 3 axles at 100 km/h
		assertEquals(-99, rules.classify(vehicle(2, 6.0, 120, 12), -99)); // 2 axles: not rule 2
		// 99.9 fails where exactly 100 matched on the line above, so the speed minimum is
		// inclusive.
		assertEquals(-99, rules.classify(vehicle(3, 6.0, 99.9, 12), -99));
		assertEquals(3, rules.classify(vehicle(4, 6.0, 80, 25), -99));
		// Likewise 24.9 misses where 25 matched, so the bound lies between them.
		assertEquals(-99, rules.classify(vehicle(4, 6.0, 80, 24.9), -99));
		// With no match, classify returns the default unchanged, here 7.
		assertEquals(7, rules.classify(vehicle(4, 6.0, 80, 24.9), 7));
	}

	/**
	 * Builds a vehicle whose axles all weigh axleMass and stand 2.0 m behind the one before, so
	 * the gross mass is axles × axleMass, e.g. 3 × 6.0 = 18 t.
	 */
	private static Vehicle vehicle(int axles, double axleMass, double speed, double length) {
		Vehicle result = new Vehicle(axles);
		for (int i = 0; i < axles; i++) {
			result.getAxle(i).setMass(axleMass);
			if (i > 0) {
				result.getAxle(i).setSpacing(2.0);
			}
		}
		result.setSpeed(speed);
		result.setLength(length);
		return result;
	}
}
