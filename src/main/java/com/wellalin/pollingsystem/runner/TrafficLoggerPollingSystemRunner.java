/*
 * Command-line entry point that either starts one polling run or checks that a run took place.
 * main reads the runner config named by args[0] and picks a command from args[1]. In run mode it
 * chooses a polling mode from the process start time and the config, then hands control to the
 * polling system. In verify mode it reads the polling system config and sends an email when the
 * log file named for the current time is missing. Every timing check measures against START_TIME,
 * so a slow startup does not change which mode is chosen.
 */
package com.wellalin.pollingsystem.runner;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem.PollingSystemRunMode;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemEmailer;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ApplicationLogger;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BiConsumer;

public class TrafficLoggerPollingSystemRunner {
    
    private static final int VERSION = 1;
    
    /**
     * Set once when the class loads; each mode check compares against this instant, not the
     * current clock.
     */
    private static final long START_TIME = System.currentTimeMillis();
    

    public static void main(String[] args) {
        
        
        // args[0] is the runner properties file, and its parent folder becomes the home folder; a
        // missing args[1] or one that does not parse as an int throws before the try block.
        File configProps = new File(args[0]);
        RunMode mode = RunMode.fromKey(Integer.parseInt(args[1]));
        
        BiConsumer<String, Throwable> errHandler = new TrafficLoggerPollingSystem.PrintStackTrace();
        
        TrafficLoggerPollingSystemRunner runner = new TrafficLoggerPollingSystemRunner();
        
        try {
            // load config
            TrafficLoggerPollingSystemRunnerConfig config = runner.loadConfig(configProps.getParentFile(), configProps);
            if (mode == RunMode.run) {
                TrafficLoggerPollingSystem tps = new TrafficLoggerPollingSystem();
                TrafficLoggerPollingSystem.CommandLineOptions cmdLine = new TrafficLoggerPollingSystem.CommandLineOptions(config.tpsConfigFile);
                cmdLine.mode = runner.getRunMode(config);
                cmdLine.runby = "TPS Runner " + VERSION;
                tps.doRun(cmdLine, errHandler);
                
            } else if (mode == RunMode.verify) {
                runner.verifyComplete(config);
                
            }
            
        } catch (Throwable th) {
            // Any failure, including an unknown polling mode, goes to the handler with the config
            // path and does not propagate out of main.
            errHandler.accept(args[0], th);
        }
        
    }

    private void verifyComplete(TrafficLoggerPollingSystemRunnerConfig runnerConfig) throws Exception {
        TrafficLoggerPollingSystemConfigFileReader reader = new TrafficLoggerPollingSystemConfigFileReader();
        // The home folder passed here is two levels above the polling system config file.
        TrafficLoggerPollingSystemConfig config = reader.read(runnerConfig.tpsConfigFile.getParentFile().getParentFile(),
                runnerConfig.tpsConfigFile, 
                LoggerPriorityEnum.normal);
        
        // Only the file's existence is checked; its contents are never read.
        File logFile = ApplicationLogger.newLogfileName(config.logFolder, System.currentTimeMillis(), false, ".txt");
        
        if (!logFile.exists()) {
            // no log file for today - polling did not run
            emailDidNotPoll(config, runnerConfig);
        }
       
        
        
    }

    private void emailDidNotPoll(TrafficLoggerPollingSystemConfig systemConfig,
            TrafficLoggerPollingSystemRunnerConfig runnerConfig) throws Exception {
        // The emailer class is named in the polling system config and created by reflection, so it
        // needs a public no-argument constructor; the to and BCC lists are null when absent from
        // the runner config.
        TrafficLoggerPollingSystemEmailer mailer = (TrafficLoggerPollingSystemEmailer) Class.forName(systemConfig.getEmailService()).newInstance();
        mailer.init(runnerConfig.verifyFailEmailToList, 
                runnerConfig.verifyFailEmailBCCList, 
                systemConfig.emailConfig);
        
        mailer.sendPollingMessage(runnerConfig. verifyFailEmailSubject, runnerConfig. verifyFailEmailMessage);
        
    }

    /**
     * Rules are tried in order: quick poll, then the auto-poll hour, then the repoll interval, and
     * the first match wins.
     */
    private PollingSystemRunMode getRunMode(TrafficLoggerPollingSystemRunnerConfig config) throws Exception {
        if (isRealTime(config) && isWithInInterval(config.quickPollIntervalMinutes, config.thresholdMinutes)) {
            return PollingSystemRunMode.quickpoll_mode;
        }
        
        GregorianCalendar gc = new GregorianCalendar();
        // Only the hour is replaced, so gc keeps the current minutes and the test passes only when
        // the start hour equals autoPollHour: a start at 06:03 with hour 6 gives 0 minutes, and a
        // start at 07:03 gives 60.
        gc.set(Calendar.HOUR_OF_DAY, config.autoPollHour);
        if (minutesDifference(gc.getTimeInMillis(), START_TIME) < config.thresholdMinutes) {
            return PollingSystemRunMode.poll_and_report;
        }
        
        if (isWithInInterval(config.repollCheckIntervalMinutes, config.thresholdMinutes)) {
            return PollingSystemRunMode.instant_mode;
        }
        
        // Reached when no rule matches; main passes this exception to the error handler.
        throw new Exception("Unknown polling mode");
    }

    /**
     * True when the start minute is within thresholdMinutes of a multiple of interval. With
     * interval 15, threshold 3 and start minute 31, it checks 0, 15, 30 and 45; |30-31| = 1 < 3,
     * so the result is true. Minute 58 is not matched to the next hour's 0. An interval of 0
     * throws ArithmeticException, and an interval above 60 gives zero cycles and false.
     */
    private boolean isWithInInterval(int interval, int thresholdMinutes) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(START_TIME);
        int minute = gc.get(Calendar.MINUTE);
        
        int cycelsPerHour = 60 / interval;
        
        for (int idx = 0; idx < cycelsPerHour; idx++) {
            int minuteCheck = interval * idx;
            int difference = Math.abs(minuteCheck - minute);
            if (difference < thresholdMinutes) {
                return true;
            }
        }
        
        return false;
    }

    

    private int minutesDifference(long time1, long time2) {
        // Integer division truncates toward zero before abs is applied, so two times 89 seconds
        // apart count as 1 minute.
        int minutes = (int) ((time1 - time2) / TimeUtils.MSEC_IN_MINUTE);
        return Math.abs(minutes);
    }

    private boolean isRealTime(TrafficLoggerPollingSystemRunnerConfig config) {
        // A positive quick poll interval turns on the quick poll check; zero or a negative value
        // turns it off.
        return (config.quickPollIntervalMinutes > 0);
    }

    private TrafficLoggerPollingSystemRunnerConfig loadConfig(File homeFolder, File configFile) throws Exception {
        TrafficLoggerPollingSystemRunnerConfigFileReader reader = new TrafficLoggerPollingSystemRunnerConfigFileReader();
        return reader.read(homeFolder, configFile);
    }

   

    /**
     * Maps the numeric second argument to a command.
     */
    private static enum RunMode {
        run(0),
        verify(1),
        ;
        
        private int key;

        private RunMode(int key) {
            this.key = key;
        }
        
        public int getMode() {
            return key;
        }
        
        public static RunMode fromKey(int key) {
            for (RunMode mode : RunMode.values()) {
                if (mode.getMode() == key) {
                    return mode;
                }
            }
            
            // Unrecognised keys fall back to run instead of failing.
            return RunMode.run;
        }
    }
}
