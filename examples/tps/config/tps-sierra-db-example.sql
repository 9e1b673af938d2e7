-- Example rows for config/tps-sierra-db.cfg: the schedule group 'modems' of the client 'roads' and
-- a Culway station behind a Sierra Wireless modem whose last download failed (status 3). The modem's
-- Telnet port, user and password are in the logger's props; its address is the logger's. Load once,
-- after the schema:
--   mariadb -h 127.0.0.1 -u root tps_sierra < examples/tps/config/tps-sierra-db-example.sql
INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'roads', 'modems', 'Stations behind cellular modems');

INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, ip_address, ip_port_number, number_of_retries, autopollaction, status, props)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'roads', 'HW5', 1, 'culway', 'psdl://HW5',
    'HW5N', '127.0.0.1', 4272, 1, 1, 3,
    'modem.port=4273\nmodem.username=user\nmodem.password=secret\n');
