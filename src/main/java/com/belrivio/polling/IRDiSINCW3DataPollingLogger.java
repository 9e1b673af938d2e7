/*
 * Adds a non-recursive download from /cf/veh_rcrd with flattened directories, on top of the
 * parent's binary, keep-remote settings.
 */
package com.belrivio.polling;

import com.wellalin.wimshot.ConnectionDetails;

public class IRDiSINCW3DataPollingLogger extends IRDISincSftpPollingLogger {

	public IRDiSINCW3DataPollingLogger() {}

	@Override
	public void doOverrideConfiguration(ConnectionDetails connDetails) {
		connDetails.setRecursivedownload(false);
		connDetails.flattenDirectories = true;
		connDetails.remoteFolder = "/cf/veh_rcrd";
	}
}
