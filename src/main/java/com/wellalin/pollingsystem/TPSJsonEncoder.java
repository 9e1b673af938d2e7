/*
 * Builds JSON text for polling log events and logger updates by joining strings, with most values
 * formatted through SimpleJSONWriter.writeDataObject. printLogFileEvent writes one object to the
 * wrapped writer and flushes it. The static methods return the object as a string instead. Their
 * clientID parameters are not written into the output.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.vaultagemedia.io.json.SimpleJSONWriter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class TPSJsonEncoder {

    private PrintWriter out;

    public TPSJsonEncoder(OutputStream stream) {
        this(new PrintWriter(stream));
    }

    public TPSJsonEncoder(Writer writer) {
        // An existing PrintWriter is used as is, so writes go straight into the caller's writer
        // without a second wrapper.
        out = (writer instanceof PrintWriter) ? (PrintWriter) writer : new PrintWriter(writer);
    }

    public void printLogFileEvent(PollingLogFileEvent event) {
        out.print("{");
        // log_id, time, callid, attemptid and sessionid are appended raw, not through
        // writeDataObject, so they appear as Java's string form of those values.
        out.print("\"log_id\": " + event.log_id + ", ");
        out.print("\"time\": " + event.getTime() + ", ");
        // groupid is always written from a null value.
        out.print("\"groupid\": " + SimpleJSONWriter.writeDataObject(null) + ", ");
        out.print("\"loggerid\": " + SimpleJSONWriter.writeDataObject(event.logger_id) + ", ");
        out.print("\"deviceid\": " + SimpleJSONWriter.writeDataObject(event.getDeviceID()) + ", ");
        out.print("\"actionid\": " + SimpleJSONWriter.writeDataObject(event.actionId) + ", ");
        out.print("\"callid\": " + event.callId + ", ");
        out.print("\"attemptid\": " + event.attemptId + ", ");
        out.print("\"sessionid\": " + event.sessionId + ", ");
        out.print("\"otherinfo\": " + SimpleJSONWriter.writeDataObject(event.otherInfo));
        out.print("}");
        // Flushing pushes the object out at once. Nothing is written between successive objects,
        // so callers writing several must add their own separators.
        out.flush();
    }

    public static String setPriority(long logger_id, LoggerPriorityEnum priority) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"loggerid\": " + SimpleJSONWriter.writeDataObject(logger_id) + ", ");
        // The priority is sent as the enum's ID field, not its name.
        sb.append("\"priority\": " + SimpleJSONWriter.writeDataObject(priority.ID));
        sb.append("}");
        return sb.toString();
    }

    public static String updateLoggerStatus(String clientID, EnumLoggerStatus status, String message, long logger_id) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"loggerid\": " + SimpleJSONWriter.writeDataObject(logger_id) + ", ");
        sb.append("\"status\": " + SimpleJSONWriter.writeDataObject(status.getKey()) + ", ");
        sb.append("\"message\": " + SimpleJSONWriter.writeDataObject(message));
        sb.append("}");
        return sb.toString();
    }

    /**
     * @return The String
     * <pre>
     *  { 
     *      "loggerid": &lt;loggerid&gt;, 
     *      "action": &lt;actioncode&gt;
     *  }
     * </pre>
     */
    public static String updateLoggerAutoPollAction(String clientID, long logger_id, EnumAutoPollAction action) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"loggerid\": " + SimpleJSONWriter.writeDataObject(logger_id) + ", ");
        // The action is sent as its key, giving the shape shown above.
        sb.append("\"action\": " + SimpleJSONWriter.writeDataObject(action.getKey()));
        sb.append("}");
        return sb.toString();
    }

    public enum TUPIActions {
        getconfig, setpriority, postlog, updateaction, updatestatus
    }
}
