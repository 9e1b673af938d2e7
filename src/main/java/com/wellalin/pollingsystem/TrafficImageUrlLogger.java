/*
 * Fetches one camera image per poll over HTTP. doConnect builds the image path from the
 * remote-folder pattern and joins it to the device address. The listing always offers that single
 * URL as a jpg. Retrieval saves it into the first storage file through the shared HttpUtils and
 * treats anything under MIN_IMAGE_SIZE bytes as a failed download. No connection is held open: the
 * state is just url and folder, set on each connect.
 */
package com.wellalin.pollingsystem;

import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.io.HttpUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

public class TrafficImageUrlLogger extends TrafficLogger {

    private String url;
    private String folder;

    public TrafficImageUrlLogger() {
    }

    private String getCameraId() {
        return this.details.deviceID;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException {
        // The remote folder is a MessageFormat pattern: {0} is the camera ID, {1} the current time in milliseconds
        Object[] params = new Object[]{getCameraId(), Long.toString(System.currentTimeMillis())};
        // Long.toString keeps the time free of the grouping separators MessageFormat would insert
        // for a number. For example, "/snap?cam={0}&t={1}" with camera "12" at 5000 ms gives
        // "/snap?cam=12&t=5000".
        folder = MessageFormat.format(details.getRemoteFolder(), params);
        // The address and path are joined with nothing between them, so the scheme and any slash
        // must already be in IPAddress or the pattern.
        url = details.IPAddress + folder;
    }

    @Override
    public TrafficLoggerInfo getInfo() {
        TrafficLoggerInfo result = new TrafficLoggerInfo("Generic Internet Camera", "Wellalin", "1");
        result.setSupportedOperations(false, true);
        return result;
    }

    @Override
    public boolean connected() {
        // Always false, even right after doConnect, since no connection is kept.
        return false;
    }

    @Override
    public void disconnect() throws Exception {
    }

    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
        // quickPoll is ignored. The formatted folder is the short name that toString shows, and
        // the full URL is what is fetched.
        TrafficImageDataFile result = new TrafficImageDataFile(url, folder, "jpg");
        return new TrafficImageDataFile[]{result};
    }

    @Override
    public LoggerStatus getLoggerStatus() throws Exception {
        LoggerStatus result = new LoggerStatus();
        result.stationId = getCameraId();
        result.serialNumber = null;
        result.firmwareVersion = null;
        result.engineeringUnits = EnumLoggerUnits.METRIC;
        result.currentTime = System.currentTimeMillis();
        result.availableMemory = -1;
        return result;
    }

    /**
     * The threshold is in bytes and is compared with the saved file's length.
     */
    private int MIN_IMAGE_SIZE =1024; //Alter as encountered  
    
    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
        TrafficImageDataFile imgFile = (TrafficImageDataFile) dataFile;
        try {
            HttpUtils http = TPSHttpUtils.getHttpUtils();
            // Saves straight to storage[0], which retrieveData may point at a temporary download
            // file.
            http.save(imgFile.getUrl(), imgFile.getParams(), imgFile.getOrPost, storage[0].getAbsolutePath());
        } catch (Exception ex) {
            // Any failure while saving becomes a DownloadFileException whose message is the URL
            // followed by the cause's message.
            throwDownloadFileFailed(imgFile.getUrl(), ex);
        }
        /*
        A very small download is taken to be an error
        response from the camera rather than an image,
        so it is discarded.
         */
        if (storage[0].length() < MIN_IMAGE_SIZE) {
            storage[0].delete();
            // For example, an 800-byte reply is below 1024, so the file is removed and the URL is
            // reported with "Image was not available".
            throwDownloadFileFailed(imgFile.getUrl(), "Image was not available");
        }
        
    }

    /**
     * Describes the single image behind a URL. Date and size are reported as -1, and the record
     * and landed-file counts are both 1.
     */
    private static class TrafficImageDataFile implements TrafficLoggerDataFile {

        private String url;
        private String shortName;
        private Map<String, String> params;
        public boolean getOrPost = true;
        private String ext;

        public TrafficImageDataFile(String fullUrl, String shortName, String extension) {
            this.url = fullUrl;
            this.shortName = shortName;
            this.ext = extension;
        }

        @Override
        public String getFileType() {
            return ext;
        }

        @Override
        public long getFirstDate() {
            return -1;
        }

        @Override
        public String getName() {
            // The name is the full URL, while toString gives only the formatted folder part.
            return getUrl();
        }

        public String getUrl() {
            return url;
        }

        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public int numberOfRecords() {
            return 1;
        }

        @Override
        public long size() {
            return -1;
        }

        @Override
        public String toString() {
            return shortName;
        }

        @Override
        public int numberOfLandedFiles() {
            return 1;
        }
    }
}
