/*
 * Stand-in for the com.vaultagemedia.apputils.filematcher library, which no registry serves: a
 * white- or black-list entry that holds on a file when all its operands do.
 */
package com.vaultagemedia.apputils.filematcher;

public class Rule {
	/** true lets matching files through (white list), false keeps them out (black list). */
	public boolean whiteList_or_blackList;
	public String ruleName;
	/** The IDs of the operands that must all hold; none means every file. */
	public int[] operandIDs;
}
