package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;

/**
 * Allows Storage Entry items of downloaded Traffic Logger data
 */
public abstract class LocalRegistry {
	protected ConnectionDetails details;

		/**
		 * Keeps the given reference, so later changes to details are seen by the registry.
		 */
		public LocalRegistry(ConnectionDetails details) {
			this.details = details;
		}
		
		/**
		 * (implementation specific)
		 * ConnectionDetails is *embedded* in this object
		 * @return lastDownload in MILLIS GMT
		 */
		public abstract long getLastDownloadTime();
		
		/**
		 * abstract class for storing files
		 * i.e. can be simply copied to hard drive, or a SQL Insert could occur etc.
		 */
		public abstract void storeFile(TrafficLoggerDataFile file);
	
		/**
		 * Returns a list of days that are <b>missing</b>
		 * This does not attempt to download the files later
		 * @return the days (millis) that correspond to missing "dds" files. 
		 */
		public abstract long[] getDaysMissingSince(long sinceTime) throws Exception;
}
