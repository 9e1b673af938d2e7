/*
 * Keeps key/value settings per client ID. newClientConfig creates an empty entry set and registers
 * it, replacing any earlier set for that ID. getClientConfig returns null for an unknown ID. The
 * private constructor means entry sets come only from newClientConfig.
 */
package com.wellalin.pollingsystem;

import java.util.HashMap;

public class SystemPropertiesConfig {

    private final HashMap<String, SystemPropertiesClientConfigEntries> clientProps = new HashMap<String, SystemPropertiesClientConfigEntries>();

    public SystemPropertiesClientConfigEntries getClientConfig(String clientID) {
        return clientProps.get(clientID);
    }

    public SystemPropertiesClientConfigEntries newClientConfig(String clientID) {
        SystemPropertiesClientConfigEntries result = new SystemPropertiesClientConfigEntries();
        clientProps.put(clientID, result);
        return result;
    }

    public static class SystemPropertiesClientConfigEntries {

        public final HashMap<String, String> props = new HashMap<String, String>();

        private SystemPropertiesClientConfigEntries() {
        }

        public void setConfig(String key, String value) {
            props.put(key, value);
        }
    }

}
