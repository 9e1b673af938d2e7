/*
 * Runs scheduled polling of configured devices. doRun checks the PID lock, picks a run mode and
 * usually calls pollAndReport, which loads systemConfig, prepares modems, the license, the log
 * file and a callback with its observers, then runs pollAll, statusAll and/or reportAll. The
 * polling loops call getNextEntry once per cycle to pick an entry within the thread limit and
 * resource locks, start one worker thread for it, sleep, and recount with numberUnfinished until
 * nothing is left or the kill switch appears. Worker threads report back through the shared
 * callback, whose synchronized methods write events, update the stored logger status, remove
 * finished threads from currentThreads and add to totalFilesReturned. Every mode loads
 * systemConfig before anything reads it.
 */
package com.wellalin.pollingsystem;

import bias.security.User;

import com.wellalin.pollingsystem.commands.PollingSystemBaseCommander;
import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.pollingsystem.db.TPSPollingDB;
import com.wellalin.wimshot.ApplicationLogger;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.licensing.LicenseFile;
import com.vaultagemedia.licensing.ProductLicense;

import geocounts.relayapi.SupplyChainConnectionFactory;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * main creates one instance per process run. The instance holds the config of the current mode,
 * the live worker threads and a file count that is summed across the run and read only when the
 * failure email is built.
 */
public class TrafficLoggerPollingSystem {

     /**
      * Key used to look up this product in the license file in pollAndReport, and to name the
      * fallback license when loading fails.
      */
     public static final String PRODUCT_ID = "tps";
     public static final String NAME = "Traffic Polling System";
     public static final String GK = "00000000-0000-0000-0000-000000000000";

     /**
      * systemConfig must already be loaded, because its writeToScreen flag is read with no null
      * check. The callback also prints through this method, so its screen output follows the same
      * flag.
      */
     private void printToScreen(String text) {
          if(systemConfig.writeToScreen) {
               System.out.println(text);
          }
     }

     /**
      * Increased only in the callback's pollingEvent, once per event that carries returned files,
      * by the length of that array. It is never reset, so the email summary covers every event
      * since the instance was created.
      */
     private int totalFilesReturned = 0;
     private TrafficLoggerPollingSystemConfig systemConfig;
     /**
      * Wrapped as a synchronized list because the main loop adds threads while worker threads
      * remove themselves through the callback. PollingStatus reads its size as the number of
      * current connections.
      */
     private List<TrafficLoggerPollingSystemThread> currentThreads = Collections.synchronizedList(new ArrayList<>());
     private SupplyChainConnectionFactory relayFactory;

    /**
     * Reports go into a reports folder under the home folder, which mkdirs creates if needed. The
     * current time and reportDays set the window LogFileReport covers, and deleteOldReports is
     * passed straight through.
     */
    private void reportAll(Principal user, ProductLicense license, File homeFolder, int reportDays, boolean deleteOldReports) throws Exception {
          printToScreen("generating reports");
          File reportFolder = new File(homeFolder, "reports");
          reportFolder.mkdirs();
          Date now = new Date(System.currentTimeMillis());
          LogFileReport report = new LogFileReport();
          report.options.numberOfDays = reportDays;
          report.createHTMLReports(user, license, now, systemConfig, reportFolder, deleteOldReports);
     }

     /**
      * A null class name returns null, and that null is passed on to the download threads.
      * Otherwise the class is loaded by name, built with its no-argument constructor and given the
      * config. A bad name throws out of pollAll before any thread starts.
      */
     private PollingFilePosting createFilePostingMethod(String postingClass ) throws Exception {
          if(postingClass == null)
               return null;
          PollingFilePosting result = (PollingFilePosting) Class.forName(postingClass).newInstance();
          result.init(systemConfig);
          return result;
     }

     /**
      * Starts at most one worker thread per cycle, then sleeps POLLING_MAIN_THREAD_CYCLE_LENGTH
      * milliseconds. With a 1000 ms cycle and 10 free entries, the last one starts after about
      * nine seconds. The loop ends when numberUnfinished returns zero or the kill switch is found.
      * Once polling ends, the failure email may be sent.
      */
     private void pollAll(User defaultUser, File homeFolder, TrafficLoggerPollingSystemCallBack callback, LoggerPriorityEnum priorityForEmail, boolean quickPollMode) throws Exception {

          TrafficLoggerPollingEntryList devices = systemConfig.getDeviceConfiguration();
          // With no devices, the method returns before any posting object is created, so no kill
          // and no email happen.
          if(devices.size() == 0)
               return;

          // Both posting objects are built once and shared by every download and rtrelay thread
          // started in this cycle.
          PollingFilePosting uplinkEXE = createFilePostingMethod(systemConfig.postclass);
          PollingFilePosting postRelay = createFilePostingMethod(systemConfig.postrelayclass);

          try {

               PollingStatus status = new PollingStatus(this, devices.size());
               status.numberRemaining = numberUnfinished(devices);

               // Call ids start at 1 and are post-incremented as each thread is built, so started
               // threads get 1, 2, 3 and so on. If building fails before the increment, the
               // failure event carries the id that entry would have received.
               status.callID = 1;
               while (status.numberRemaining > 0) {
                    TrafficLoggerPollingEntry entry = getNextEntry(devices);
                    // A null entry means the thread limit is reached, every candidate is locked,
                    // or nothing is left to start. The loop still sleeps and recounts, so running
                    // threads can finish meanwhile.
                    if (entry != null) {
                         try {
                              TrafficLogger device = TrafficLoggerFactory.newTrafficLogger(entry.deviceFormat, quickPollMode);
                              DeviceInteractiveConnection conn = new DeviceInteractiveConnection(device, entry, defaultUser);
                              TrafficLoggerPollingSystemThread thread = null;
                              // download and rtrelay both run the download thread with the same
                              // arguments. reset_modem and ping get their own thread types. Any
                              // other action leaves thread null and nothing is started for the
                              // entry.
                              switch (conn.getEntry().pollAction) {
                                   case download:
                                        thread = new TrafficLoggerPollingSystemDownloadThread(systemConfig, uplinkEXE, postRelay, conn,
                                                callback, quickPollMode, status.callID++);
                                        break;
                                   case reset_modem:
                                        thread = new TrafficLoggerPollingSystemModemResetThread(conn, callback, status.callID++);
                                        break;
                                   case ping:
                                        thread = new TrafficLoggerPollingSystemPingThread(conn, callback, status.callID++);
                                        break;
                                   case rtrelay:
                                        thread = new TrafficLoggerPollingSystemDownloadThread(systemConfig, uplinkEXE, postRelay, conn,
                                                callback, quickPollMode, status.callID++);
                                        break;
                              }
                              // The entry is marked started before its thread runs and before the
                              // next getNextEntry call, so the next cycle does not pick it again.
                              if (thread != null) {
                                   entry.started();
                                   thread.start();
                                   currentThreads.add(thread);
                              }
                         } catch (Exception ex) {
                              // A failure to build the logger or connection is logged as a
                              // connecting event. Because the exception is the param, its message
                              // becomes the event's extra info. cannotStart then records the
                              // failure on the entry.
                              callback.pollingEvent(entry, status.callID, PollingEvents.CONNECTING, ex, null);
                              entry.cannotStart(ex);
                         }
                    }
                    Thread.sleep(systemConfig.POLLING_MAIN_THREAD_CYCLE_LENGTH);
                    // Recounting after the sleep takes in threads that finished during the pause.
                    // That count is what ends the loop.
                    status.numberRemaining = numberUnfinished(devices);
                    callback.appLogFile.checkAndDumpPollingSystemStatus(300000L, status);

                    //check kill switch
                    if (systemConfig.killSwitch.killSwitchExists(true)) {
                         printToScreen("Kill switch");
                         status.numberRemaining = 0;
                    }
               } //end of main loop
          } finally {
               // The kill runs even when the loop throws. postRelay has no matching step here.
               if(uplinkEXE != null)
                    uplinkEXE.kill();
          }

          // The email goes only when sending is configured, the run is not quick mode, the
          // priority is normal, and failures pass the threshold.
          if(systemConfig.canSendEmail() && !quickPollMode && priorityForEmail == LoggerPriorityEnum.normal) {
               // devices.size() is above zero because of the early return. Example: 3 failed of 20
               // gives 0.15, which passes a threshold of 0.1 and sends the email.
               double fractionFailure = (double)devices.getNumEntryFailed() / (double)devices.size();
               if(fractionFailure > systemConfig.emailFailureThreshold) {
                    try {
                         emailResults(devices, callback);
                    }catch(Exception e) {
                         // An email error is only logged at debug level, so the cycle still ends
                         // normally.
                         callback.appLogFile.debug(this, e);
                    }
               }
          }
          printToScreen("Ended polling cycle");
     }

    /**
     * Uses the same scheduling loop as pollAll, but every entry gets an info thread whatever its
     * poll action. No posting objects are created and no email is sent.
     */
    private void statusAll(User defaultUser, File homeFolder, TrafficLoggerPollingSystemCallBack callback, LoggerPriorityEnum priorityForEmail, boolean quickPollMode) throws Exception {

        TrafficLoggerPollingEntryList devices = systemConfig.getDeviceConfiguration();
        if(devices.size() == 0)
            return;

        PollingStatus status = new PollingStatus(this, devices.size());
        status.numberRemaining = numberUnfinished(devices);

        status.callID = 1;
        while (status.numberRemaining > 0) {
            TrafficLoggerPollingEntry entry = getNextEntry(devices);
            if (entry != null) {
                try {
                    TrafficLogger device = TrafficLoggerFactory.newTrafficLogger(entry.deviceFormat, quickPollMode);
                    DeviceInteractiveConnection conn = new DeviceInteractiveConnection(device, entry, defaultUser);
                    TrafficLoggerPollingSystemThread thread = null;
                    // The thread is always non-null here, so the null check below always passes.
                    thread = new TrafficLoggerPollingSystemInfoThread(systemConfig, conn, callback, status.callID++);
                    if (thread != null) {
                        entry.started();
                        thread.start();
                        currentThreads.add(thread);
                    }
                } catch (Exception ex) {
                    callback.pollingEvent(entry, status.callID, PollingEvents.CONNECTING, ex, null);
                    entry.cannotStart(ex);
                }
            }
            Thread.sleep(systemConfig.POLLING_MAIN_THREAD_CYCLE_LENGTH);
            status.numberRemaining = numberUnfinished(devices);
            callback.appLogFile.checkAndDumpPollingSystemStatus(300000L ,status);

            //check kill switch
            if (systemConfig.killSwitch.killSwitchExists(true)) {
                printToScreen("Kill switch");
                status.numberRemaining = 0;
            }
        } //end of main loop

        printToScreen("Ended polling cycle");
    }

    /**
     * A progress snapshot passed to the periodic status dump. The loop writes the public fields,
     * and the connection count is read live from the parent's thread list.
     */
    public static class PollingStatus {
          private final TrafficLoggerPollingSystem tps;
          private final int total;
          public int numberRemaining;
          public int callID;

          public PollingStatus(TrafficLoggerPollingSystem tps, int t) {
               this.tps = tps;
               this.total = t;
          }
          public int numberOfCurrentConnections(){
               return tps.currentThreads.size();
          }
          public int percentComplete(){
               // Uses integer arithmetic, and total is never zero because both loops return early
               // on an empty list. Example: total 8 and 3 remaining give 500 / 8 = 62. In-progress
               // entries count as remaining.
               return (total - numberRemaining) * 100 / total;
          }
          @Override
          public String toString() {
               return "Current: "+numberOfCurrentConnections()+", Remaining: "+numberRemaining+", Calls made: "+callID+", "+percentComplete()+"%";
          }

     }

     /**
      * The mailer class is named by the config and built by reflection. Example message:
      * "Downloaded 12 files from 20 devices. Failed to connect to 3 devices." The application log
      * file goes along with it.
      */
     private void emailResults(TrafficLoggerPollingEntryList entries, TrafficLoggerPollingSystemCallBack callback) throws Exception {
          TrafficLoggerPollingSystemEmailer mailer = (TrafficLoggerPollingSystemEmailer) Class.forName(systemConfig.getEmailService()).getDeclaredConstructor().newInstance();
          mailer.init(systemConfig.emailTo, systemConfig.emailConfig);
          StringBuilder sb = new StringBuilder();
          sb.append("Downloaded ");
          sb.append(totalFilesReturned);
          sb.append(" files from ");
          sb.append(entries.size());
          sb.append(" devices. ");
          sb.append("Failed to connect to ");
          sb.append(entries.getNumEntryFailed());
          sb.append(" devices.");
          mailer.sendPollingResult(sb.toString(), callback.appLogFile.getLogFile());
     }

     /**
      * Maps each lock name to an in-progress entry holding it. When two entries share a lock the
      * later one overwrites the earlier, which does not matter because isNotLocked checks only
      * that the key is present.
      */
     private HashMap<String,TrafficLoggerPollingEntry> getResourceLocks(TrafficLoggerPollingEntryList entries) {
          HashMap<String,TrafficLoggerPollingEntry> resourceLocks = new HashMap<String,TrafficLoggerPollingEntry>();
          for(TrafficLoggerPollingEntry entry : entries) {
               if(entry.inProgress() && entry.hasResourceLock())
                    resourceLocks.put(entry.getResourceLock(), entry);
          }
          return resourceLocks;
     }

     /**
      * Synchronized on this instance, which is a different monitor from the callback's. Entries
      * that are done, fatally failed or out of tries are skipped. Untried entries are offered
      * before retries, each in list order, and the first one whose lock is free is returned. The
      * thread-limit test does not change between candidates: with a limit of 4 and 4 in progress,
      * the result is null whatever is waiting.
      */
     private synchronized TrafficLoggerPollingEntry getNextEntry(TrafficLoggerPollingEntryList entries) {
          int numberOfParallel_Threads_InProgress = 0;
          ArrayList<TrafficLoggerPollingEntry> entriesNeverBeenTried = new ArrayList<TrafficLoggerPollingEntry>();
          ArrayList<TrafficLoggerPollingEntry> entriesToRetry = new ArrayList<TrafficLoggerPollingEntry>();
          HashMap<String,TrafficLoggerPollingEntry> resourceLocks = getResourceLocks(entries);

          //sort entries into those never tried and those to retry
          for(TrafficLoggerPollingEntry entry : entries) {
               if(entry.inProgress()) {
                    numberOfParallel_Threads_InProgress++;
               } else {
                    if(entry.hasCompletedNormally() || entry.hasFatalStartError()) {
                         //don't try again
                    } else {
                         // An entry with zero tries counts as never tried. Retries need tries
                         // below the maximum, so an entry at its maximum drops out. This matches
                         // numberUnfinished, so the loop can end.
                         if(entry.getCurrentNumberOfTries() == 0)
                              entriesNeverBeenTried.add(entry);
                         else {
                              if(entry.getCurrentNumberOfTries() < entry.getMaximumNumberOfTries())
                                   entriesToRetry.add(entry);
                         }
                    }
               }
          }

          //try the entries never tried first
          for(int i=0;i<entriesNeverBeenTried.size();i++) {
               TrafficLoggerPollingEntry entry = entriesNeverBeenTried.get(i);
               if(isNotLocked(resourceLocks, entry)) {
                    if(numberOfParallel_Threads_InProgress < systemConfig.numberOfSimultaneousThreads)
                         return entry;
               }
          }

          //try the entries to retry next
          for(int i=0;i<entriesToRetry.size();i++) {
               TrafficLoggerPollingEntry entry = entriesToRetry.get(i);
               if(isNotLocked(resourceLocks, entry)) {
                    if(numberOfParallel_Threads_InProgress < systemConfig.numberOfSimultaneousThreads)
                         return entry;
               }
          }

          return null;
     }

     /**
      * An entry without a lock is always free. An entry with a lock is free only if no in-progress
      * entry holds the same name. Example: with two entries on COM3 and one running, the other
      * waits for a later cycle.
      */
     private boolean isNotLocked(HashMap<String,TrafficLoggerPollingEntry> resourceLocks, TrafficLoggerPollingEntry entry) {
          if(!entry.hasResourceLock())
               return true;
          TrafficLoggerPollingEntry e = resourceLocks.get(entry.getResourceLock());
          return e == null;
     }

     /**
      * Counts entries still running plus entries that have not completed normally and still have
      * tries left. The main loops run until this reaches zero. Like getNextEntry, it leaves out
      * entries with a fatal start error.
      */
     private int numberUnfinished(TrafficLoggerPollingEntryList entries) {
          int result = 0;
          for(TrafficLoggerPollingEntry entry : entries) {
               if(entry.inProgress() || (!entry.hasCompletedNormally() && !entry.hasFatalStartError() && entry.getCurrentNumberOfTries() < entry.getMaximumNumberOfTries()))
                    result++;
          }
          return result;
     }

     /**
      * Checks the PID file in the home folder. doRun returns 2 when another run using the same
      * home folder is active.
      */
     private static boolean isAppActive(File homeFolder) {
          JustOneLock jol = new JustOneLock(new File(homeFolder, "PID"));;
          return jol.isAppActive();
     }

     public String toString() {
          return "wellalin_traffic_polling_system";
     }

     /**
      * The priority goes to the reader unchanged. Each mode calls this before any method that
      * reads systemConfig.
      */
     private TrafficLoggerPollingSystemConfig loadConfig(File homeFolder, File configFile, LoggerPriorityEnum priority) throws Exception {
          TrafficLoggerPollingSystemConfigFileReader reader = new TrafficLoggerPollingSystemConfigFileReader();
          return reader.read(homeFolder, configFile, priority);
     }

     /**
      * Loads the config with normal priority and, for each entry whose last message was a failure,
      * sets the given priority in memory and saves it to the web config for TUPI_WEB or to the
      * database otherwise. auto_repoll calls it with now.
      */
     private void setPriorityOfFailures(File homeFolder, File configFile, LoggerPriorityEnum newPriority) throws Exception {
          this.systemConfig = loadConfig(homeFolder, configFile, LoggerPriorityEnum.normal);
          TrafficLoggerPollingEntryList devices = systemConfig.getDeviceConfiguration();
          for (TrafficLoggerPollingEntry e : devices) {
               if (e.status.wasLastMessageFailure()) {
                    e.priority = newPriority.ID;
                    if (systemConfig.configType == TrafficLoggerPollingSystemConfig.ConfigurationType.TUPI_WEB)
                         PollingSystemJsonConfigParser.setPriority(e.client_id, e.logger_id, newPriority, systemConfig);
                    else
                         TPSPollingDB.getFactory().psLoggers.updateLoggerPriority(e.client_id, e.getDeviceID(), newPriority);
               }
          }
     }

     /**
      * Only active comm-port entries whose port is "COMX", null or blank are changed. The equals
      * call and the null check run before trim, so a null port never reaches trim.
      */
     private void assignLoggersToModems(TrafficLoggerPollingSystemConfig systemConfig) {

          for(TrafficLoggerPollingEntry entry : systemConfig.getDeviceConfiguration()) {   //for each entry
               if(entry.active && entry.isCommPort()) {                // a comport and active one
                    String entryComValue = entry.getConnectionDetails().commPort;
                    if("COMX".equals(entryComValue) || entryComValue==null || entryComValue.trim().length() ==0) {
                         //get next modem
                         TrafficLoggerPollingSystemConfig.COMModem modem = systemConfig.modems.getNextFunctional();
                         entry.getConnectionDetails().commPort = modem.comPort;
                         // The modem's resource, or else its port, is set as the entry's resource
                         // lock, so getNextEntry keeps entries sharing that lock from running at the
                         // same time.
                         entry.setResourceLock(modem.comPort);
                         if(modem.modemResource != null)
                              entry.setResourceLock(modem.modemResource);
                    }
               }
          }
     }

     /**
      * Each modem's test result is stored in isFunctional. If any modem fails, one email lists
      * them, with the messages joined with no separator, e.g. "Modem on COM1 did not respond!Modem
      * on COM2 did not respond!". No log file is attached.
      */
     private boolean testModemsThenEmailFailures(TrafficLoggerPollingSystemConfig systemConfig) throws Exception {
          boolean failed = false;
          StringBuilder sb = new StringBuilder();
          for(TrafficLoggerPollingSystemConfig.COMModem modem : systemConfig.modems) {
               COMModemTest modemTester = new COMModemTest();
               modem.isFunctional = modemTester.testModem(modem.comPort, 9600, 1000);
               if(!modem.isFunctional) {
                    failed = true;
                    sb.append("Modem on ");
                    sb.append(modem.comPort);
                    sb.append(" did not respond!");
               }
          }

          if(failed){
               TrafficLoggerPollingSystemEmailer mailer = (TrafficLoggerPollingSystemEmailer) Class.forName(systemConfig.getEmailService()).newInstance();
               mailer.init(systemConfig.emailTo, systemConfig.emailConfig);
               mailer.sendPollingResult(sb.toString(), null);
          }

          return failed;
     }

     /**
      * Order matters: config first, then modem testing and assignment, the license, the logger,
      * the callback and its observers, and only then the poll, report and status steps, each run
      * only when its flag is set.
      */
     private void pollAndReport(LoggerPriorityEnum priority, boolean doPoll, boolean doReport, boolean quickPollMode, boolean doGetStatus, File homeFolder, File configFile) throws Exception {
          //load config
          this.systemConfig = loadConfig(homeFolder, configFile, priority);
          // Runs before any polling so that entries set to COMX already hold a real port when
          // threads are built.
          updateModemCommPorts(systemConfig);

          User defaultUser = new User(systemConfig.defaultUserName);
          ProductLicense lic = null;
          LicenseFile lf = new LicenseFile();
          // Any failure to load or read the license, including a missing file, gives an unlicensed
          // license instead of stopping the run. The license is used only by reportAll.
          try {
               lf.load(systemConfig.licenseFile.getAbsolutePath());
               lic = lf.getProductLicense(TrafficLoggerPollingSystem.PRODUCT_ID);
          }catch(Exception ex) {
               lic = new ProductLicense("unlicensed", TrafficLoggerPollingSystem.PRODUCT_ID);
          }

          ApplicationLogger appLogFile = new ApplicationLogger(systemConfig);

          //get optional external log file
          TPSExternalLogFile dbLogger = null;
          // The external log class is optional and built by reflection only when the config asks
          // for it. When it is absent the callback gets null and skips the external write.
          if(systemConfig.logToExternal()) {
               dbLogger = (TPSExternalLogFile) Class.forName(systemConfig.externalLogFileClass).getDeclaredConstructor().newInstance();
               dbLogger.init(systemConfig);
          }

          //set callback
          TrafficLoggerPollingSystemCallBack callback = new TrafficLoggerPollingSystemCallBack(this,appLogFile, dbLogger);
          // Logger observers receive only events whose entry passes their group and device
          // filters. System observers, added below, receive every event.
          for(TrafficLoggerPollingSystemConfig.TrafficLoggerObserverConfiguration trafficLoggerObserverConfig : systemConfig.trafficLoggerObservers) {
               TrafficLoggerObserverInfo obsInfo = new TrafficLoggerObserverInfo();
               obsInfo.observer = (TrafficLoggerObserver)Class.forName(trafficLoggerObserverConfig.className).getDeclaredConstructor().newInstance();
               obsInfo.groupName = trafficLoggerObserverConfig.groupName;
               obsInfo.deviceID = trafficLoggerObserverConfig.deviceID;
               obsInfo.observer.init(trafficLoggerObserverConfig.initParam);
               callback.loggerObservers.add(obsInfo);
          }
          for(TrafficLoggerPollingSystemConfig.TrafficLoggerPollingSystemObserverConfiguration config : systemConfig.trafficLoggerPollingSystemObservers) {
               TrafficLoggerPollingSystemObserver observer = (TrafficLoggerPollingSystemObserver)Class.forName(config.className).getDeclaredConstructor().newInstance();
               observer.init(config.initParam);
               callback.systemObservers.add(observer);
          }

          //initialise log file output stream
          appLogFile.open(systemConfig.logFolder, false);
          try {
               //perform polling and downloads
               if(doPoll) {
                    // Start and end markers wrap the poll. The end marker is written even when
                    // pollAll throws, and the exception still goes up to doRun.
                    appLogFile.log(this, "0,0,starting,build 322 in "+homeFolder.getAbsolutePath());
                    try {
                         pollAll(defaultUser, homeFolder, callback, priority, quickPollMode);
                    } finally {
                         appLogFile.log(this, "0,0,ending,build 322");
                    }
               }
               //create reports
               if(doReport)
                    reportAll(defaultUser, lic, homeFolder, systemConfig.reportDays, systemConfig.deleteOldReports);

               // get_info is the only mode that sets this flag, so statusAll runs in place of
               // polling, not after it.
               if(doGetStatus)
                   statusAll(defaultUser, homeFolder, callback, priority, quickPollMode);
          } finally {
               //close log file
               appLogFile.close();
               printToScreen("ending");
          }
     }

     /**
      * For TCP/IP entries that have modem details and whose last message failed, and only when a
      * database is configured, sets the next action to reset_modem and the priority to now in the
      * database.
      */
     private void resetFailModem(File homeFolder, File configFile) throws Exception {
          this.systemConfig = loadConfig(homeFolder, configFile, LoggerPriorityEnum.normal);
          TrafficLoggerPollingEntryList devices = systemConfig.getDeviceConfiguration();
          for(TrafficLoggerPollingEntry e : devices) {
               if (e.status.wasLastMessageFailure() && e.isTCP_IP() && e.getConnectionDetails().hasModemDetails() && systemConfig.db.hasConfig()) {
                    TPSPollingDB.getFactory().psLoggers.updateLoggerAutoPollAction(e.client_id, e.logger_id, EnumAutoPollAction.reset_modem);
                    TPSPollingDB.getFactory().psLoggers.updateLoggerPriority(e.client_id, e.getDeviceID(), LoggerPriorityEnum.now);
               }
          }
     }

     private void getLoggerInfo(File homeFolder, File configFile) throws Exception {
          this.systemConfig = loadConfig(homeFolder, configFile, LoggerPriorityEnum.normal);
          TrafficLoggerPollingEntryList devices = systemConfig.getDeviceConfiguration();
          for(TrafficLoggerPollingEntry entry : devices) {

          }
     }

     /**
      * Testing runs before assignment, so isFunctional is already set when assignment asks for the
      * next functional modem. Each step is controlled by its own config flag.
      */
     private void updateModemCommPorts(TrafficLoggerPollingSystemConfig systemConfig) throws Exception {
          if(systemConfig.testCOMModems)
               testModemsThenEmailFailures(systemConfig);
          if(systemConfig.assignCOMModemsToLoggersAtStartup)
               assignLoggersToModems(systemConfig);
     }

     /**
      * doRun's return code becomes the process exit code: 0, 1 or 2.
      */
     public static void main(String[] args) {
          CommandLineOptions cmdLine = new CommandLineOptions(args);
          cmdLine.runby = "TPS Main Method";
          TrafficLoggerPollingSystem tps = new TrafficLoggerPollingSystem();
          int exitCode = tps.doRun(cmdLine,new PrintStackTrace());
          System.exit(exitCode);
     }

     /**
      * The default error sink: it prints the optional context line, then the stack trace, both to
      * standard error.
      */
     public static class PrintStackTrace implements BiConsumer<String,Throwable> {
          @Override
          public void accept(String context, Throwable th) {
               if(context != null) System.err.println(context);
               th.printStackTrace(System.err);
          }
     }

     /**
      * Runs the polling system in the mode given on the command line.
      * Returns 0 on success, 1 on abnormal termination and 2 if already running.
      */
     public int doRun(CommandLineOptions cmdLine, BiConsumer<String,Throwable> err) {
          // The config file is expected one folder below the home folder. For example, a/b/tps.cfg
          // gives home a.
          File homeFolder = cmdLine.configFile.getParentFile().getParentFile(); //to account for the config folder

          if(isAppActive(homeFolder))
               return 2; //polling system already running with same config file

          try {

               try {
                    HashMap<String, String> values = new HashMap<>();
                    values.put("responseparser", "none");
               }catch(Throwable th) {
                    err.accept("Cannot init SupplyChainConnectionFactory", th);
               }

               // Codes 0 to 2 share one call. The poll flag is set for poll_and_report and
               // poll_only, and the report flag for poll_and_report and report_only.
               if(cmdLine.mode.isNonInteractive_NonInstant()) {
                    pollAndReport(LoggerPriorityEnum.normal, cmdLine.mode == PollingSystemRunMode.poll_and_report || cmdLine.mode == PollingSystemRunMode.poll_only, cmdLine.mode == PollingSystemRunMode.poll_and_report ||  cmdLine.mode == PollingSystemRunMode.report_only, false, false,  homeFolder,  cmdLine.configFile);
               } else if(cmdLine.mode == PollingSystemRunMode.quickpoll_mode) {
                    pollAndReport(LoggerPriorityEnum.normal, true, false, true, false,  homeFolder,  cmdLine.configFile);
               } else  if(cmdLine.mode == PollingSystemRunMode.instant_mode) {
                    // Instant mode polls with priority now, then builds reports, with quick poll
                    // mode off.
                    pollAndReport(LoggerPriorityEnum.now, true, true, false, false,  homeFolder,  cmdLine.configFile);
               } else  if(cmdLine.mode == PollingSystemRunMode.interactive_console) {
                    TrafficLoggerPollingSystemConfigFileReader reader = new TrafficLoggerPollingSystemConfigFileReader();
                    TrafficLoggerPollingSystemConfig systemConfig = reader.read(homeFolder, cmdLine.configFile, LoggerPriorityEnum.normal);
                    // The console reads its own config copy and leaves this instance's
                    // systemConfig unset. The boolean passed is always true on this branch.
                    PollingSystemBaseCommander.run(systemConfig, cmdLine.mode == PollingSystemRunMode.interactive_console, System.out);
               } else if(cmdLine.mode == PollingSystemRunMode.auto_repoll) {
                    setPriorityOfFailures(homeFolder,  cmdLine.configFile, LoggerPriorityEnum.now);
               } else if(cmdLine.mode == PollingSystemRunMode.reset_fail_modem) {
                    resetFailModem(homeFolder,  cmdLine.configFile);
               } else if(cmdLine.mode == PollingSystemRunMode.get_info) {
                    pollAndReport(LoggerPriorityEnum.normal, false, false, false, true, homeFolder, cmdLine.configFile);
               }
               // Each mode that returns without an exception gives 0. Any exception is sent to the
               // sink and gives 1.
               return 0;

          }catch(Exception ex){
               err.accept("Abnormal termination", ex);
          }

          return 1;
     }

     /**
      * args[0] is required, and a missing one throws from this constructor. A missing, non-numeric
      * or out-of-range mode code falls back to poll_and_report, so "9" behaves like no code at
      * all. args[2] is optional.
      */
     public static class CommandLineOptions {
          public final File configFile;
          public PollingSystemRunMode mode;
          public String appInstanceId;
          public String runby;

          public CommandLineOptions(File configFile) {
               this.configFile = configFile;
          }

          public CommandLineOptions(String[] args)  {
               this.configFile = new File(args[0]).getAbsoluteFile();
               try {
                    mode = PollingSystemRunMode.fromCode(args[1]);
               } catch (Exception ex) {
                    mode = PollingSystemRunMode.poll_and_report;
               }
               try {
                    appInstanceId = args[2];
               } catch(Exception e) {}
          }
     }

     /**
      * Each code equals the constant's position, because fromCode indexes values() directly. New
      * modes must keep that order. isNonInteractive_NonInstant holds for codes 0 to 2, and
      * getDescription turns quickpoll_mode into "quickpoll mode".
      */
     public enum PollingSystemRunMode {
          poll_and_report(0),
          poll_only(1),
          report_only(2),
          interactive_console(3),
          instant_mode(4),
          quickpoll_mode(5),
          auto_repoll(6),
          reset_fail_modem(7),
          get_info(8);

          public String getDescription() {
               return name().replace('_',' ');
          }
          public boolean isNonInteractive_NonInstant() {
               return getCode() <= PollingSystemRunMode.report_only.getCode();
          }
          private final int code;
          PollingSystemRunMode(int code) {this.code = code;}
          public int getCode() { return code; }
          public static PollingSystemRunMode fromCode(String code) { return PollingSystemRunMode.values()[Integer.parseInt(code)]; }
     }


     /**
      * Prefixes each line with the station id. progress prints only when the amount changes, so
      * 10, 10, 20 prints 10 and 20.
      */
     private static class KludgeProgressMeter implements ProgressMeter{
          private DeviceInteractiveConnection connection;
          private String stationId;
          public KludgeProgressMeter(DeviceInteractiveConnection conn) {
               this.connection = conn;
               stationId = connection.getEntry().getClientStationId();
          }
          private synchronized void println(String value) {
               System.out.println(stationId+" "+value);
          }
          public void action(String action) {
               println(action);
          }
          public void error(String message, Exception ex) {
               println(message);
               ex.printStackTrace();
          }
          private long lastAmount = -1;
          public void progress(long amount) {
               if(amount != lastAmount)
                    println(Long.toString(amount));
               lastAmount = amount;
          }
     }

     /**
      * One instance is shared by all worker threads of a run. Its synchronized methods lock the
      * callback, so logging, observer calls and status updates from different threads do not
      * interleave.
      */
     public static class TrafficLoggerPollingSystemCallBack {
          private final TrafficLoggerPollingSystem parent;
          private final ApplicationLogger appLogFile;
          /**
           * Filled by pollAndReport before any thread starts and only read during polling.
           */
          private final List<TrafficLoggerObserverInfo> loggerObservers = new ArrayList<>();
          public TrafficLoggerDataFile dataFile;
          private final List<TrafficLoggerPollingSystemObserver> systemObservers = new ArrayList<>();
          private final TPSExternalLogFile dbLog;

          private TrafficLoggerPollingSystemCallBack(TrafficLoggerPollingSystem tps, ApplicationLogger alf, TPSExternalLogFile dbLog) {
               this.parent = tps;
               this.appLogFile = alf;
               this.dbLog = dbLog;
          }

          public synchronized void logStatus(TrafficLoggerPollingSystemThread thread, LoggerStatus status) {
               appLogFile.logStatus(status, thread);
          }

          public synchronized void pollingEvent(TrafficLoggerPollingSystemThread thread, PollingEvents activity, Object param, TrafficLoggerPollingSystemDownloadFile[] filesReturned) {
               pollingEvent(thread.getEntry(), thread.getCallID(), activity, param, filesReturned);
          }

          /**
           * Not synchronized itself, but it only converts the event to its id and calls the
           * synchronized overload.
           */
          public void pollingEvent(TrafficLoggerPollingEntry entry, int callID, PollingEvents activity, Object param, TrafficLoggerPollingSystemDownloadFile[] filesReturned) {
               pollingEvent(entry, callID, activity.getID(), param, filesReturned);
          }

          /**
           * A Throwable param sent with COMPLETED is logged as download_failed. Its message is
           * used unless it is null, empty or "null", in which case the exception's toString is
           * used. The event then goes to the log file, the optional external log, the matching
           * logger observers, every system observer and the screen, in that order.
           */
          public synchronized void pollingEvent(TrafficLoggerPollingEntry entry, int callID, String actionID, Object param, TrafficLoggerPollingSystemDownloadFile[] filesReturned) {

               String otherInfo = null;
               if(param != null) {
                    if(param instanceof Throwable) {
                         Exception ex = (Exception)param;
                         if(actionID.equalsIgnoreCase(PollingEvents.COMPLETED.getID())) //if download failed
                              actionID = PollingEvents.DOWNLOAD_FAILED.getID();
                         String msg = ex.getMessage();
                         if(msg==null || msg.equalsIgnoreCase("null") || msg.length() <= 0)
                              otherInfo = ""+ex.toString();
                         else
                              otherInfo = msg;
                    } else
                         otherInfo = param.toString();
               }

               PollingLogFileEvent event = new PollingLogFileEvent(entry.logger_id, entry.getDeviceID(), entry.getClientStationId(), entry.latLng, System.currentTimeMillis());
               event.callId = callID;
               // The attempt id is the entry's try count at the time of logging.
               event.attemptId = entry.getCurrentNumberOfTries();
               event.actionId = actionID;
               event.resourceId = entry.getResourceLock();
               event.filesReturned = filesReturned;
               event.otherInfo = otherInfo;

               // Counts every returned file array, so totalFilesReturned grows across all events
               // of the run.
               if(filesReturned != null)
                    parent.totalFilesReturned = parent.totalFilesReturned + filesReturned.length;

               String message = convertEventToString(event);
               appLogFile.log(event.getDeviceID(), message);

               if(dbLog != null)
                    dbLog.log(entry.client_id, event);

               for(TrafficLoggerObserverInfo obsInfo : loggerObservers) {
                    if(obsInfo.matches(entry)) {
                         obsInfo.observer.action(event.actionId, event);
                    }
               }
               for(TrafficLoggerPollingSystemObserver observer : systemObservers)
                    observer.action(event.actionId, event);

               parent.printToScreen(entry.getDeviceID()+","+message);
          }

          /**
           * Builds the day-log line that PollingSystemTextLogFileReader reads: callId, attemptId,
           * actionId, then otherInfo when present. Example: call 3, attempt 1, completed, no extra
           * info gives "3,1,completed".
           */
          private String convertEventToString(PollingLogFileEvent event) {
               StringBuilder message = new StringBuilder();
               message.append(event.callId);
               message.append(',');
               message.append(event.attemptId);
               message.append(',');
               message.append(event.actionId);
               if(event.otherInfo != null) {
                    message.append(',');
                    message.append(event.otherInfo);
               }

               return message.toString();
          }

          /**
           * Records the result and sets the logger's next action back to download in the database. A
           * database error is ignored. The thread is then removed and the completion logged.
           */
          public synchronized void resetToDownload(TrafficLoggerPollingSystemThread thread, EnumLoggerStatus resultStatus, Exception ex) {
               try {
                    TPSPollingDB.getFactory().psLoggers.updateLoggerStatus(thread.getEntry().client_id, thread.getEntry().logger_id, resultStatus, ex != null ? ex.getMessage() : null);
                    TPSPollingDB.getFactory().psLoggers.updateLoggerAutoPollAction(thread.getEntry().client_id, thread.getEntry().logger_id, EnumAutoPollAction.download);
               }catch (Exception e) {
               }
               // Removed before the completion event, so the connection count no longer includes
               // this thread once the event is logged.
               parent.currentThreads.remove(thread);
               pollingEvent(thread, PollingEvents.COMPLETED, ex, null);
          }

          /**
           * Status is written only when external logging is on and the config type is DB or
           * TUPI_WEB. With an error, reset_modem maps to MODEM_RESET_FAILED and other actions to
           * DOWNLOAD_FAIL. Without one, the status is MODEM_RESET_SUCCESS or DOWNLOAD_SUCCESS with
           * message "OK". The priority then goes back to normal. Errors are swallowed, so the
           * thread is always removed and the completion logged.
           */
          public synchronized void pollingEnded(TrafficLoggerPollingSystemThread thread, EnumAutoPollAction newAction, Exception ex) {
               if(parent.systemConfig.logToExternal())
                    try {
                         switch(parent.systemConfig.configType) {
                              case DB:
                              case TUPI_WEB:
                                   String message = "";
                                   EnumLoggerStatus status;
                                   if(ex != null) {
                                        message = ex.getMessage();
                                        if(newAction == EnumAutoPollAction.download)
                                             status = EnumLoggerStatus.DOWNLOAD_FAIL;
                                        else if(newAction == EnumAutoPollAction.reset_modem)
                                             status = EnumLoggerStatus.MODEM_RESET_FAILED;
                                        else
                                             status = EnumLoggerStatus.DOWNLOAD_FAIL;
                                   } else {
                                        message = "OK";
                                        if(newAction == EnumAutoPollAction.download)
                                             status = EnumLoggerStatus.DOWNLOAD_SUCCESS;
                                        else if(newAction == EnumAutoPollAction.reset_modem)
                                             status = EnumLoggerStatus.MODEM_RESET_SUCCESS;
                                        else
                                             status = EnumLoggerStatus.DOWNLOAD_SUCCESS;
                                   }
                                   // TUPI_WEB posts the status and sets the priority through the
                                   // web config, then breaks so the database calls below run only
                                   // for DB.
                                   if(parent.systemConfig.configType == TrafficLoggerPollingSystemConfig.ConfigurationType.TUPI_WEB) {
                                        PollingSystemJsonConfigParser.post(thread.getEntry().client_id, TPSJsonEncoder.TUPIActions.updatestatus, TPSJsonEncoder.updateLoggerStatus(thread.getEntry().client_id, status, message, thread.getEntry().logger_id), parent.systemConfig);
                                        PollingSystemJsonConfigParser.setPriority(thread.getEntry().client_id , thread.getEntry().logger_id, LoggerPriorityEnum.normal, parent.systemConfig);
                                        break;
                                   }
                                   TPSPollingDB.getFactory().psLoggers.updateLoggerStatus(thread.getEntry().client_id, thread.getEntry().logger_id, status, message);
                                   TPSPollingDB.getFactory().psLoggers.setPriority(thread.getEntry().client_id, thread.getEntry().logger_id, LoggerPriorityEnum.normal);
                                   break;
                         }
                    }catch (Exception e) {
                    }
               parent.currentThreads.remove(thread);
               pollingEvent(thread, PollingEvents.COMPLETED, ex, null);
          }

          /**
           * Records the status and next action through the store matching the config type,
           * ignoring errors, then logs download_failed. The thread is not removed from
           * currentThreads, so it still counts as a current connection.
           */
          public synchronized void pollingHiccup(TrafficLoggerPollingSystemThread thread, EnumLoggerStatus resultStatus, EnumAutoPollAction newAction, Exception ex) {

               try{
                    switch(parent.systemConfig.configType) {
                         case DB:
                              resetAfterCompleteDB(thread, resultStatus, newAction, ex);
                              break;
                         case TUPI_WEB:
                              resetAfterCompleteTupi(thread, resultStatus, newAction, ex);
                              break;
                    }
               }catch (Exception e) {
               }
               pollingEvent(thread, PollingEvents.DOWNLOAD_FAILED, ex, null);
          }

          /**
           * Called while pollingHiccup already holds the callback's monitor, and Java monitors are
           * re-entrant, so this does not block.
           */
          private synchronized void resetAfterCompleteDB(TrafficLoggerPollingSystemThread thread, EnumLoggerStatus resultStatus, EnumAutoPollAction newAction, Exception ex) throws Exception {
               TPSPollingDB.getFactory().psLoggers.updateLoggerStatus(thread.getEntry().client_id, thread.getEntry().logger_id, resultStatus, ex != null ? ex.getMessage() : null);
               TPSPollingDB.getFactory().psLoggers.updateLoggerAutoPollAction(thread.getEntry().client_id, thread.getEntry().logger_id, newAction);
          }

          /**
           * Makes two separate posts, first the status and then the next action. If the first
           * throws, the second is not attempted.
           */
          private synchronized void resetAfterCompleteTupi(TrafficLoggerPollingSystemThread thread, EnumLoggerStatus resultStatus, EnumAutoPollAction newAction, Exception ex) throws Exception {
               PollingSystemJsonConfigParser.post(thread.getEntry().client_id, TPSJsonEncoder.TUPIActions.updatestatus, TPSJsonEncoder.updateLoggerStatus(thread.getEntry().client_id, resultStatus, ex != null ? ex.getMessage() : null, thread.getEntry().logger_id), parent.systemConfig);
               PollingSystemJsonConfigParser.post(thread.getEntry().client_id, TPSJsonEncoder.TUPIActions.updateaction, TPSJsonEncoder.updateLoggerAutoPollAction(thread.getEntry().client_id, thread.getEntry().logger_id, newAction), parent.systemConfig);
          }

          public ProgressMeter newMeter(DeviceInteractiveConnection caller) {
               return new KludgeProgressMeter(caller);
          }
     }

     /**
      * getID lower-cases the name, so DOWNLOAD_FAILED becomes "download_failed". These strings
      * appear in log lines and observer action ids, and pollingEvent compares them ignoring case.
      */
     enum PollingEvents {
          PINGING,
          CONNECTING,
          FILES,
          RETRIEVING,
          RETRIEVED,
          COMPLETED,
          CONNECTION_LOST,
          DOWNLOAD_FAILED;

          public String getID() {
               return name().toLowerCase();
          }
     }

     /**
      * A null filter matches any entry. deviceID is compared with the entry's deviceFormat.
      * Example: no group and deviceID "X" matches every entry whose deviceFormat is "X".
      */
     private static class TrafficLoggerObserverInfo {
          TrafficLoggerObserver observer;
          String groupName;
          String deviceID;
          public boolean matches(TrafficLoggerPollingEntry entry) {
               if(this.groupName != null && !(this.groupName.equals(entry.getGroupName())))
                    return false;
               if(this.deviceID != null && !(this.deviceID.equals(entry.deviceFormat)))
                    return false;
               return true;
          }
     }

}
