/*
 * Fills speedbins from a response: the count read at offset -2 sizes the array, then bin idx is
 * read with getOccupancy at body offset idx*2.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.ellarex.smartsensorhd.z1.Z1Message;

public class M01D implements MessageResponse {
	/**
	 * Speed bin values, each decoded from 2 body bytes.
	 */
	public double[] speedbins;
	@Override
	public void set(Z1Message msg) throws Exception {
		int numBins = msg. getBodyInt(-2);	
		speedbins = new double[numBins];
		for(int idx=0;idx<numBins;idx++) {
			speedbins[idx] = msg.getOccupancy(idx*2);
		}
	}
}
