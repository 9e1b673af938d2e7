/*
 * Adds a non-recursive download from /dcol/veh_rcrd with flattened directories, on top of the
 * parent's binary, keep-remote settings.
 */
package com.belrivio.polling;

import com.wellalin.wimshot.ConnectionDetails;

public class IRDiSINCW4DataPollingLogger extends IRDISincSftpPollingLogger {

	public IRDiSINCW4DataPollingLogger() {}
	
	@Override
	protected void doOverrideConfiguration(ConnectionDetails connDetails) {
		connDetails.setRecursivedownload(false);
		connDetails.flattenDirectories = true;
		connDetails.remoteFolder = "/dcol/veh_rcrd";
	}

}
