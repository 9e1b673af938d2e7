/*
 * Forwards each log event, with its client ID, to PollingSystemJsonConfigParser.log together with
 * the configuration stored by init. init must run first, and it casts its argument to
 * TrafficLoggerPollingSystemConfig.
 */
package com.wellalin.pollingsystem;

public class TUPIPostLogging implements TPSExternalLogFile {

    private TrafficLoggerPollingSystemConfig systemConfig;

    public TUPIPostLogging() {
    }

    @Override
    public void init(Object config) throws Exception {
        systemConfig = (TrafficLoggerPollingSystemConfig) config;
    }

    @Override
    public void log(String clientId, PollingLogFileEvent event) {
        PollingSystemJsonConfigParser.log(clientId, event, systemConfig);
    }

}
