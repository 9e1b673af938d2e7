package com.bravetro.emu;

import com.deus.wim.wellalin.WellalinPRNData;
import com.deus.wim.wellalin.WellalinPRNDecoder;
import com.deus.wim.wellalin.WellalinPRNDecoderOptions;

import java.io.File;
import java.io.FileFilter;

public class StationFileFilter implements FileFilter {
	private final String stationID;
	private final String serialNumber;
	
	/** finds files with names starting with this stationID and with this serial number */
	public StationFileFilter(String stationID, String serialNumber) {
		this.stationID = stationID;
		this.serialNumber = serialNumber;		
	}

	
	/** passes the files that start with the specified stationID and whose serial number matches
	 * 
	 */
	@Override
	public boolean accept(File file) {
		boolean result=false;
	
		// Files without the stationID prefix are rejected without being opened.
		if (file.getName().startsWith(stationID)) {
			
			WellalinPRNDecoderOptions options = new WellalinPRNDecoderOptions();
			try {
				// Any load failure rejects the file. The serial number is compared after trimming
				// whitespace.
				WellalinPRNData data = WellalinPRNDecoder.load(file,false, false, options);
				if (data.header.S.SN.toString().trim().equals(serialNumber)) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return result;
	}

	
}
