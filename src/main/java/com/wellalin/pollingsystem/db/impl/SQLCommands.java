/*
 * Builds, once per instance, a table of SQL statement strings indexed by integer query id, and
 * hands them out by id. The constructor first assembles shared column lists, then fills the table
 * from them, so a SELECT and its matching INSERT name columns in the same order. At the end it
 * writes the dialect-specific entries 49, 50 and 112 according to the MySQL flag. Callers read
 * entries through get, or through the getNN helpers, which substitute {0}/{1} text placeholders
 * before the statement is prepared. The ? markers are always left for the caller to bind. Only the
 * constructor writes the table.
 */
package com.wellalin.pollingsystem.db.impl;

public class SQLCommands {

    /**
     * Slots 0 to 139; every id the constructor never assigns (0, 1, 12 to 20, 28, 55 to 59, 65 to
     * 70, 137 to 139) stays null, and an id of 140 or more throws ArrayIndexOutOfBoundsException
     * on lookup.
     */
    private String[] sql = new String[140]; // indexed by query id

    /**
     * Read only while the constructor runs, where it decides which dialect text goes into entries
     * 49, 50 and 112.
     */
    private final boolean useMySQL;
    // =============================================================================
    // STRING FIELDS
    // =============================================================================
    public final String all_componentscan_fields_10;
    /**
     * The same ten columns with client_id in front, which matches the column order of INSERT 74.
     */
    public final String ALL_SCANS_11;
    /**
     * The same five columns, in the same order, that queries 26, 27 and 33 select from
     * polling_sched.
     */
    public final String GROUP_FIELDS_5;

    // =============================================================================
    // CONSTRUCTOR
    // =============================================================================
    public SQLCommands(boolean useMySQL) {
        // Final fields must each be assigned exactly once here. Each list string has to exist
        // before the statements that concatenate it, so the column lists come before the table
        // entries.
        this.useMySQL = useMySQL;
        // The nine columns inserted by query 23, which supplies nine ? markers; the other loggers
        // columns, such as timezone_offset and status, are left to their table defaults.
        String logger_fields_9 = "logger_id, pg_id, client_id, site_ownerid, connection_type, isactive, device_type, download_folder, device_id";
        // Twenty-eight columns used by the logger SELECTs and by INSERT 30, which has exactly 28
        // markers; the position of a name here is the result column index and the bind index.
        String all_logger_fields_28 = "logger_id, pg_id, client_id, site_ownerid, connection_type, isactive, device_type, timezone_offset, download_folder, device_id," +
                " phone_number, ip_address, ip_port_number, status, status_message, last_status_check, autopollaction, number_of_retries, user_name," +
                " password, serverpath, nameconvention, comm_port, baud_rate, resource_lock_id, props, coord_lng, coord_lat";
        // The same 28 columns qualified with l., needed in query 31 because polling_sched also has
        // pg_id and client_id columns, and bare names would be ambiguous in the join.
        String all_logger_fields_28_with_prefix = "l.logger_id, l.pg_id, l.client_id, l.site_ownerid, l.connection_type, l.isactive, l.device_type, l.timezone_offset, l.download_folder, l.device_id," +
                " l.phone_number, l.ip_address, l.ip_port_number, l.status, l.status_message, l.last_status_check, l.autopollaction, l.number_of_retries, l.user_name," +
                " l.password, l.serverpath, l.nameconvention, l.comm_port, l.baud_rate, l.resource_lock_id, l.props, l.coord_lng, l.coord_lat";
        // Read order for activity entries; INSERT 5 lists the same ten columns in a different
        // order (logger_id second), so insert binding and result reading use different indexes.
        String all_entry_fields = "log_id, action, severity, entry_date, entry, file_name, batch_id, call_id, attempt_id, logger_id";
        String all_service_fields = "client_id, gcprojectid, tdcrelayport, gcregioncode, tsurl, tsinstanceid, tpsstatus";
        all_componentscan_fields_10 = "scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid";
        // The seventeen component columns without refscanid, used by INSERT 71 with 17 markers;
        // the extra spaces inside the string do not change the SQL.
        String ALL_COMP_FIELDS_17 = "client_id,   " +
                "         assetclass, comptype, modelnum, serialnum, lotnum, photourl, owner, ownerassetid, purchasevalue, comment, lifemeasure, compcon, operator, keyvalue, weightkg, password";
        // Eighteen columns with refscanid second; every full component SELECT returns them in this
        // order.
        String all_component_fields_18 = "client_id, refscanid, assetclass, comptype, modelnum, serialnum, lotnum, photourl, owner, ownerassetid, purchasevalue, comment, lifemeasure, compcon, operator, keyvalue, weightkg, password";
        // The c.-qualified form for the join in query 93, where componentscans shares client_id
        // and serialnum.
        String all_component_fields_18_with_prefix = "c.client_id, c.refscanid, c.assetclass, c.comptype, c.modelnum, c.serialnum, c.lotnum, c.photourl, c.owner, c.ownerassetid, c.purchasevalue, c.comment, c.lifemeasure, c.compcon, c.operator, c.keyvalue, c.weightkg, c.password";
        String all_alarm_fields = "client_id, almid, almcreated, almlast, almrep, almtypeid, logger_id, almdetails, almsnooze, ownercasenum";
        // Qualified with a. because query 80 joins loggers, which also has client_id and
        // logger_id.
        String all_alarm_fields_with_prefix = "a.client_id, a.almid, a.almcreated, a.almlast, a.almrep, a.almtypeid, a.logger_id, a.almdetails, a.almsnooze, a.ownercasenum";
        ALL_SCANS_11 = "client_id, " + all_componentscan_fields_10;
        GROUP_FIELDS_5 = "pg_id, pg_name, schedule, starttime, pg_desc";
        // Explicitly null, so get(1) returns null.
        sql[1] = null;
        // Counts entries per entry_date over a half-open range: the first date bound is inclusive
        // and the second exclusive, which lets back-to-back ranges share a boundary without
        // counting a day twice.
        sql[2] = "SELECT entry_date, COUNT(log_id) FROM polling_activity WHERE logger_id = ? AND entry_date >= ? AND entry_date < ? GROUP BY entry_date ORDER BY entry_date";
        sql[3] = "SELECT " + all_entry_fields + " FROM polling_activity WHERE logger_id = ? AND entry_date >= ? AND entry_date < ?";
        sql[4] = "SELECT " + all_entry_fields + " FROM polling_activity WHERE batch_id = ?";
        sql[5] = "INSERT INTO polling_activity (" +
                   "log_id, logger_id, action, severity, entry_date, entry, file_name, batch_id, call_id, attempt_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        sql[6] = "DELETE FROM polling_activity WHERE batch_id = ?";
        sql[7] = "DELETE FROM polling_activity WHERE logger_id = ?";
        // Binds client_id first, then the two range bounds; the subquery limits the rows to that
        // client's loggers.
        sql[8] = "SELECT " + all_entry_fields + " FROM polling_activity WHERE logger_id IN (SELECT logger_id FROM loggers WHERE client_id = ?) AND entry_date >= ? AND entry_date < ?";
        sql[9] = "UPDATE loggers SET coord_lng = ?, coord_lat = ? WHERE client_id = ? AND logger_id = ?";
        // A client's events of a batch or of a time range, each with its logger's device_id as an
        // 11th column.
        String events_with_device_id = "SELECT p.log_id, p.action, p.severity, p.entry_date, p.entry, p.file_name, p.batch_id, p.call_id, p.attempt_id, p.logger_id, l.device_id" +
                " FROM polling_activity p, loggers l WHERE p.logger_id = l.logger_id AND l.client_id = ?";
        // Both variants bind client_id first, then the batch id, or the two range bounds for query
        // 11; the result adds device_id as an 11th column.
        sql[10] = events_with_device_id + " AND p.batch_id = ?";
        sql[11] = events_with_device_id + " AND p.entry_date >= ? AND p.entry_date < ?";
        // All full logger SELECTs order by site_ownerid, so listings come back in a stable order.
        sql[21] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? ORDER BY site_ownerid";
        sql[22] = "SELECT " + all_logger_fields_28 + " FROM loggers where pg_id = ? ORDER BY site_ownerid";
        sql[23] = "INSERT INTO loggers (" + logger_fields_9 + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        sql[24] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND logger_id = ? ORDER BY site_ownerid";

        // pg_desc is not inserted, so a new group gets the column's default description until
        // something else sets it.
        sql[25] = "INSERT INTO polling_sched (client_id, pg_id, pg_name, schedule, starttime) "
                + "VALUES (?, ?, ?, ?, ?)";
        sql[26] = "SELECT pg_id, pg_name, schedule, starttime, pg_desc FROM polling_sched WHERE client_id = ? ORDER BY pg_name";
        sql[27] = "SELECT pg_id, pg_name, schedule, starttime, pg_desc FROM polling_sched WHERE client_id = ? AND pg_id = ?";
        // Null: get(28) returns null, while get28(String) builds its own query and does not read
        // this slot.
        sql[28] = null;
        sql[29] = "DELETE FROM loggers WHERE client_id = ? AND logger_id = ?";
        // Binds all 28 columns in the order of all_logger_fields_28, logger_id first.
        sql[30] = "INSERT INTO loggers (" + all_logger_fields_28 + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Finds a group's loggers by name rather than by id; bind pg_name first, then client_id.
        sql[31] = "SELECT " + all_logger_fields_28_with_prefix + " FROM loggers l, polling_sched ps WHERE l.pg_id = ps.pg_id AND ps.pg_name = ? AND ps.client_id = ?";
        // Sets 27 columns, everything except logger_id, in the order of all_logger_fields_28 minus
        // its first entry; logger_id binds last as parameter 28, and the WHERE does not filter on
        // client_id.
        sql[32] = "UPDATE loggers SET pg_id = ?, client_id = ?, site_ownerid = ?, connection_type = ?, isactive = ?, device_type = ?, timezone_offset = ? , download_folder = ?, "
                + "device_id = ?, phone_number = ?, ip_address = ?, ip_port_number = ?, status = ?, status_message = ?, last_status_check = ?, autopollaction = ?, "
                + "number_of_retries = ?, user_name = ?, password = ?, serverpath = ?, nameconvention = ?, comm_port = ?, baud_rate = ?, resource_lock_id = ?, props = ?, "
                + "coord_lng = ?, coord_lat = ? "
                + "WHERE logger_id = ?";

        sql[33] = "SELECT pg_id, pg_name, schedule, starttime, pg_desc FROM polling_sched WHERE client_id = ? AND pg_name = ?";
        sql[34] = "UPDATE loggers SET status = ?, status_message = ?, last_status_check = ? WHERE logger_id = ?";
        sql[35] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND site_ownerid = ? ORDER BY site_ownerid";
        sql[36] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND status = ? ORDER BY site_ownerid";
        // Matches on pg_id alone; pg_desc is not changed here.
        sql[37] = "UPDATE polling_sched SET pg_name = ?, schedule = ?, starttime = ? where pg_id = ?";
        sql[38] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND site_ownerid IS NOT NULL ORDER BY site_ownerid";
        sql[39] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND device_id = ? ORDER BY site_ownerid";
        // Query ids need not appear in numeric order here (46 and 47 come before 45); only the
        // array index counts.
        sql[40] = "SELECT frodo_value FROM frodo WHERE client_id = ? AND frodo_key = ?";
        sql[41] = "SELECT frodo_key, frodo_value FROM frodo WHERE client_id = ?";
        sql[42] = "DELETE FROM frodo WHERE client_id = ?";
        sql[43] = "INSERT INTO frodo (client_id, frodo_key, frodo_value) VALUES (?, ?, ?)";
        sql[44] = "SELECT client_id, frodo_key, frodo_value FROM frodo";
        sql[46] = "DELETE FROM frodo WHERE client_id = ? AND frodo_key = ?";
        sql[47] = "SELECT client_id, frodo_value FROM frodo WHERE frodo_key = ?";
        sql[45] = "SELECT pg_id, COUNT(*) FROM loggers WHERE client_id = ? GROUP BY pg_id";
        sql[48] = "UPDATE loggers set autopollaction = ? WHERE logger_id = ?";

        sql[51] = "UPDATE loggers SET props = ? WHERE logger_id = ?";

        sql[52] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND ip_address = ? ORDER BY site_ownerid";
        // Rows whose coord_lat is exactly 0.0 are left out of both averages; with no rows left,
        // standard SQL AVG returns NULL for each column.
        sql[53] = "SELECT AVG(coord_lng), AVG(coord_lat) FROM loggers WHERE client_id = ? AND coord_lat <> 0.0";
        sql[54] = "SELECT AVG(coord_lng), AVG(coord_lat) FROM loggers WHERE client_id = ? AND pg_id = ? AND coord_lat <> 0.0";
        sql[60] = "SELECT " + all_service_fields + " FROM polling_services WHERE gcprojectid = ?";
        // tpsstatus is not inserted, so new rows get the column default; 62 likewise leaves
        // tpsstatus and client_id untouched.
        sql[61] = "INSERT INTO polling_services (client_id, gcprojectid, tdcrelayport, gcregioncode, tsurl, tsinstanceid) VALUES (?, ?, ?, ?, ?, ?)";
        sql[62] = "UPDATE polling_services SET gcprojectid = ?, tdcrelayport = ?, gcregioncode = ?, tsurl = ?, tsinstanceid = ? WHERE client_id = ?";
        sql[63] = "SELECT " + all_service_fields + " FROM polling_services";
        sql[64] = "SELECT " + all_service_fields + " FROM polling_services WHERE client_id = ?";
        // 17 markers bound in ALL_COMP_FIELDS_17 order; refscanid is set later through query 94.
        sql[71] = "INSERT INTO components (" + ALL_COMP_FIELDS_17 + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        sql[72] = "DELETE FROM components WHERE client_id = ? AND serialnum = ?";
        sql[73] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND serialnum = ?";
        // The eleven columns match ALL_SCANS_11 order although they are written out literally.
        sql[74] = "INSERT INTO componentscans (client_id, scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        sql[75] = "SELECT DISTINCT(owner) FROM components WHERE client_id = ? ORDER BY owner";
        sql[76] = "DELETE FROM componentscans WHERE client_id = ? AND serialnum = ?";
        sql[77] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ?";
        // scantypeid IS NULL keeps only untyped scans, so rows typed like the photo_ or note_
        // entries are excluded.
        sql[78] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND serialnum = ? AND scantypeid IS NULL ORDER BY scantime";
        sql[79] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND assetclass = ? ORDER BY serialnum";

        sql[80] = "SELECT " + all_alarm_fields_with_prefix + ", l.device_id, l.pg_id FROM alarms a, loggers l WHERE a.logger_id = l.logger_id AND a.client_id = ?";
        sql[81] = "DELETE FROM alarms WHERE client_id = ? AND almid = ?";
        sql[82] = "INSERT INTO alarms (" + all_alarm_fields + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The repeat count is raised inside the one statement, so no earlier read of almrep is
        // needed.
        sql[83] = "UPDATE alarms SET almrep = almrep + 1 WHERE client_id = ? AND almid = ?";
        sql[84] = "SELECT " + all_alarm_fields + " FROM alarms WHERE client_id = ? AND almtypeid = ? AND logger_id = ?";
        sql[85] = "DELETE FROM alarms WHERE client_id = ? AND almtypeid = ? AND logger_id = ?";
        sql[86] = "UPDATE alarms SET almsnooze = ? WHERE client_id = ? AND almid = ?";
        sql[87] = "SELECT " + all_alarm_fields + " FROM alarms WHERE client_id = ? AND almid = ?";
        sql[88] = "UPDATE alarms SET almtypeid = ?, logger_id = ?, almdetails = ?, ownercasenum = ? WHERE client_id = ? AND almid = ?";
        sql[89] = "SELECT " + all_alarm_fields + " FROM alarms WHERE client_id = ? AND logger_id = ?";
        sql[90] = "SELECT " + all_alarm_fields + " FROM alarms WHERE client_id = ? AND ownercasenum = ?";

        // Thirteen SET columns, then client_id and serialnum as parameters 14 and 15; refscanid,
        // comment, lifemeasure and serialnum itself are not changed here, while renames go through
        // 105.
        sql[91] = "UPDATE components SET assetclass = ?, comptype = ?, modelnum = ?, lotnum = ?, photourl = ?, owner = ?, ownerassetid = ?, purchasevalue = ?, compcon = ?, operator = ?, keyvalue = ?, weightkg = ?, password = ?" +
                " WHERE client_id = ? AND serialnum = ?";

        sql[92] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND scanid = ?";
        // Inner join: components whose refscanid matches no scan are left out; the result is the
        // 18 component columns plus s.scanid as column 19.
        sql[93] = "SELECT " + all_component_fields_18_with_prefix + ", s.scanid FROM components c INNER JOIN componentscans s ON c.refscanid = s.scanid WHERE (c.client_id = ? AND s.atserialnum = ?) ORDER BY c.assetclass, c.serialnum";
        sql[94] = "UPDATE components SET refscanid = ? WHERE client_id = ? AND serialnum = ?";
        sql[95] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND atserialnum IS NOT NULL AND gcuserid = ? AND scantime >= ? AND scantypeid IS NULL ORDER BY scantime";
        sql[96] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND atserialnum = ? AND scantime >= ? AND scantypeid IS NULL ORDER BY scantime";
        sql[97] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND scantime >= ? AND scantypeid IS NULL ORDER BY scantime";

        // {0} sits inside the LIKE literal and is filled by get98 as text, so it is not a bind
        // parameter; only client_id is bound.
        sql[98] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND keyvalue LIKE '%{0}%'";

        sql[99] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND compcon = ?";
        // One row per assetclass with its count, for the given client.
        sql[100] = "SELECT assetclass, COUNT(*) FROM components WHERE client_id = ? GROUP BY assetclass";
        sql[101] = "UPDATE components SET compcon = ? WHERE client_id = ? AND serialnum = ?";
        sql[102] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND compcon > 1";
        // Moves a serial number across scans; 104 and 105 do the same for atserialnum and for
        // components, and each statement changes only one column.
        sql[103] = "UPDATE componentscans SET serialnum = ? WHERE client_id = ? AND serialnum = ?";
        sql[104] = "UPDATE componentscans SET atserialnum = ? WHERE client_id = ? AND atserialnum = ?";
        sql[105] = "UPDATE components SET serialnum = ? WHERE client_id = ? AND serialnum = ?";
        sql[106] = "UPDATE componentscans SET props = ? WHERE client_id = ? AND scanid = ?";
        // In SQL LIKE the underscore matches any one character, so 'photo_%' matches "photo"
        // followed by at least one character of any kind.
        sql[107] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans" +
                " WHERE client_id = ? AND serialnum = ? AND scantypeid LIKE 'photo_%'";

        sql[108] = "UPDATE componentscans SET serialnum = ?, scantypeid = ? WHERE client_id = ? AND scanid = ?";
        sql[109] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND serialnum = ? AND scantypeid = ? ORDER BY scantime DESC";
        sql[110] = "UPDATE componentscans SET scantime = ? WHERE client_id = ? AND scanid = ?";

        // Has no client_id filter; {0} is filled by get111 with the list text, and the result
        // names which of those serials exist.
        sql[111] = "SELECT DISTINCT(serialnum) FROM components WHERE serialnum IN ({0}) ORDER BY serialnum";

        // This MySQL form stays in place only when useMySQL is true; otherwise the constructor
        // overwrites slot 112 at its end.
        sql[112] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans" +
                " WHERE scanid IN (SELECT scanid FROM componentscans WHERE client_id = ? AND scantypeid = ? GROUP BY serialnum ORDER BY serialnum)";
        sql[113] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND" +
                " serialnum = ? AND attype = ? AND atserialnum = ? ORDER BY scantime";

        sql[114] = "DELETE FROM componentscans WHERE client_id = ? AND scanid = ?";
        sql[115] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND serialnum = ? AND scantypeid LIKE 'note_%'";

        sql[116] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE client_id = ? AND" +
                " attype = ? AND atserialnum = ? AND scantime >= ? ORDER BY scantime";
        sql[117] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND refscanid = ?";
        sql[118] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND serialnum = ? ORDER BY scantime DESC";
        sql[119] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND scantime >= ? AND scantime < ? ORDER BY scantime";

        // the OR group is parenthesized so the client and asset class filters apply to every match
        sql[120] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND (serialnum LIKE '%{0}%'" +
                " OR ownerassetid LIKE '%{1}%' OR comptype LIKE '%{2}%' OR comment LIKE '%{3}%' OR lotnum LIKE '%{4}%' OR modelnum LIKE '%{5}%')" +
                " AND assetclass <> 'purchasereceipt'";

        // Matches a serial across all clients; only the serial is bound.
        sql[121] = "SELECT " + all_component_fields_18 + " FROM components WHERE serialnum = ? AND assetclass <> 'purchasereceipt'";
        sql[122] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans WHERE scanid = ?";
        sql[123] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND atserialnum = ? AND scantime >= ? AND scantime < ? AND scantypeid LIKE 'photo_%'";

        sql[124] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND serialnum = ? AND attype = ? AND scantime >= ? AND scantime < ? ORDER BY scantime";

        // Counts per owner, leaving out rows whose assetclass is 'facility'.
        sql[125] = "SELECT owner, COUNT(*) FROM components WHERE client_id = ? AND assetclass <> 'facility' GROUP BY owner";
        // refscanid > 0 skips components with no reference scan; {0} comes from get126.
        sql[126] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans" +
                " WHERE scanid IN (SELECT c.refscanid FROM components c WHERE c.client_id = ? AND c.refscanid > 0 AND c.serialnum IN ({0}))";

        sql[127] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans" +
                " WHERE client_id = ? AND props LIKE '%{0}%' AND scantypeid LIKE 'note_%'";

        sql[128] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND assetclass IN ({0}) ORDER BY serialnum";
        // {0} is the column name being set, filled by get129; the bound parameters are the value,
        // client_id and serialnum.
        sql[129] = "UPDATE components SET {0} = ? WHERE client_id = ? AND serialnum = ?";
        sql[130] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND props LIKE '%{0}%' ORDER BY scantime";
        sql[131] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND scantime >= ? AND scantime < ? AND props LIKE '%{0}%' ORDER BY scantime";

        sql[132] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid" +
                " FROM componentscans WHERE client_id = ? AND gcuserid = ? AND scantime >= ? ORDER BY scantime";

        // {0} is filled by get133 with the logger id list.
        sql[133] = "SELECT " + all_logger_fields_28 + " FROM loggers WHERE client_id = ? AND logger_id IN ({0}) ORDER BY site_ownerid";
        // Sets nine columns; client_id and scanid bind as parameters 10 and 11 and are never
        // changed.
        sql[134] = "UPDATE componentscans SET serialnum = ?, scantime = ?, coord_lng = ?, coord_lat = ?, gcuserid = ?, attype = ?, atserialnum = ?," +
                " props = ?, scantypeid = ? WHERE client_id = ? AND scanid = ?";

        // Exact match on 'note_todo'; no LIKE wildcards apply here.
        sql[135] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans" +
                " WHERE client_id = ? AND scantypeid = 'note_todo' ORDER BY scantime";

        sql[136] = "SELECT " + all_component_fields_18 + " FROM components WHERE client_id = ? AND lotnum LIKE '%{0}%'";

        // The two dialects limit rows differently: MySQL appends LIMIT n, while the other form
        // puts TOP n after SELECT.
        if (useMySQL) {
            // Returns the newest entry_date, or no row at all when polling_activity is empty.
            sql[49] = "SELECT entry_date FROM polling_activity ORDER BY entry_date DESC LIMIT 1";
            // {0} is the row limit and {1} the logger id list, both filled by get50; log_id > ? is
            // the only bind parameter.
            sql[50] = "SELECT p.log_id, p.action, p.severity, p.entry_date, p.entry, p.file_name, p.batch_id, p.call_id, p.attempt_id, p.logger_id FROM polling_activity p" +
                    " WHERE p.logger_id IN ( {1} ) AND p.log_id > ? ORDER BY p.batch_id DESC, p.call_id DESC LIMIT {0}";
        } else {
            sql[49] = "SELECT TOP 1 entry_date FROM polling_activity ORDER BY entry_date DESC";
            // Replaces the MySQL text assigned to slot 112 earlier: one scan per serialnum, the
            // one with the highest scanid.
            sql[112] = "SELECT scanid, serialnum, scantime, coord_lng, coord_lat, gcuserid, attype, atserialnum, props, scantypeid FROM componentscans" +
                    " WHERE scanid IN (SELECT MAX(scanid) FROM componentscans WHERE client_id = ? AND scantypeid = ? GROUP BY serialnum)";
            // Same placeholders as the MySQL form, but the limit sits in TOP {0} at the start.
            sql[50] = "SELECT TOP {0} p.log_id, p.action, p.severity, p.entry_date, p.entry, p.file_name, p.batch_id, p.call_id, p.attempt_id, p.logger_id" +
                    " FROM polling_activity p  WHERE p.logger_id IN ( {1} ) AND p.log_id > ? ORDER BY p.batch_id DESC, p.call_id DESC";
        }
    }
    // =============================================================================

    public String get28(String fldNm) {
         // fldNm is joined into the text as a column name; the result binds client_id first, then
         // the value to match.
         return "SELECT logger_id FROM loggers WHERE client_id = ? AND " + fldNm + " = ?";
    }

    public String get50(int maxRecords, String loggeridsCSV) {
        // {0} is replaced before {1}. For example, get50(25, "3,7") with MySQL yields "... IN (
        // 3,7 ) AND p.log_id > ? ... LIMIT 25", and the non-MySQL form yields "SELECT TOP 25 ...".
        String query = sql[50].replace("{0}", Integer.toString(maxRecords));
        return query.replace("{1}", loggeridsCSV);
    }

    /**
     * Each helper below substitutes {0} in its own entry only; any ? markers are still bound by
     * the caller.
     */
    public String get133(String loggeridsCSV) {
        return getReplace(133, loggeridsCSV);
    }
    
    public String get98(String serialNumPortion) {
        return getReplace(98, serialNumPortion);
    }

    /**
     * The text fills the serialnum IN list of query 111, whatever the parameter name suggests.
     */
    public String get111(String delimitedLoggerIDs) {
        return getReplace(111, delimitedLoggerIDs);
    }
    
    /**
     * Fills the serialnum IN list inside query 126's subquery.
     */
    public String get126(String quoteWrappedSerialsCSV) {
        return getReplace(126, quoteWrappedSerialsCSV);
    }

    public String get127(String propsFragment) {
        return getReplace(127, propsFragment);
    }
    
    public String get128(String delimitedClasses) {
        return getReplace(128, delimitedClasses);
    }

    /**
     * Fills the column name after SET in query 129, not a value list.
     */
    public String get129(String valuesPlaceholders) {
        return getReplace(129, valuesPlaceholders);
    }
    
    public String get130(String propsFragment) {
        return getReplace(130, propsFragment);
    }

    public String get131(String propsFragment) {
        return getReplace(131, propsFragment);
    }

    public String get136(String serialNumPortion) {
        return getReplace(136, serialNumPortion);
    }

    /**
     * String.replace swaps every literal "{0}" occurrence, with no regex; {1} and above are left
     * as they are, and an unset slot throws NullPointerException.
     */
    private String getReplace(int sqlID, String str) {
        return sql[sqlID].replace("{0}", str);
    }
    
    /**
     * Returns the raw entry, placeholders included, or null for an id the constructor never set.
     */
    public String get(int sqlID) {
        return sql[sqlID];
    }

    /**
     * Query 80 with a trailing filter on almtypeid.
     * The almtypeid value binds to the second parameter, after client_id.
     */
    public String get80WithTypeFilter() {
        // Appending works because query 80 ends with its WHERE condition and has no ORDER BY or
        // GROUP BY after it.
        return get(80) + " AND a.almtypeid = ?";
    }

}
