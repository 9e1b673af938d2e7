/*
 * Adds recursive download from /cf/jpeg_archive and keeps the remote subdirectory layout instead
 * of flattening it, on top of the parent's settings.
 */
package com.belrivio.polling;

import com.wellalin.wimshot.ConnectionDetails;

public class IRDiSINCIW3ImagePollingLogger extends IRDISincSftpPollingLogger {
	
	public IRDiSINCIW3ImagePollingLogger() {}
	
	@Override
	protected void doOverrideConfiguration(ConnectionDetails connDetails) {
		connDetails.setRecursivedownload(true);
		connDetails.flattenDirectories = false;
		connDetails.remoteFolder = "/cf/jpeg_archive";
	}

	

}
