/*
 * Holds what was read from a Canoga logger: identity strings, firmware, time zone, the r4 bin
 * configuration, r5 binning status and per-pair speed and length bin bounds and binning
 * selections. The constructor fills each two-element pair array, index 0 for pair A and 1 for pair
 * B; field initializers run before its body, so those arrays already exist there. Bin times are
 * derived from r5 tick counts plus the time of the last reset.
 */
package com.quamemex.canoga.polling;

import com.wellalin.pollingsystem.EnumLoggerUnits;

import java.util.ArrayList;

public class CanogaConfiguration {
	public long timeThisConfigurationWasObtained;

	public String unitAddress;
	public String serialNumber;
	public EnumLoggerUnits engUnits;
	private String firmwareVersion;
	public String timeZone;

	public CanogaConfiguration() {
		for (int CHANNEL_PAIR=0; CHANNEL_PAIR<2; CHANNEL_PAIR++) {
			lengthBinBounds[CHANNEL_PAIR] = new xC_CanogaLengthBinBoundaries();
			speedBinBounds[CHANNEL_PAIR] = new xB_CanogaSpeedBinBoundaries();
			speedAndLengthBinningSelection[CHANNEL_PAIR] = new xG_CanogaSpeedAndLengthBinningSelections();
		}
	}
	
	public class rV_CanogaEEPROM {
		public int X;
		public int Y;
			
		public int getMemory() {
			return X-Y;
		}
	}

	/**
	 * Returns the text before the first space at index 1 or later, e.g. "ABC 1.2" gives "ABC".
	 * setFirmwareVersion must have been called first, and a value with no such space makes
	 * substring throw.
	 */
	public String getModelNumber() {
		int end = firmwareVersion.indexOf(' ', 1);
		return firmwareVersion.substring(0, end);
	}
	public void setFirmwareVersion(String value) {
		// Trimming keeps a leading space from ending the model number in getModelNumber; a null
		// value throws here.
		this.firmwareVersion = value.trim();
	}
	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}
	
	public rV_CanogaEEPROM rV_Memory = new rV_CanogaEEPROM();
	public BinningStatus r5_binningStatus = new BinningStatus();
	
	public class r4_CanogaBinConfiguration {
		public int binIntervalMins;
		public long binStartTime_Ticks;
		public long binEndTime_Ticks;
		
		/**
		 * 15 minutes gives 900000; int arithmetic overflows beyond about 35791 minutes.
		 */
		public int binIntervalMSecs() {
			return binIntervalMins * 60 * 1000;
		}
		/**
		 * A zero tick value means binning starts at once, and in hasNoEnd that it never ends.
		 */
		public boolean shouldStartNow() {
			return binStartTime_Ticks==0L;
		}
		public boolean hasNoEnd() {
			return binEndTime_Ticks==0L;
		}
		
		
		public boolean[] binEnabled = new boolean[4];
		public int binStorageStartAddress;
		public int binStorageEndAddress;
	}
	public r4_CanogaBinConfiguration r4_binConfiguration = new r4_CanogaBinConfiguration();  

	public class xD_SpeedLengthPairConfiguration {
	}
	public class xG_CanogaSpeedAndLengthBinningSelections {
		public boolean enableChannelPairForBinning;
		public boolean addSpeedClassification;
		public boolean addLengthClassification;
		public boolean separateSpeedAndLengthORSpeedBylength;
	}
	public class xC_CanogaLengthBinBoundaries {
		public boolean englishOrMetric;
		public boolean channelPairAorB;
		public ArrayList<Integer> lengthBinsStart = new ArrayList<Integer>();
		
		/**
		 * Counts non-zero entries wherever they sit, e.g. [10, 20, 0, 0] gives 2.
		 */
		public int getNumberOfLengthBins() {
			int result = 0;
			for (int i:lengthBinsStart) {
				if (i != 0) result++;
			}
			return result;
		}
	}
	public xC_CanogaLengthBinBoundaries lengthBinBounds[] = new xC_CanogaLengthBinBoundaries[2];
	
	public class xB_CanogaSpeedBinBoundaries {
		public boolean englishOrMetric;
		public boolean channelPairAorB;
		public ArrayList<Integer> speedBinStart = new ArrayList<Integer>();   
		
		public int getNumberOfSpeedBins() {
			int result = 0;
			for (int i:speedBinStart) {
				if (i != 0) result++;
			}
			return result;
		}
	}
	public xB_CanogaSpeedBinBoundaries speedBinBounds[] = new xB_CanogaSpeedBinBoundaries[2];
	
	public xG_CanogaSpeedAndLengthBinningSelections speedAndLengthBinningSelection[] = new xG_CanogaSpeedAndLengthBinningSelections[2];  
	
	
	
	public long getTimeAtLoggerReset() {
		return this.r5_binningStatus.exactTimeOfLastReset();
	}
	
	/**
	 * Start is the stored-bin tick count times CANOGA_CLOCK_TICK plus the reset time; the end adds
	 * binIntervalMSecs, e.g. 900000 for a 15-minute interval.
	 */
	public long exactStartTimeOfMostRecentBin() {
		return r5_binningStatus.ticksToMostRecentlyStoredBin_50MSec * BinningStatus.CANOGA_CLOCK_TICK + r5_binningStatus.exactTimeOfLastReset();
	}
	public long exactEndTimeOfMostRecentBin() {
		return exactStartTimeOfMostRecentBin() + this.r4_binConfiguration.binIntervalMSecs();
	}
}
