package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * A custom WIMShotExternalMessageReceiver that publishes vehicles to
 * an external FTP Server whenever a complete vehicle has been measured
 * by the WIMShot software.
 */
public class FTPExternalMessageReceiver extends WIMNetExternalMessageReceiver {
    /**
     * One client and connection serve all uploads; the synchronized save methods keep its working
     * directory and file type from being changed mid-transfer.
     */
    private FTPClient ftp = new FTPClient();
    private File LOCAL_TEMP_DIR;
    private String imageDir;
    private String xmlDir;
    private boolean cleanup = true;
    
    public void init(Configuration.UploadConfiguration config, File tempDir, ApplicationLogger logger) throws Exception {
        this.logger = logger;
        this.config = config;
        imageFilter.init(config, logger);
        LOCAL_TEMP_DIR = tempDir;
        this.imageDir = config.imgdir;
        this.xmlDir = config.datasourceDir;
        
        // Connects last, because loginAgain reads the config and logger set above.
        loginAgain();
    }
    
    /**
     * Disconnect from the FTP server.  Called when the application is done.
     */
    public void close() throws Exception {
        if (ftp.isConnected()) {
            ftp.disconnect();
        }
    }

    /**
     * Create a new connection to the FTP server.
     */
    private void loginAgain() throws Exception {
        logger.debug(this, "login to " + config.address + " as " + config.username);
        // An address "host:port" names a server on another port than 21.
        int colon = config.address.lastIndexOf(':');
        if (colon > 0)
            ftp.connect(config.address.substring(0, colon), Integer.parseInt(config.address.substring(colon + 1)));
        else
            ftp.connect(config.address);
        if (!ftp.login(config.username, config.password)) {
            throw new Exception("login to " + config.address + " as " + config.username + " failed");
        }
    }
    
    /**
     * Save the image to the remote server as an FTP transfer.
     */
    protected synchronized File execSaveImage(String stationId, Vehicle veh, Image img, int imgId) throws Exception {
        String imgFilename = super.makeStandardFilename(config.imgformat, veh.getLane(), veh.getTime(), imgId);
        
        File imgFile = new File(LOCAL_TEMP_DIR, imgFilename);
        tools.saveImage(img, imgFile, config.imgformat, true);
        
        // Only a SocketException gets one reconnect and one retry; a second failure, or any other
        // exception, goes to the caller.
        boolean stored;
        try {
            // Images go into a per-station subdirectory of imageDir, while XML goes straight into
            // xmlDir.
            stored = put(imgFile, imageDir + '/' + stationId, FTP.BINARY_FILE_TYPE);
        } catch (SocketException ex) {
            logger.warning(this, ex);
            //reconnect
            loginAgain();
            stored = put(imgFile, imageDir + '/' + stationId, FTP.BINARY_FILE_TYPE);
        }
        if (!stored) {
            throw new Exception("upload of " + imgFile.getAbsolutePath() + " failed");
        }
        
        // When cleanup is on, the returned File names a local file that no longer exists.
        if (cleanup) {
            imgFile.delete();
        }
        
        return imgFile;
    }


    /**
     * Save the vehicle XML to the remote server as an FTP transfer.
     */
    protected synchronized File execSaveXML(String stationId, Vehicle veh, int vehPhotoId) throws Exception {
        String xmlFilename = super.makeStandardFilename("xml", veh.getLane(), veh.getTime(), vehPhotoId);

        File xmlFile = new File(LOCAL_TEMP_DIR, xmlFilename);
        vehXMLWriter.printVehicle(xmlFile, veh);
        
        boolean stored;
        try {
            stored = put(xmlFile, xmlDir, FTP.ASCII_FILE_TYPE);
        } catch (SocketException ex) {
            logger.warning(this, ex);
            //reconnect
            loginAgain();
            stored = put(xmlFile, xmlDir, FTP.ASCII_FILE_TYPE);
        }
        if (!stored) {
            throw new Exception("upload of " + xmlFile.getAbsolutePath() + " failed");
        }

        if (cleanup) {
            xmlFile.delete();
        }
        
        return xmlFile;
    }

    /**
     * Uploads an image or XML file into the given remote directory.
     */
    private boolean put(File file, String remoteDir, int encoding) throws Exception {
        // Directory, type and passive mode are set on every call, so they hold after loginAgain
        // opens a fresh connection and when switching between binary images and ASCII XML.
        ftp.changeWorkingDirectory(remoteDir);
        ftp.setFileType(encoding);
        ftp.enterLocalPassiveMode();
        FileInputStream fis = new FileInputStream(file);
        try {
            // The remote name is the local file name; storeFile reports a refused transfer as
            // false rather than throwing.
            boolean result = ftp.storeFile(file.getName(), fis);
            logger.debug(this, file.getAbsolutePath() + " -> " + remoteDir + "/" + file.getName() + "  ...  " + (result ? "OK" : "FAILED"));
            return result;
        } finally {
            // The stream is closed even when the transfer throws, so the local file can be deleted
            // afterwards.
            fis.close();
        }
    }
    
    /**
     * Every object has a unique string identifier.  This one uses 'ftp_uplink'.
     */
    public String toString() {
        return "ftp_uplink";
    }
}
