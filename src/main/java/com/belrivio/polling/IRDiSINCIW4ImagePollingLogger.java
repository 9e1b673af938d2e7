/*
 * Adds recursive download from /dcol/jpeg_arch and keeps the remote subdirectory layout instead of
 * flattening it, on top of the parent's settings.
 */
package com.belrivio.polling;

import com.wellalin.wimshot.ConnectionDetails;

public class IRDiSINCIW4ImagePollingLogger extends IRDISincSftpPollingLogger {

	public IRDiSINCIW4ImagePollingLogger() {}
	
	@Override
	protected void doOverrideConfiguration(ConnectionDetails connDetails) {
		connDetails.setRecursivedownload(true);
		connDetails.flattenDirectories = false;
		connDetails.remoteFolder = "/dcol/jpeg_arch";
	}
	
}
