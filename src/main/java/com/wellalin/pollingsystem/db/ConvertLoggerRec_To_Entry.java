package com.wellalin.pollingsystem.db;

import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

import java.io.File;

public class ConvertLoggerRec_To_Entry {
  public static final String PROTOCOL = "psdl://";//polling system data logger
  /**
   * tempDlRoot may be null, in which case no temporary destination is set; includeClientID decides
   * whether psdl paths get a client-id subfolder under each root.
   */
  public void toEntry(File dlRoot, File tempDlRoot,boolean includeClientID, LoggerRec rec, TrafficLoggerPollingEntry result) throws Exception{
    result.active = rec.active;
    result.pg_id = rec.pg_id;
    result.setLatLng(rec.getCoordinate().toLatLngHeight());
    result.client_id = rec.client_id; 
    result.getConnectionDetails().IPAddress = rec.ip_address;
    result.getConnectionDetails().port = rec.ip_port_number;
    result.logger_id = rec.logger_id;
    
    result.getConnectionDetails().phoneNumber = rec.phone_number;
    result.getConnectionDetails().clientStationId = rec.site_ownerid;    
    // A null, empty or whitespace-only device id is skipped, so the entry keeps whatever deviceID
    // it already had.
    if (rec.device_id!= null && rec.device_id.trim().length()>0){
      result.getConnectionDetails().deviceID = rec.device_id;
    }
    result.deviceFormat = rec.device_type;
    result.pollAction = rec.getPollAction();
    
    result.setMaximumNumberOfTries(rec.number_of_retries);
    result.getConnectionDetails().userName = rec.userName;
    result.getConnectionDetails().password = rec.password;
    result.getConnectionDetails().privateKeyFile = rec.getPrivateKeyFile();
    
    result.getConnectionDetails().remoteFolder = rec.serverpath;
    result.setFilenameConventionPattern(rec.namingconvention);
    result.getConnectionDetails().timeZone = rec.timeZone;    
    result.getConnectionDetails().setDestinationFolder(getDestinationFolder(dlRoot,includeClientID, rec));
    
    if (tempDlRoot!=null){
      result.getConnectionDetails().setTempDestinationFolder(getDestinationFolder(tempDlRoot,includeClientID, rec));
    }
    result.getConnectionDetails().flattenDirectories = rec.shouldFlattenDirectories();
    result.getConnectionDetails().binaryTransferMode = rec.isBinaryTransferMode();    
    // The record's extra properties go onto the entry here and again onto its connection details
    // at the end of this method.
    result.otherProps.putAll(rec._allOtherProps());
    
    result.getConnectionDetails().commPort = rec.comPort;
    result.getConnectionDetails().baudRate = rec.baudRate;
    result.ds_name = rec.getDSName();
    result.service = rec.getService();
    result.relay_id = rec.getRelayServer();
    result.supplychain = rec.getSupplyChain();
    // The numeric lock id is stored as its decimal string, e.g. 7 becomes "7".
    result.setResourceLock(Integer.toString(rec.resource_lock_id));
    result.priority = rec.getPriority();
    result.getConnectionDetails().deleteAfterAutopPollDownload = rec.deleteAfterAutopollDownload();
    result.status = rec.getStatus();
    result.getConnectionDetails().setRecursivedownload(rec.downloadRecursive());
    
    // The modem reuses the logger's IP address; only its port and credentials come from
    // modem-specific getters.
    result.getConnectionDetails().modemDetails.address = rec.ip_address;
    result.getConnectionDetails().modemDetails.port = rec.getModemPort();
    result.getConnectionDetails().modemDetails.username = rec.getModemUsername();
    result.getConnectionDetails().modemDetails.password = rec.getModemPassword();
    
    result.setPostDestination( rec.getPostDestination() );
    
    
    result.getConnectionDetails().addAllOtherProps(rec._allOtherProps());
  }
  /**
   * Resolves the destination folder with the client id included in the path.
   */
  public  static File getDestinationFolder(File dlRoot, LoggerRec rec){
    return getDestinationFolder(dlRoot,true,rec);
  }
  public  static File getDestinationFolder(File dlRoot,boolean includeClientID, LoggerRec rec){
    String clientid = rec.client_id;
    String filePath = rec.download_folder;
    File actualPath; 
    if (filePath == null) return null;//no folder stored: the entry keeps its default
    if (filePath.startsWith(PROTOCOL)){//is psdl format
      String offsetPath = filePath.substring(PROTOCOL.length());
      if (includeClientID){
        actualPath = new File(dlRoot,clientid+"/"+offsetPath);
      }else{
        actualPath = new File(dlRoot,offsetPath);
      }
    }else{
      // Outside the psdl form, a path under dlRoot is taken as a path within dlRoot.
      if (dlRoot != null && filePath.startsWith(dlRoot.getAbsolutePath() + File.separator)){
        // Strips the root and one separator, e.g. /data/x/y under root /data becomes x/y
        // re-anchored on dlRoot; the separator in the test keeps /database from matching root
        // /data.
        actualPath = new File(dlRoot, filePath.substring(dlRoot.getAbsolutePath().length()+1));
      }else{
        // Any other path, absolute or relative, is used exactly as stored, ignoring dlRoot and the
        // client id.
        actualPath = new File(filePath);
      }
    }
    return actualPath;
  }
}
