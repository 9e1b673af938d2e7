-- Example rows for config/tps-ftp-db.cfg: the schedule group 'ftp' of the client 'demo' and two
-- loggers in it. Load once, after the schema:
--   mariadb -h 127.0.0.1 -u root tps < examples/tps/config/tps-ftp-db-example.sql
INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'demo', 'ftp', 'Loggers on the FTP and SFTP stand-ins');

-- FTP2: every file below /counts of the FTP server on port 4150, subfolders too, each removed
-- from the server once downloaded.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, ip_address, ip_port_number, user_name, password, serverpath, nameconvention,
    number_of_retries, autopollaction, props)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'FTP2', 1, 'ftp', 'psdl://FTP2',
    'FTP2', '127.0.0.1', 4150, 'tps', 'tps-secret', '/counts', 'ftp', 1, 1,
    'recursivedownload=true\ndelafterdl=true\nbinarytransfer=true\n');

-- SFTP2: the files of /counts2 of the SFTP server on port 4151, logging in with the key
-- examples/tps/remote/tps_key (no password: a password would be taken as the key's passphrase).
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, ip_address, ip_port_number, user_name, serverpath, nameconvention,
    number_of_retries, autopollaction, props)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'SFTP2', 1, 'sftp', 'psdl://SFTP2',
    'SFTP2', '127.0.0.1', 4151, 'tps', '/counts2', 'ftp', 1, 1,
    'privatekeyfile=examples/tps/remote/tps_key\n');
