/*
 * Command-line entry point: the first argument names the config file and the optional second picks
 * one of four actions, runinstation by default. runinstation takes a lock file beside the config
 * and starts the instation. listsessions prints stored session IDs for a port and IP address.
 * convertsession writes one session or a range to a text file beside the kill-switch file.
 * convertipdata replays every stored conversation for one IP address through
 * SaveVehiclePacketToGCFormat into an output directory.
 */
package com.bravetro.emu;

import com.wellalin.pollingsystem.JustOneLock;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Command line entry point for the EMU instation
 * 
 */
public class EMUInstationInit {
    /**
     * valueOf matches args[1] against these constant names exactly, so the names are the command
     * words.
     */
    enum RunMode {
        runinstation() {
                    @Override
                    public void printHelp(PrintStream out) {
                    }                   
                },
        listsessions() {
                    @Override
                    public void printHelp(PrintStream out) {
                    }                   
                },                    
        convertsession() {
                    @Override
                    public void printHelp(PrintStream out) {
                    }                      
                },
        convertipdata () {
                    @Override
                    public void printHelp(PrintStream out) {
                        out.println("configfile convertipdata port ipaddress gcoutputdir [yyyy-MM-dd from] [yyyy-MM-dd to]");
                    }                   
                };
        /**
         * Each constant supplies its own example line; the empty bodies print nothing, so only
         * convertipdata shows one.
         */
        public abstract void printHelp(PrintStream out);
    }
    /**
     * The lock file, named by lockFilename, sits in the config file's directory; if another
     * process holds it, this prints a message and returns without starting.
     */
    private static void runInstation(File configFile,PrintStream out) throws Exception {
        // Only one instance of this app at a time
        JustOneLock jol = new JustOneLock(new File(configFile.getParentFile(),EMUInstationConfig.lockFilename));
        if(jol.isAppActive()) {
            System.err.println("Process already running");
            return;
        }
        EMUInstation instation = new EMUInstation(out);
        instation.run(configFile);        
    }

    private static void listSessionData(File configFile,PrintStream out,final int port, final String ip) throws Exception {
        EMUInstationConfig config=EMUInstationConfig.load(configFile);
        EMUInstationMessageFileQueries q = new EMUInstationMessageFileQueries(config.messagesDir);
        List<Long> sessionIDs = q.getIPSessionIDs(port, ip,true);    
        for(Long sID : sessionIDs) {
            // Each ID is printed raw and also passed through the ISO 8601 formatter.
            out.println(sID + " " + RawFmtUtils.ISO8601_format(sID));
        }
    }

    private static void convertSessionDataToGCFormat(File configFile,PrintStream out,final int port, final String ip, long sessionID_min, long sessionID_max) throws Exception {
        EMUInstationConfig config=EMUInstationConfig.load(configFile);
        EMUInstationMessageFileQueries q = new EMUInstationMessageFileQueries(config.messagesDir);
        RawTrafficData rtd = null;
        // When the end ID is below the start ID, only the single start session is read. For
        // example, with start 42 and no end argument, exec passes 0, so session 42 alone is read.
        if(sessionID_max < sessionID_min) {
            rtd = q.getIPSessionData(port,ip,sessionID_min,true,null);
        } else {
            rtd = q.getIPSessionData(port,ip,sessionID_min,sessionID_max,true,null);
        }
        // The output is named after the start ID, e.g. "42.txt", in the kill-switch file's
        // directory.
        File f = new File(config.killSwitchFile.getParentFile(),sessionID_min +".txt");
        RawTrafficDataFileTXTEncoder.writeData(f, rtd);
        out.println("Printed " + rtd.numberOfObservations() +" vehicles to " + f.getAbsolutePath());
    }

    private static void convertIPDataToGCFormat(File configFile,PrintStream out,final int port, final String ipAddress, long dateFrom,long dateTo, File gcOutputDir) throws Exception {
        
        EMUInstationConfig config=EMUInstationConfig.load(configFile);        
        EMUInstationPortListenerHelperFactory stationInfoLookupFactory=null;
        // The lookup factory is created by reflection only when a class name is configured, and it
        // needs a public no-argument constructor; it is initialised with the whole config.
        if(config.stationLookupClassname != null) {
            stationInfoLookupFactory=(EMUInstationPortListenerHelperFactory) Class.forName(config.stationLookupClassname).newInstance();
            stationInfoLookupFactory.init(config);
        }
        // Full traffic for day Configuration - ToDo fetch these properties from config.properties 
        boolean addDailyTraffic=true;
        EMUInstationPortListenerHelper stationInfoLookup=null;
        if(stationInfoLookupFactory != null) {
            // The port must have a listener config, since getListener gives null for unknown
            // ports.
            stationInfoLookup=stationInfoLookupFactory.createHelper(config.getListener(port).stationLookupConfig);
        }
        SaveVehiclePacketToGCFormat toGC = new SaveVehiclePacketToGCFormat(ipAddress,gcOutputDir,addDailyTraffic,false,false,false,stationInfoLookup);
        
        // Conversations are read from a folder named by the IP address under the port's messages
        // directory, e.g. messagesDir/10.0.0.1.
        File msgDir = new File(config.getListener(port).messagesDir,ipAddress);
        ConvertConversationToGCFormat convert = new ConvertConversationToGCFormat(msgDir);
        List<Long> sessionIDs = convert.getSessionIDs(true, dateFrom, dateTo);
        out.println("Starting Sessions: " + sessionIDs.size() + " from: " + ipAddress);
        long vehicles=0;
        for(Long sessionID : sessionIDs) {     
            // Runs outside the try, so a failure while reading a session ends the whole run, while
            // a failure while saving only skips that session.
            EMUSessionData sessionData = convert.getSessionData(sessionID);
            try {
                out.print("Session " + sessionID+ " ");
                RawTrafficData gcData = toGC.save(sessionData);
                out.println("vehicles: "  + gcData.numberOfObservations());                
                // Prints the header's FE field, or a blank line when it is null.
                out.println((gcData.header.F.FE != null)? gcData.header.F.FE : "");
                // The total counts only sessions that saved without an exception.
                vehicles+= gcData.numberOfObservations();
            } catch(Exception ex) {
                out.println();
                ex.printStackTrace(out);
            }
        }
        out.println("Completed Sessions: " + sessionIDs.size() + " from: " + ipAddress + " vehicles: " + vehicles);
    }      

    private static void printHelp(PrintStream out) {
        out.println("java com.bravetro.emu.EMUInstationInit configfile action actionparams...");
        out.println("Where action is one of: ");
        // Lists the action names first, then each action's example line.
        for(RunMode action : RunMode.values()) out.println(action);
        out.println("Examples");
        for(RunMode action : RunMode.values()) action.printHelp(out);
    }

    /**
     * Run in command line mode:
     * Arg0: name of config file (eg config.properties)
     * Arg1: action (see RunMode)
     * Arg2: optional parameters 
     * Arg3: optional parameters 
     */
    public void exec(String[] args) throws Exception {
        // A missing argument for the chosen action throws ArrayIndexOutOfBoundsException, which
        // main catches.
        File configFile = new File(args[0]);
        RunMode runMode = RunMode.runinstation;
        if(args.length > 1) {
            // An unknown action name makes valueOf throw IllegalArgumentException.
            runMode = RunMode.valueOf(args[1]);
        }
        switch (runMode) {
            case runinstation: {
                runInstation(configFile,System.out);                
                break;
            }
            case listsessions: {
                int port = Integer.parseInt(args[2]);
                String ip = args[3];
                listSessionData(configFile,System.out,port,ip);
                break;
            }            
            case convertsession: {
                int port = Integer.parseInt(args[2]);
                String ip = args[3];        
                long startSessionID = Long.parseLong(args[4]);
                // An absent end ID becomes 0, below any positive start ID, which selects the
                // single-session path.
                long endSessionID = (args.length > 5)? Long.parseLong(args[5]) : 0;
                convertSessionDataToGCFormat(configFile,System.out,port,ip,startSessionID,endSessionID);
                break;
            }
            case convertipdata: {
                int port = Integer.parseInt(args[2]);
                String ip = args[3];
                File gcOutputDir = new File(args[4]);
                SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd");
                // The defaults 0 and Long.MAX_VALUE leave the session range unbounded at either
                // end.
                long dateFrom=0L;
                long dateTo=Long.MAX_VALUE;
                if(args.length > 5) {
                    dateFrom=sdf.parse(args[5]).getTime();
                }
                if(args.length > 6) {
                    dateTo=sdf.parse(args[6]).getTime();
                }
                convertIPDataToGCFormat(configFile,System.out,port,ip,dateFrom,dateTo,gcOutputDir);
                break;
            }
        }
    }

    public static void main(String[] args) throws Exception {        
        if (args.length == 0) {
            printHelp(System.out);
            return;
        }

        try {
            EMUInstationInit init = new EMUInstationInit();
            // System.exit(0) is reached only when exec returns normally; an exception skips it.
            init.exec(args);
            // Shutdown
            System.exit(0);
        } catch (Exception e) {
            // Stamps the error output with the current time before the stack trace.
            System.err.println(RawFmtUtils.ISO8601_format(System.currentTimeMillis()));
            e.printStackTrace();
        }
    }

}
