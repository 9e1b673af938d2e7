/*
 * Receives parsed single records, aggregated record lists, read errors with their raw text, and
 * disconnect notice.
 */
package com.pelvitia.snaps;

import com.deus.wim.pelvitia.PelvitiaRec;
import com.deus.wim.pelvitia.PelvitiaRecList;

public interface SnapsObserver {
	public void receive(PelvitiaRec record) throws Exception;
	public void receive(PelvitiaRecList record) throws Exception;
	public void receiveError(String line, Exception ex);
	public void disconnected();
}
