/*
 * Holds one state record per listening port in a map keyed by the record's port, so adding a
 * record for a port already present replaces it; iteration walks the map's values in no fixed
 * order.
 */
package com.bravetro.emu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EMUInstationCurrentState implements Iterable<EMUInstationPortStateData> {

    private Map<Integer, EMUInstationPortStateData> listeningPorts = new HashMap<Integer, EMUInstationPortStateData>();

    protected void addPort(EMUInstationPortStateData data) {
        listeningPorts.put(data.port, data);
    }

    public EMUInstationPortStateData getPortState(int port) {
        return listeningPorts.get(port);
    }

    @Override
    public Iterator<EMUInstationPortStateData> iterator() {
        return listeningPorts.values().iterator();
    }
}
