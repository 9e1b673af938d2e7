-- Example rows for config/tps-db.cfg: the schedule group 'example' of the client 'demo' and two
-- loggers in it, the same two devices as devices.txt. Load once, after the schema:
--   mariadb -h 127.0.0.1 -u root tps < examples/tps/config/tps-db-example.sql
INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'demo', 'example', 'Example loggers');

-- ST1: a simulated counter; each file in examples/tps/remote/ST1 is one data file to download.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, serverpath, nameconvention, number_of_retries, autopollaction)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'ST1', 1, 'transmetricrandom', 'psdl://ST1',
    'ST1', 'examples/tps/remote/ST1', 'N', 3, 1);

-- CAM2: a camera whose image is fetched from http://127.0.0.1:8000/camCAM2.jpg.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, ip_address, ip_port_number, serverpath, nameconvention, number_of_retries, autopollaction)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'ST2', 1, 'imgurl', 'psdl://ST2',
    'CAM2', 'http://127.0.0.1:8000/', 8000, 'cam{0}.jpg', 'D<yyyyMMdd_HHmmss>@<.jpg>', 1, 1);
