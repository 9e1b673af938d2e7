/*
 * Polls Peek ADR loggers that pair each bin file with a PVR file. It lists files with the combined
 * request and downloads both halves of a day through the base class's chunked transfer. A day is
 * kept only when both halves download, and marking files as read happens only after both succeed.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.TrafficLoggerInfo;

import java.io.File;

public class PeekADRPollingLoggerPVR extends PeekADRPollingLogger{
	public PeekADRPollingLoggerPVR(){
		// The listing request is set at construction, so every getDataFilesWaiting call uses it.
		LISTFILES = EnumPeedADRMessageType.LIST_NEW_FILES_BIN_PVR;
	}
	public TrafficLoggerInfo getInfo(){
		TrafficLoggerInfo info = new TrafficLoggerInfo("Peek ADR PVR","PEEK","1");
		info.setSupportedOperations(false,true);
		return info;
	}
	protected boolean producesOverlappingFiles(){
		return true;
	}
	protected void doRetrieveData(PeekADRTrafficLoggerDataFile dataFile,File[] storageFile, boolean isQuickPollMode,boolean deleteAfterDownload) throws Exception{
		if (!dataFile.hasBinAndPvr()){
			super.throwDownloadFileFailed(dataFile.getName(),"No matching bin and pvr file");
		}

		boolean binDownloadSuccessful = false;
		boolean pvrDownloadSuccessful = false;
		byte[] binPayload = null;
		byte[] pvrPayload = null;
		
		File binFileOnDisk = null;
		
		if (dataFile.hasBinFile()){
			PeekADRTrafficLoggerDataFile.PeekFile binFile = dataFile.getBinFile();
			binFileOnDisk = storageFile[0];
			binPayload = getPayload(binFile);
			// Slot 0 holds the bin file and slot 1 the PVR file, matching the indices in
			// PeekADRFilenameConvention.
			binDownloadSuccessful = super.doRetrieveData2(binFile,binFileOnDisk,binPayload,EnumPeedADRMessageType.GET_FILE_BIN);
			if (!binDownloadSuccessful){
				binFileOnDisk.delete();
				super.throwDownloadFileFailed(storageFile[0].getName(),"bin download unsuccessful");
			}
		}
		if (dataFile.hasPVRFile()){
			PeekADRTrafficLoggerDataFile.PeekFile pvrFile = dataFile.getPVRFile();
			File pvrFileOnDisk = storageFile[1];
			pvrPayload = getPayload(pvrFile);
			pvrDownloadSuccessful = doRetrieveData2(pvrFile,pvrFileOnDisk,pvrPayload,EnumPeedADRMessageType.GET_FILE_PVR);
			if (!pvrDownloadSuccessful){
				pvrFileOnDisk.delete();
				// When the PVR download fails, the bin file already downloaded is deleted too, so
				// neither half is left on disk alone.
				if (dataFile.hasBinFile()){
					if (binDownloadSuccessful){
						binFileOnDisk.delete();
					}
				}
				super.throwDownloadFileFailed(storageFile[1].getName(),"pvr download unsuccessful");
			}
		}

		//Mark files as read if required
		if (deleteAfterDownload){
			if (dataFile.hasBinFile() && binDownloadSuccessful){
				markFileAsOld(EnumPeedADRMessageType.MARK_FILE_BIN_READ,binPayload);
			}
			if (dataFile.hasPVRFile() && pvrDownloadSuccessful){
				markFileAsOld(EnumPeedADRMessageType.MARK_FILE_PVR_READ,pvrPayload);
			}
		}
	}
}
