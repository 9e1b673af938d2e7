/*
 * Plain holder for runner settings that the config file reader fills in; the minute fields drive
 * the choice of polling mode, and the verifyFail fields make up the email sent when no run took
 * place.
 */
package com.wellalin.pollingsystem.runner;

import java.io.File;
import java.util.Properties;

public class TrafficLoggerPollingSystemRunnerConfig {

    public Properties rawConfig;
    public File tpsConfigFile;
    public int autoPollHour;
    public int repollCheckIntervalMinutes;
    public int quickPollIntervalMinutes;
    public int thresholdMinutes;
    public String verifyFailEmailToList;
    public String verifyFailEmailBCCList;
    public String verifyFailEmailSubject;
    public String verifyFailEmailMessage;


}
