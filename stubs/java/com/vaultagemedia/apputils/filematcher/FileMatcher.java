/*
 * Stand-in for the com.vaultagemedia.apputils.filematcher library, which no registry serves:
 * decides whether a file passes a set of white- and black-list rules.
 */
package com.vaultagemedia.apputils.filematcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A file passes when no black-list rule holds on it and, if there are white-list rules, one of
 * them holds. With no rules every file passes.
 */
public class FileMatcher {
	private final Map<Integer, Predicate<MFile>> operands = new HashMap<Integer, Predicate<MFile>>();
	private final List<Rule> rules = new ArrayList<Rule>();

	/** Throws when the operand's ruleData does not have its type's form. */
	public void addOperand(Operand operand) {
		operands.put(operand.ID, operand.type.test(operand.ruleData));
	}

	/** Throws when the rule names an operand not added before it. */
	public void addRule(Rule rule) {
		for (int id : rule.operandIDs)
			if (!operands.containsKey(id))
				throw new IllegalArgumentException("Rule " + rule.ruleName + " names unknown operand " + id);
		rules.add(rule);
	}

	public boolean matches(MFile file) {
		boolean whiteListed = false;
		boolean hasWhiteList = false;
		for (Rule rule : rules) {
			hasWhiteList |= rule.whiteList_or_blackList;
			if (holds(rule, file)) {
				if (!rule.whiteList_or_blackList)
					return false;
				whiteListed = true;
			}
		}
		return whiteListed || !hasWhiteList;
	}

	private boolean holds(Rule rule, MFile file) {
		for (int id : rule.operandIDs)
			if (!operands.get(id).test(file))
				return false;
		return true;
	}
}
