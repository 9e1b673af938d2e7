/*
 * Stand-in for the com.vaultagemedia.apputils.filematcher library, which no registry serves: one
 * test on a file's name, size or time, which rules name by its ID.
 */
package com.vaultagemedia.apputils.filematcher;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class Operand {
	public int ID;
	public OperandType type;
	/** The value the type tests against, see OperandType. */
	public String ruleData;

	/** What an operand tests, with the form of its ruleData. */
	public enum OperandType {
		/** A regular expression found in the name ("\.csv$"). */
		NAME("name") {
			Predicate<MFile> test(String ruleData) {
				Pattern pattern = Pattern.compile(ruleData);
				return f -> pattern.matcher(f.name).find();
			}
		},
		/** At least ruleData bytes. */
		MIN_SIZE("minsize") {
			Predicate<MFile> test(String ruleData) {
				long bytes = Long.parseLong(ruleData);
				return f -> f.size >= bytes;
			}
		},
		/** At most ruleData bytes. */
		MAX_SIZE("maxsize") {
			Predicate<MFile> test(String ruleData) {
				long bytes = Long.parseLong(ruleData);
				return f -> f.size <= bytes;
			}
		},
		/** Last modified at least ruleData minutes before the test. */
		MIN_AGE("minage") {
			Predicate<MFile> test(String ruleData) {
				long ms = Long.parseLong(ruleData) * 60000;
				return f -> System.currentTimeMillis() - f.time >= ms;
			}
		},
		/** Last modified at most ruleData minutes before the test. */
		MAX_AGE("maxage") {
			Predicate<MFile> test(String ruleData) {
				long ms = Long.parseLong(ruleData) * 60000;
				return f -> System.currentTimeMillis() - f.time <= ms;
			}
		};

		private final String id;

		private OperandType(String id) {
			this.id = id;
		}

		/** The test for ruleData; throws when ruleData does not have the type's form. */
		abstract Predicate<MFile> test(String ruleData);

		/** The type named id as in an operand file ("name", "minsize", ...), ignoring case. */
		public static OperandType fromID(String id) {
			for (OperandType t : values())
				if (t.id.equalsIgnoreCase(id))
					return t;
			throw new IllegalArgumentException("Unknown operand type " + id);
		}
	}
}
