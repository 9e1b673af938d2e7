/*
 * Starts one listener thread for each port named in a configuration file and keeps the threads in
 * a map keyed by port, which is accessed only inside synchronized methods. run loads the
 * configuration, starts the listeners and then blocks. While blocked, it checks every 10 seconds
 * for a newer configuration file to reload and for a kill file whose appearance stops everything.
 * Listeners remove themselves from the map through the CallbackComplete callback when they finish.
 * stop ends a blocked run by creating that kill file.
 */
package com.bravetro.emu;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;

public class EMUInstation
{
    /**
     * The version of this Instation implementation
     */
    public final static int VERSION = 42;
    
    /**
     * The threads, one for each port being listened to
     */
    private HashMap<Integer, EMUInstationPortListener> listenerThreads = new HashMap<Integer, EMUInstationPortListener>();
 
    /**
     * The configuration being used
     */
     private EMUInstationConfig config;
     
    /**
     * The kill switch being used to stop
     */
    private KillSwitch killSwitch;
    
    /**
     * Created in run and passed to every listener, so that a finished listener calls removeThread.
     */
    private CallbackComplete defaultCallback;
    
    /**
     * Built by reflection from the configured class name; when no class is configured it stays
     * null, and listeners then get a null helper.
     */
    private EMUInstationPortListenerHelperFactory stationInfoLookupFactory;
    
    /**
     * May be null, in which case debug messages are dropped.
     */
    private final PrintStream debug;
    
    private void debug(String message)
    {
        if(debug == null) { return; }
        String date = RawFmtUtils.ISO8601_format(System.currentTimeMillis());
        debug.println("TDC Instation " + VERSION + " " + date + " " + message);            
    }
    
    /**
     * Creates an Instation that writes its debug messages to the given stream
     * @param debugger 
     */
    public EMUInstation(PrintStream debugger)
    {
        this.debug = debugger;
    }
    
    /**
     * This command starts this module, config is read from configFile 
     * @param configFile the config data for the Instation;
     * @throws Exception 
     */
    public void run(File configFile) throws Exception
    {
        // A missing configuration is only logged, and the method returns without throwing.
        if(configFile == null)
        {
            debug("Cannot start because there is no configuration file");
            return;
        }
        
        debug("Starting " + configFile.getAbsolutePath());
        
        if(!configFile.exists()){
            debug("Cannot start because the configuration file does not exist");
            return;
        }
        config = EMUInstationConfig.load(configFile);
        
        // The kill switch files are written beside killSwitchFile, so that directory must exist
        // before anything starts.
        if(!config.killSwitchFile.getAbsoluteFile().getParentFile().exists()){
            debug("Cannot start because the kill switch dir does not exist " + config.killSwitchFile.getParentFile());
            return;
        }
        
        this.defaultCallback = new CallbackCompleteDefault(this);
        
        if(config.stationLookupClassname != null)
        {
           // The class needs a public no-argument constructor and must implement
           // EMUInstationPortListenerHelperFactory, or the cast fails.
           this.stationInfoLookupFactory = (EMUInstationPortListenerHelperFactory)
                                         Class.forName(this.config.stationLookupClassname).newInstance();
           this.stationInfoLookupFactory.init(config); 
        }

        this.killSwitch = new KillSwitch(config.killSwitchFile);
        try
        {
            this.startListening();
        }
        catch(Exception ex)
        {
            // A start failure is written into the kill file before the exception is rethrown, so
            // the kill file records the cause.
            this.killSwitch.kill(ex);
            throw ex;
        }
        
        // Blocks here until the kill file appears.
        this.watchKillSwitch(configFile);
        
        
        debug("Stopping");
    }
    
    private synchronized void startListening() throws Exception
    {
         // Every listener is created before any starts, so a port listed twice throws before any
         // thread runs.
         for(EMUInstationConfig.EMUInstationListenerConfig listener : this.config.listeners())
        {
            this.createPortListenerThread(listener);
        }
        
        for(EMUInstationPortListener thread : listenerThreads.values())
        {
            this.startListenerThread(thread);
        }
    }

    private synchronized EMUInstationPortListener createPortListenerThread(EMUInstationConfig.EMUInstationListenerConfig listener) throws Exception
    {
            if (this.listenerThreads.get(listener.port) != null)
            {
                throw new Exception("Already listening to port " + listener.port);
            }
            EMUInstationPortListenerHelper stationInfoLookup = null;
            if (stationInfoLookupFactory != null)
            {
                stationInfoLookup = stationInfoLookupFactory.createHelper(listener.stationLookupConfig);
            }
            // Each start gets a new log file named by the current time in milliseconds, such as
            // log-1500.txt.
            File logFile = new File(listener.logDir,  "log-" + System.currentTimeMillis() + ".txt");
            EMUInstationLogFile log = new EMUInstationLogFile(logFile, listener.logToConsole);
            try
            {
            EMUInstationPortListener serviceThread = new EMUInstationPortListener(this.defaultCallback,
                                                           stationInfoLookup,
                                                           listener.port,
                                                           listener.portName,
                                                           listener.messagesDir,
                                                           listener.destinationDir,
                                                           listener.addFileNormal,
                                                           listener.addFileRT,
                                                           listener.gcProjectID,
                                                           log);
            
            this.listenerThreads.put(listener.port, serviceThread);
            return serviceThread;
            }
            catch(Exception ex)
            {
                // The original exception is rethrown; any failure while logging it or closing the
                // log is swallowed.
                try
                {
                if(log != null)
                   {
                       log.log(listener.port, "Error starting " + listener.port, ex);
                    log.close();
                   }
                }
                catch (Exception ex2){}
                throw ex;
            }
    }
    
    protected synchronized void removeThread(EMUInstationPortListener serviceThread)
    {
        // Removes by port and reports only a listener that was still registered, so a repeated
        // call stays silent.
        Object o = this.listenerThreads.remove(serviceThread.getPort());
        if(o != null)
        {
            debug("Stopped listening to " + serviceThread.getPort() );
        }
    }
    
    public void killPort(int port) throws IOException
    {
        // Stops that port's listener, which then removes itself through the callback; the port can
        // afterwards be started again with startPort.
        this.listenerFor(port).stopConnection();
    }
    
    public void startPort(int port) throws Exception
    {
        // Uses the port's entry in the current configuration, and throws if that port still has a
        // registered listener.
        EMUInstationConfig.EMUInstationListenerConfig listener = this.config.getListener(port);
        EMUInstationPortListener thread = this.createPortListenerThread(listener);
        startListenerThread(thread);
    }
    
    public void printPortLogFile(int port, PrintWriter out) throws IOException
    {
        this.listenerFor(port).getLogFile().dumpFile(out);
    }
    
    private synchronized EMUInstationPortListener listenerFor(int port)
    {
        return this.listenerThreads.get(port);
    }
    
    private synchronized ArrayList<EMUInstationPortListener> listenerSnapshot()
    {
        return new ArrayList<EMUInstationPortListener>(listenerThreads.values());
    }
    
    private EMUInstationMessageFileQueries mq;
    
    public EMUInstationMessageFileQueries getMessageFiles()
    {
            // Created once, from the messagesDir of the configuration at the first call; a later
            // reload does not replace it.
            if(this.mq == null){
               mq = new EMUInstationMessageFileQueries(this.config.messagesDir);
            }
            return this.mq;
    }
    
    private void startListenerThread(EMUInstationPortListener thread)
    {
            thread.start();
            debug("Started listening to " + thread.getPort());
    }
    
    private void watchKillSwitch(File configFile) throws Exception
    {
        // The loop checks every 10 seconds, so a kill takes effect up to 10 seconds later, or
        // about 70 seconds later during a reload.
        while (this.killSwitch.dontKill())
        {
            try
            {
                // A newer file time triggers a reload. Listeners are stopped, then given 60 s
                // to finish and remove themselves before the ports are created again. Otherwise
                // creating them again could throw "Already listening".
                if(configFile.lastModified() > this.config.lastModified){
                   debug("Reloading configuration");
                   this.stopListening();
                   Thread.sleep(60000);
                   this.config = EMUInstationConfig.load(configFile);
                   debug("Reloaded configuration");
                   this.startListening();
                }
                Thread.sleep(10000);
            }
            catch(InterruptedException ex)
            {
                // An interrupt trips the kill switch, so the loop ends at its next check.
                this.killSwitch.kill(ex);
            }
        }
        // A graceful stop overwrites the kill file with the stop time and run length before the
        // listeners are closed.
        this.killSwitch.recordKilled();
        this.stopListening();
    }
    
    public void stop() throws Exception
    {
       // Before run has created the kill switch there is nothing to stop, and this call does
       // nothing.
       if(this.killSwitch != null)
       {
           this.killSwitch.kill(null);
       }
    }
    
    private void stopListening()
    {
        // A copy, since each stopped listener removes itself from the map.
        for(EMUInstationPortListener thread : listenerSnapshot())
        {
            // Closing the server socket wakes the listener out of accept(), so it ends and removes
            // itself; an interrupt alone would leave it waiting for the next connection.
            try
            {
                thread.stopConnection();
            }
            catch(IOException ex)
            {
                debug("Error stopping " + thread.getPort() + " " + ex);
            }
        }
    }

    public synchronized EMUInstationCurrentState getCurrentState()
    {
        EMUInstationCurrentState result = new EMUInstationCurrentState();
        // Running listeners report their own state, and configured ports with no registered
        // listener are then added as not running. For example, with ports 5000 and 5001 configured
        // and only 5000 running, both ports appear and 5001 has running set to false.
        for(EMUInstationPortListener thread : listenerThreads.values())
        {
            result.addPort(thread.getStateData());
        }
        for(EMUInstationConfig.EMUInstationListenerConfig listenerConfig : config.getPortConfig())
        {
            EMUInstationPortListener thread = listenerThreads.get(listenerConfig.port);
            if (thread == null)
            {
                EMUInstationPortStateData p = new EMUInstationPortStateData(listenerConfig.port, listenerConfig.portName);
                p.running = false;
                result.addPort(p);
            }
        }
        return result;
    }

    /**
     * Called by a listener when it finishes serving its port.
     */
    public interface CallbackComplete
    {
        public void finished(EMUInstationPortListener serviceThread);
    }
    
    /**
     * Watches the watch file and stops the whole process once the file exists
     */
    private static class KillSwitch
    {
        /**
         * When we started up - for reporting on on shutdown 
         */
        private long startTime = System.currentTimeMillis();
        
        /**
         * The file whose existence stops the instation
         */
        private final File _watchFile;
        
        /**
         * The "off" file
         */
        private final File switchOff;
        
        /**
         * Constructing the switch arms it at once: for a watch file named stop, the running marker
         * is the file stop.off beside it.
         */
        private KillSwitch(File f) throws Exception
        {
            this._watchFile = f;
            this.switchOff = new File(f.getParentFile(), f.getName() + ".off");
            this.switchOn();
        }
        
        /**
         * The marker is renamed to the watch file when possible; otherwise the watch file is
         * created and the marker deleted, so only the watch file remains either way. Its contents
         * are then replaced with the kill time and any stack trace.
         */
        public void kill(Throwable ex) throws IOException
        {
            boolean fileWasCreated = false;
            if(switchOff.exists())
            {
               fileWasCreated = switchOff.renameTo(_watchFile);
            }
            if(!fileWasCreated){
               _watchFile.createNewFile();
               switchOff.delete();
            }
            
            PrintWriter pw = new PrintWriter(_watchFile);
            try
            {
                pw.println("42 Killed at " + RawFmtUtils.ISO8601_MSECS_format(System.currentTimeMillis())) ;   
                if (ex != null){ ex.printStackTrace(pw); }
            }
            finally
            {
                pw.flush();
                pw.close();
            } 
        }
        
        
        private void switchOn() throws FileNotFoundException
        {
            // A watch file left by an earlier kill is deleted first, or the new run would stop at
            // its first check.
            this._watchFile.delete();
            PrintWriter pw = new PrintWriter(switchOff);
            try
            {
                pw.println("42 Started at " + RawFmtUtils.ISO8601_MSECS_format(System.currentTimeMillis())) ;   
                // Records the JVM's runtime name alongside the start time in the marker file.
                pw.println(ManagementFactory.getRuntimeMXBean().getName());
            }
            finally
            {
                pw.flush();
                pw.close();
            }            
        }
        
        /**
         * Called when instation has be stopped gracefully
         */
        public void recordKilled() throws FileNotFoundException
        {
            PrintWriter pw = new PrintWriter(_watchFile);
            try
            {
                pw.println("42 Stopped at " + RawFmtUtils.ISO8601_MSECS_format(System.currentTimeMillis())) ;
                // Whole minutes by integer division, so 150,000 ms gives 2.
                pw.println("Run time in minutes " + (System.currentTimeMillis() - this.startTime)/60000);
            }
            finally
            {
                pw.flush();
                pw.close();
            } 
        }
        
        public boolean dontKill()
        {
            // The Instation keeps running for as long as the watch file is absent.
            return !_watchFile.exists();
        }
    } 
}
