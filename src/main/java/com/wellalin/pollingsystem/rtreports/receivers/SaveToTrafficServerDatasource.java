/*
 * Copies files into a local folder and implements the receiver interface. connect takes the folder
 * path from params[0] and creates it, postFile copies each file in under its own name, and close
 * does nothing.
 */
package com.wellalin.pollingsystem.rtreports.receivers;

import com.wellalin.pollingsystem.rtreports.PostToReceiverFactory;
import com.vaultagemedia.apputils.TreeCopy;

import java.io.File;

public class SaveToTrafficServerDatasource implements PostToReceiverFactory.RTFileReceiver {
    
    private File datasourceRoot;

    @Override
    public void connect(String url, String userName, String password, String[] params) throws Exception {
        
        // url, userName and password are ignored, and params must hold at least one entry or this
        // throws.
        datasourceRoot = new File(params[0]);
        datasourceRoot.mkdirs();
    }

    @Override
    public void postFile(File file, boolean overwrite) throws Exception {
        File dest = new File(datasourceRoot, file.getName());
        if (overwrite) {
            // Removes any existing destination before the copy; the boolean result of the delete
            // is not checked.
            dest.delete();
        }
        TreeCopy.copyFile(file, dest);
    }

    @Override
    public void close() {
        // nothing to do
    }

}
