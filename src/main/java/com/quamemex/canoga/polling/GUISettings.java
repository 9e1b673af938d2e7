/*
 * Groups settings views for a Canoga device around one CanogaConfiguration. The schedule view
 * reads start, end and interval from the configuration's r4_binConfiguration each time a getter
 * runs, so it reflects the configuration's current values. The other groups are plain holders
 * whose fields start at defaults. The nested classes are inner classes, so each instance is tied
 * to the GUISettings that created it.
 */
package com.quamemex.canoga.polling;

public class GUISettings {	
	private CanogaConfiguration config;
	
	/**
	 * These initializers run before the constructor assigns config, which works only because the
	 * schedule getters read config later; calling them with a null config throws
	 * NullPointerException.
	 */
	public HDC_ScheduleSetup scheduleSetup = new HDC_ScheduleSetup();
	public HDC_BinningDataSelection binningDataSelection = new HDC_BinningDataSelection();
	public HDC_SpeedAndLengthClassificationSetup speedAndLengthClassificationSetup = new  HDC_SpeedAndLengthClassificationSetup();
	public Settings_CanogaChannelConfiguration settingsChannelConfig = new Settings_CanogaChannelConfiguration();
	
	public GUISettings(CanogaConfiguration config) {
		super();
		this.config = config;
	}
	
	
	private class HDC_ScheduleSetup {
		private HDC_MemoryCapacity memoryCapacity;
		
		public HDC_ScheduleSetup()
		{
			memoryCapacity = new HDC_MemoryCapacity();
		}
		
		public long getRealTimeClockStarted() {
			// Returns a constant 0; no clock value is read.
			return 0;
		}	
	
	    public long getStartTimeTicks() {
	    	// Reads through the enclosing GUISettings, so the value follows any change to the
	    	// shared configuration.
	    	return GUISettings.this.config.r4_binConfiguration.binStartTime_Ticks;
	    }
	    
	    public long getEndTimeTicks() {
	    	return GUISettings.this.config.r4_binConfiguration.binEndTime_Ticks;
	    }
	    
	    
	    public int getPeriodMin() {
	    	return GUISettings.this.config.r4_binConfiguration.binIntervalMins;
	    }
	
		public HDC_MemoryCapacity getMemoryCapacity() {
			return memoryCapacity;
		}
   }

	public class HDC_MemoryCapacity {
	    public int binningDurationMins;
	    public long lastEntryBeforeDataLoss;
	}
	
	/**
	 * Five classification choices for a sensor pair: none, speed only, length only, speed and
	 * length separately, or speed by length.
	 */
	public enum HDC_SensorPairConfig
	{
	        noClassification,
	        speedClassificationONLY,
	        lengthClassificationONLY,
	        speedClassificationANDLengthClassification,
	        speedByLengthClassification
	}

	
	class HDC_BinningDataSelection {
	
		class HDC_ChannelPairConfig
		{
			public HDC_SensorPairConfig sensorPairConfigA;
		    public HDC_SensorPairConfig sensorPairConfigB;
		    
		    public HDC_MemoryCapacity memoryCapacity;
		    
		    public boolean sensorPairConfigA_enableBinning;
		    public boolean sensorPairConfigB_enableBinning;
		    
		    public HDC_ChannelPairConfig()
		    {
		        // Both pairs default to no classification with binning disabled, since the boolean
		        // fields start false.
		        this.sensorPairConfigA = HDC_SensorPairConfig.noClassification;
		        this.sensorPairConfigB = HDC_SensorPairConfig.noClassification;
		        this.memoryCapacity = new HDC_MemoryCapacity();
		    }
	    }
	    
	    
	    class HDC_UnPairedChannelConfig
	    {
	    	
	    	private class NonPairedIndividualChannelSettings
	        {
	            public boolean[] enableBinningForTheChannel; 
	            
	            NonPairedIndividualChannelSettings() 
	            {
	                // Four per-channel binning flags, all false by default.
	                this.enableBinningForTheChannel = new boolean[4];  
	            }
	        }
	        
	        private NonPairedIndividualChannelSettings nonPairedIndividualChannelSettings;
	        private HDC_MemoryCapacity memoryCapacity;
	        
	        
	        public HDC_UnPairedChannelConfig()
	        {
	            this.nonPairedIndividualChannelSettings = new NonPairedIndividualChannelSettings();
	            this.memoryCapacity = new HDC_MemoryCapacity();
	        }
	       
	    }

	}


	private class HDC_SpeedAndLengthClassificationSetup {
		public ChannelPair channelPaira;
		public ChannelPair channelPairb;
		
		
		public HDC_SpeedAndLengthClassificationSetup() {
			this.channelPaira = new ChannelPair();
			this.channelPairb = new ChannelPair();;
		}

		private class ChannelPair
	    {
	        public int SpeedConfig_startOf2ndSpeedBin;
	        public int SpeedConfig_numberOfBins;
	        public int SpeedConfig_binWidth;
	        public int LengthConfig_numberOfBins;
	        public int[] LengthConfig_binValue_Start;
	        public int[] LengthConfig_binValue_End;
	        
	        public ChannelPair()
	        {

	            // Each pair holds four length bins, with start and end values at matching indexes;
	            // the speed fields start at 0.
	            LengthConfig_binValue_Start = new int[4];
	            LengthConfig_binValue_End = new int[4];
	 
	        }
	 
	    }
		
	}
	
	
	 public class Settings_CanogaChannelConfiguration
	    {
	        public Settings_CanogaChannelConfiguration()
	        {
	        }
	    }

}
