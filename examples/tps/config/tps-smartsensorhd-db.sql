-- Example rows for config/tps-smartsensorhd-db.cfg: the schedule group 'smartsensorhd' of the
-- client 'demo' and two loggers on the SmartSensor HD stand-in (sensor 21, 127.0.0.1:4210).
-- Load once, after the schema:
--   mariadb -h 127.0.0.1 -u root tps_sshd < examples/tps/config/tps-smartsensorhd-db.sql
INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'demo', 'smartsensorhd', 'SmartSensor HD loggers');

-- SSHD3: sensor 21 addressed by its ID (multi-drop), yesterday only (DaysToGet DAY).
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, timezone_offset,
    download_folder, device_id, ip_address, ip_port_number, number_of_retries, autopollaction, props)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'SSHD3', 1, 'smartsensorHD', 'UTC',
    'psdl://SSHD3', 'SSHD3', '127.0.0.1', 4210, 1, 1, 'multi-drop=21\nDaysToGet=DAY\n');

-- SSHD4: the same line, but sensor 5, which is not on it: no sensor answers.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, timezone_offset,
    download_folder, device_id, ip_address, ip_port_number, number_of_retries, autopollaction, props)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'SSHD4', 1, 'smartsensorHD', 'UTC',
    'psdl://SSHD4', 'SSHD4', '127.0.0.1', 4210, 1, 1, 'multi-drop=5\nDaysToGet=DAY\n');
