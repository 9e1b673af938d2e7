/*
 * Fills lengthbins from a response: the count read at offset -2 sizes the array, then bin idx is
 * read with getOccupancy at body offset idx*2.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.ellarex.smartsensorhd.z1.Z1Message;

public class M013 implements MessageResponse { 
	/** 
	 * Length bin values, each decoded from 2 body bytes.
	 */
	public double[] lengthbins;

	@Override
	public void set(Z1Message msg) throws Exception {
		int numBins = msg. getBodyInt(-2);	
		lengthbins = new double[numBins];
		for(int idx=0;idx<numBins;idx++) {
			lengthbins[idx] = msg.getOccupancy(idx*2);
		}
	}
}
