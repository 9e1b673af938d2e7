/*
 * Decodes raw reply payloads into the parts of CanogaConfiguration, each method reading fields at
 * fixed offsets of the array it is given. Numeric fields go through CanogaUtils.bytesToInt and
 * flag fields through CanogaUtils.intToBits; the bin boundary lists are parsed as hexadecimal
 * text.
 */
package com.quamemex.canoga.polling;

public class CanogaConfigurationIO {
	
	/**
	 * Layout widths 4, 8, 8, 2, 4, 4, so the fields end at byte 30; only the first four flags of
	 * the bit field are kept.
	 */
	public void toCanogaBinConfiguration(byte[] data, CanogaConfiguration.r4_CanogaBinConfiguration result) throws Exception {
		int pointer = 0;
		result.binIntervalMins = CanogaUtils.bytesToInt(data, pointer, 4);
		pointer+=4;
		
		result.binStartTime_Ticks = CanogaUtils.bytesToInt(data, pointer, 8);
		pointer+=8;
		result.binEndTime_Ticks = CanogaUtils.bytesToInt(data, pointer, 8);
		pointer+=8;
		
		boolean[] binEnabled = CanogaUtils.intToBits(data, pointer, 2);
		pointer+=2;
		
		for (int i=0; i<4; i++) {
			result.binEnabled[i] = binEnabled[i];
		}
		
		result.binStorageStartAddress = CanogaUtils.bytesToInt(data, pointer, 4);
		pointer+=4;
		result.binStorageEndAddress = CanogaUtils.bytesToInt(data, pointer, 4);
		pointer+=4;
	}

	public void toSpeedLengthPairConfiguration(byte[] data, CanogaConfiguration.xD_SpeedLengthPairConfiguration result) throws Exception {
		
	}
	
	
	/**
	 * Bytes 0-1 hold pair A's flags and bytes 2-3 pair B's, each in bits 0-3 in the same order;
	 * result must hold two filled entries.
	 */
	public void toSpeedAndLengthBinningSelections(byte[] data, CanogaConfiguration.xG_CanogaSpeedAndLengthBinningSelections[] result) throws Exception {
		boolean[] bitsA = CanogaUtils.intToBits(data, 0, 2);
		boolean[] bitsB = CanogaUtils.intToBits(data, 2, 2);
		
		result[0].enableChannelPairForBinning = bitsA[0];
		result[0].addSpeedClassification = bitsA[1];
		result[0].addLengthClassification = bitsA[2];
		result[0].separateSpeedAndLengthORSpeedBylength = bitsA[3];

		result[1].enableChannelPairForBinning = bitsB[0];
		result[1].addSpeedClassification = bitsB[1];
		result[1].addLengthClassification = bitsB[2];
		result[1].separateSpeedAndLengthORSpeedBylength = bitsB[3];

	}
	
	
	
	/**
	 * Byte 0 'E' sets englishOrMetric and byte 1 'A' sets pair A; each following four characters
	 * are one hex value, "00C8" giving 200. The values are appended, so decoding twice into one
	 * object doubles the list, and a length not of the form 2 + 4n throws.
	 */
	public void toLengthBinBoundaries(byte[] data, CanogaConfiguration.xC_CanogaLengthBinBoundaries result) throws Exception {
		result.channelPairAorB = data[1]=='A';
		result.englishOrMetric = data[0]=='E';
		
		for (int idx=2; idx<data.length; idx+=4) {
			String v = "" + (char)data[idx] + (char)data[idx+1] + (char)data[idx+2] + (char)data[idx+3]; 
			result.lengthBinsStart.add( Integer.parseInt(v, 16) );
		}
	}

	
	/**
	 * Same header bytes as the length form, but each boundary is two hex characters, "1E" giving
	 * 30.
	 */
	public void toSpeedBinBoundaries(byte[] data, CanogaConfiguration.xB_CanogaSpeedBinBoundaries result) throws Exception {
		result.channelPairAorB = data[1]=='A';
		result.englishOrMetric = data[0]=='E';
		
		for (int idx=2; idx<data.length; idx+=2) {
			String v = "" + (char)data[idx] + (char)data[idx+1]; 
			result.speedBinStart.add( Integer.parseInt(v, 16) );
		}
	}
	
	/**
	 * Byte 0 equal to zero means no EEPROM fault; the fields follow at offsets 1, 9, 17, 21, 25
	 * and 29, then four two-byte occupancies at 33-39, so data needs at least 41 bytes.
	 */
	public void toBinningStatus(byte[] data, long currentTime, BinningStatus r5_result) throws Exception {
		r5_result.setTimeReadingWasTaken(currentTime);
		
		r5_result.binnedDataEEPROMNoFault = data[0]==0;
		r5_result.ticksSinceReset_50MSec = CanogaUtils.bytesToInt(data, 1, 8);
		r5_result.ticksToMostRecentlyStoredBin_50MSec = CanogaUtils.bytesToInt(data, 9, 8);
		r5_result.bytesPerBin = CanogaUtils.bytesToInt(data, 17, 4);
		r5_result.maxBins = CanogaUtils.bytesToInt(data, 21, 4);
		r5_result.occupiedBin = CanogaUtils.bytesToInt(data, 25, 4);
		r5_result.eepromAddressForStorageOfNextBin = CanogaUtils.bytesToInt(data, 29, 4);
				
		r5_result.mostRecentBinnedOccupancy[0] = CanogaUtils.bytesToInt(data, 33, 2);
		r5_result.mostRecentBinnedOccupancy[1] = CanogaUtils.bytesToInt(data, 35, 2);
		r5_result.mostRecentBinnedOccupancy[2] = CanogaUtils.bytesToInt(data, 37, 2);
		r5_result.mostRecentBinnedOccupancy[3] = CanogaUtils.bytesToInt(data, 39, 2);
	}
	
}
