package com.wellalin.wimshot;

import com.vaultagemedia.apputils.filematcher.Operand;
import com.vaultagemedia.apputils.filematcher.Rule;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class holds details about how to connect to a device or server.
 * e.g. 
 * IP, email.
 * GSM
 * POT/ISDN
 * SIP
 * Credentials (password)
 * Serial (COMM and baud rate etc)
 */
public class ConnectionDetails {
    /** 
     * Where to connect to 
     */
     public String IPAddress;
     
     public String phoneNumber;
     
     public String commPort;
     
     
     public String password;
     
     public String clientStationId;  
     
     public int baudRate;

     public String serialNumber;

    /** Username */
    public String userName;

    /** Private key file for authenticating */
    public File privateKeyFile;
    
    /** Port used together with the IP address */
    public int port;

    public String connection_type;

    public boolean flattenDirectories;

    public boolean binaryTransferMode = false;
    
    public boolean deleteAfterAutopPollDownload = true;

    public String timeZone;

    public String remoteFolder;
    
    public ConnectionDetails() {
        // Created once and kept for the object's life; the field is final.
        otherProps = new Properties ();
    }

    public void addAllOtherProps (Properties props) {
        // Copies the entries present now. Keys already held are overwritten by the incoming
        // values.
        otherProps.putAll (props);
    }

    public String getOtherProp (String key, String defaultValue) {
        return otherProps.getProperty (key, defaultValue);
    }

    public String getRemoteFolder () {
        return this.remoteFolder;
    }

    public boolean hasRemoteFolder () {
        return remoteFolder != null;
    }

    public void setPrivateFolder (String value) {
	// A null value is ignored and keeps the earlier folder.
	if (value != null) {
	    privateFolder = new File (value);
	}
    }
    
    public File getPrivateFolder () {
        return privateFolder;
    }

    private boolean recursiveDownload = false;

    public void setRecursivedownload(boolean recursiveDownload) {
        this.recursiveDownload = recursiveDownload;
    }

    public boolean recursiveDownload() {
        return recursiveDownload;
    }

    public String deviceID;
    public String deviceSpecific;

    private File privateFolder;
    private File tempDestinationFolder = null;
    private File destinationFolder;

    /** Folder to put files into. A null value is ignored. */
    public File getDestinationFolder () {
        return destinationFolder;
    }

    public void setDestinationFolder (File destinationFolder) {
        // A null value is ignored, so this setter can never clear the folder.
        if (destinationFolder != null) {
            this.destinationFolder = destinationFolder;
        }
    }

    public File getTempDestinationFolder() {
        return tempDestinationFolder;
    }

    public void setTempDestinationFolder(File temp) {
        if (temp != null) {
            this.tempDestinationFolder = temp;
        }
    }

    public boolean hasTempDestinationFolder() {
        return this.tempDestinationFolder != null;
    }

    /** Set destination folder from a string */
    public void setDestinationFolder(String value) {
        // After trimming, values of length 0 or 1 are ignored, e.g. "/" or " ". The File is built
        // from the untrimmed value.
        if (value != null && value.trim().length() > 1)
            setDestinationFolder(new File (value));
    }

    /**
     * True if the IP address/COM information in this object represents
     * and IP address location
     */
    public boolean isIPAddress() {
	// Any string longer than 3 characters counts as an IP address. "1.2" does not.
	return IPAddress != null && IPAddress.length() > 3;
    }

    public final long defaultMaxWaitTimeMSecs = 60000;
    
    public long maxWaitTimeMSecs = defaultMaxWaitTimeMSecs ;
    
    
    /**
     * Address of the connection: IP and port, phone number, COM port or remote folder,
     * whichever is set first
     */
    public String getAddress () {
        if (isIPAddress ()) {
            return IPAddress + ":" + port;
        }
        else if (phoneNumber!= null) {
            return phoneNumber;
        }
        else if (commPort!= null) {
            return commPort;
        }
        else if (remoteFolder != null) {
            return remoteFolder;
        }
        else {
            return "";
        }
    }

    /**
     * Details pertaining to an outgoing call
     */
    public static class ModemDetails {

        public int port = 0;
        public String address;

        public String username;
        public String password;

        public String type;
    }

    /** Details of the modem */
    public final ModemDetails modemDetails = new ModemDetails();

    /**
     * If Modem details are included, is there some password information included?
     */
    public final boolean hasModemDetails () {
        // A password of only whitespace counts as no modem details.
        return modemDetails.password != null && modemDetails.password.trim().length() > 0;
    }

    /** True if there are both matching rules and operands */
    public boolean hasMatcherInfo () {
        // Both lists must be non-empty. Rules without operands, or the reverse, count as no
        // matcher info.
        return rules.size() > 0 && operands.size() > 0;
    }

    private final ArrayList <Rule> rules = new ArrayList <Rule> ();
    public void addRule (Rule r) {
        rules.add (r);
    }

    public Rule getRule (int index) {
        return rules.get (index);
    }

    public int getNumRules () {
        return rules.size ();
    }

    private final ArrayList <Operand> operands = new ArrayList <Operand> ();
    public void addOperand (Operand o) {
        operands.add (o);
    }

    public Operand getOperand (int index) {
        return operands.get (index);
    }

    public int getNumOperands () {
        return operands.size ();
    }

    /**
     * @return false
     */
    public boolean useModemPool () {
        return false;
    }

    @Override
    public String toString() {
	StringBuilder result = new StringBuilder ();
	
	// IPAddress is listed whenever it is non-null, even where isIPAddress is false.
	if (IPAddress != null) {
	    result.append("IP=");
	    result.append(IPAddress); result.append(";");

        result.append ("PORT=");
        result.append (port); result.append (";");
	}

	if (commPort != null) {
	    result.append("COMM=");
	    result.append(commPort); 
	    result.append(";");

	    result.append("BAUD=");
	    result.append(baudRate); result.append(";");
	}

    if (phoneNumber != null) {
	    result.append("PHONE=");
	    result.append(phoneNumber); 
	    result.append(";");
	}

	if (userName != null) {
	    result.append("USER=");
	    result.append(userName); 
	    result.append(";");
	}

	if (password != null) {
	    result.append("PASS=");
	    // The password text is replaced by one '*' per character.
	    for (int i = 0; i < password.length(); i++) {
		result.append('*');
	    }
	    result.append(";");
	}

    if (remoteFolder != null) {
        result.append("FOLDER=");
	    result.append(remoteFolder);
	    result.append(";");
	}

	return result.toString();
    }

    public final Properties otherProps;

}
