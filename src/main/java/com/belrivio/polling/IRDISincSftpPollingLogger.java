/*
 * Forces binary transfers and keeps remote files after automatic download, then lets each subclass
 * adjust the same ConnectionDetails.
 */
package com.belrivio.polling;

import com.wellalin.sftp.polling.SftpPollingLogger;
import com.wellalin.wimshot.ConnectionDetails;

public abstract class IRDISincSftpPollingLogger extends SftpPollingLogger {

	@Override
	public void overrideConfiguration(ConnectionDetails connDetails) {
		
		connDetails.binaryTransferMode = true;
		connDetails.deleteAfterAutopPollDownload = false;
		
		// Runs last, so a subclass may still change either flag.
		doOverrideConfiguration(connDetails);
		
	}


	protected abstract void doOverrideConfiguration(ConnectionDetails connDetails);

}
