/*
 * Stand-in for the com.deus.wim.culway library, which no registry serves: a Culway DDL block (the
 * detector data of one vehicle), gathered line by line:
 *
 *   % <S1> <S2>                     header: the hits counted at detectors S1 and S2
 *   <t1> <t2> ..                    ms of each S1 hit from the first one, 0 (when S1 > 0)
 *   <t1> <t2> ..                    ms of each S2 hit from the first S1 hit (when S2 > 0)
 *   ,<text>                         optional extra line
 *   <q1> <q2> ..                    quiescent strain of each channel
 *   <p1> , <p2>, ..; <note>         peak strain of each channel, one line per S2 hit
 *   <message>                       the CRD vehicle record ('$'), or the detector's error message
 */
package com.deus.wim.culway;

public class CulwayDDLRec {
	public int S1, S2;
	public String message;
	/** True when the message is a vehicle record. */
	public boolean noError;
	int[] s1Times = new int[0], s2Times = new int[0], quiescent = new int[0];
	int[][] strain = new int[0][];
	String line4;

	private static int[] numbers(String line, String separators) {
		String[] f = line.trim().split(separators);
		int[] result = new int[f.length];
		for (int i = 0; i < f.length; i++)
			result[i] = Integer.parseInt(f[i].trim());
		return result;
	}

	public void addHeaderLine(String line) {
		int[] counts = numbers(line.substring(1), "\\s+");
		S1 = counts[0];
		S2 = counts[1];
		strain = new int[S2][];
	}

	public void addS1Times(String line) {
		s1Times = numbers(line, "\\s+");
	}

	public void addS2Times(String line) {
		s2Times = numbers(line, "\\s+");
	}

	public void addLine4(String line) {
		line4 = line.substring(1).trim();
	}

	public void addQuiescent(String line) {
		quiescent = numbers(line, "\\s+");
	}

	public void addStrainLine(String line, int index) {
		int end = line.indexOf(';');
		strain[index] = numbers(end < 0 ? line : line.substring(0, end), "\\s*,\\s*");
	}

	public void addMessage(String line) {
		message = line.trim();
		noError = message.startsWith("$");
	}
}
