/*
 * Holds the ordered rules that a reader adds and answers classify by scanning them front to back.
 * Each Rule is an AND of Condition range checks over a value read from the vehicle.
 */
package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * User-defined vehicle classification rules, tried in order: a vehicle gets the class of the
 * first rule whose conditions all hold.
 */
public class UDVClassRuleList {

	private final List<Rule> rules = new ArrayList<Rule>();

	void add(Rule rule) {
		rules.add(rule);
	}

	/** The class of the first rule the vehicle meets, or defaultClass when it meets none. */
	public int classify(Vehicle veh, int defaultClass) {
		// Order decides: with rule 1 for a gvw of at least 44 t listed before rule 2, a 50 t
		// vehicle gets class 1 even if it also meets rule 2.
		for (Rule rule : rules) {
			if (rule.holds(veh)) {
				return rule.classId;
			}
		}
		return defaultClass;
	}

	/** A class and the conditions a vehicle must all meet to get it; no condition means any vehicle. */
	static class Rule {
		final int classId;
		final List<Condition> conditions = new ArrayList<Condition>();

		Rule(int classId) {
			this.classId = classId;
		}

		boolean holds(Vehicle veh) {
			for (Condition condition : conditions) {
				if (!condition.holds(veh)) {
					return false;
				}
			}
			return true;
		}
	}

	/** A value of the vehicle within min and max, both inclusive. */
	static class Condition {
		final ToDoubleFunction<Vehicle> value;
		final double min;
		final double max;

		Condition(ToDoubleFunction<Vehicle> value, double min, double max) {
			this.value = value;
			this.min = min;
			this.max = max;
		}

		boolean holds(Vehicle veh) {
			double v = value.applyAsDouble(veh);
			// A NaN value fails both comparisons, so such a condition never holds.
			return v >= min && v <= max;
		}
	}
}
