/*
 * Maps file slot indices to device file names: slot 0 is the bin file, or the PVR file when no bin
 * exists, and slot 1 is the PVR file; any other index gives null.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

public class PeekADRFilenameConvention extends PollingFilenameConvention{ 
	public String format(TrafficLoggerPollingEntry entry,TrafficLoggerDataFile dataFile, int idx){
		// The cast assumes data files come from the Peek loggers.
		PeekADRTrafficLoggerDataFile peekFile = (PeekADRTrafficLoggerDataFile)dataFile;
		switch(idx){
		case 0:
			if (peekFile.getBinFile() != null){
				return peekFile.getBinFile().getName();
			}else { //pvr only
				return peekFile.getPVRFile().getName();
			}
		case 1:
			return peekFile.getPVRFile().getName();
		}
		return null;
	}
}
