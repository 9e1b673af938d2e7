/*
 * Builds a runner config from a properties file whose keys all begin with pollingsystem.runner.
 * read loads the file, parses the integer schedule settings, takes the email settings with
 * defaults, resolves the polling system config path to an absolute file and keeps the full
 * Properties.
 */
package com.wellalin.pollingsystem.runner;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public final class TrafficLoggerPollingSystemRunnerConfigFileReader {
    
    private static final String POLLING_RUNNER_CONFIG_OFFSET = "pollingsystem.runner."; 
    

    

    public TrafficLoggerPollingSystemRunnerConfigFileReader() {
    }

    public TrafficLoggerPollingSystemRunnerConfig read(File homeFolder, File configFile) throws IOException {
        
        TrafficLoggerPollingSystemRunnerConfig systemConfig = new TrafficLoggerPollingSystemRunnerConfig();
        
        Properties props = loadProperties(configFile);
        
        // config
        systemConfig.autoPollHour = Integer.parseInt(props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "autopollhour"));
        
        systemConfig.repollCheckIntervalMinutes = Integer.parseInt(props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "repollcheckintervalminutes"));
        systemConfig.quickPollIntervalMinutes = Integer.parseInt(props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "quickpollintervalminutes"));
        systemConfig.thresholdMinutes = Integer.parseInt(props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "thresholdminutes"));
        // The recipient lists default to null, while the subject and message default to empty
        // strings.
        systemConfig.verifyFailEmailToList = props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "verifyfail.to", null);
        systemConfig.verifyFailEmailBCCList = props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "verifyfail.bcc", null);
        systemConfig.verifyFailEmailSubject = props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "verifyfail.subject", "");
        systemConfig.verifyFailEmailMessage = props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "verifyfail.message", "");
        // A missing tpsconfigfile key makes new File(null) throw NullPointerException; relative
        // paths resolve against the process working directory.
        systemConfig.tpsConfigFile = new File(props.getProperty(POLLING_RUNNER_CONFIG_OFFSET + "tpsconfigfile")).getAbsoluteFile();
        
        // keep raw list
        systemConfig.rawConfig = props;
        
        return systemConfig;
    }



    public static final Properties loadProperties(File f) throws IOException {
        Properties props = new Properties();
        // FileReader uses the platform default charset, and the finally block closes it even when
        // load fails.
        FileReader reader = new FileReader(f);
        try {
            props.load(reader);
        } finally {
            reader.close();
        }
        
        return props;
    }

    

}
