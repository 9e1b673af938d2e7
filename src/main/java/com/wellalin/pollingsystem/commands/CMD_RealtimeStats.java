/*
 * Prints a table of every live real time connection. For each station id reported by the
 * application's real time manager, it looks up the connection, reads its logger's activity
 * snapshot and builds one comma separated row that follows the header columns. The rows are passed
 * to the output console as one data group tagged rtstats. When there are no stations, a single
 * notice group is printed instead.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceRealtimeConnection;
import com.wellalin.pollingsystem.RealTimeTrafficLogger;
import com.vaultagemedia.apputils.ConsoleCommand;

import java.util.ArrayList;

public class CMD_RealtimeStats extends PollingSystemConsoleCommand {

	public CMD_RealtimeStats() {
		info = new ConsoleCommand.ConsoleCommandInfo("rtsi", "Print information about the real time system", new String[] { "rtsi" }, null, null, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {

		int count = 0;
		out.printOther(null, user, null);
		String titleLine = "StationID,Connected,Messages,Errors,Conn time (Sec),Last (Sec),Log (Byte),Timezone";
		ArrayList<Object> lines = new ArrayList<Object>();
		
		for (String stationId : application.realTime.getStations()) {
			count++;

			DeviceRealtimeConnection conn = application.realTime.getConnection(stationId);
			RealTimeTrafficLogger.LastActivityInfo activity = conn.getLogger().getActivity();
			// Columns follow the titleLine order. The idle time is divided by 1000.0, so it prints
			// as a decimal: for example, 1500 ms since the last message shows as 1.5.
			lines.add(stationId + "," + conn.getLogger().running(false) + "," + activity.totalMessages + "," + activity.errors + "," + activity.timeConnected() / 1000 + "," + (activity.timeSinceLastMessage() / 1000.0) + "," + Long.toString(activity.currentFileSize) + "," + conn._getEntry().getConnectionDetails().timeZone);
		}

		// count equals lines.size() here, because each station adds exactly one row.
		if (count > 0) {
			Object[] _info = new Object[lines.size()];
			lines.toArray(_info);
			out.printDataGroup(titleLine , "{0}" , "rtstats" , _info);
		} else {
			out.printDataGroup("No current real time connections", "", "rtstats", new Object[] {});
		}
	}

	protected boolean requiresStation() {
		return false;
	}
}
