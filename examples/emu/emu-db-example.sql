-- Example rows for the EMU instation's station lookup (config-db.properties) and the polling
-- system's tdcemu entry (../tps/config/tps-emu.cfg), in the database 'emu' made from the polling
-- system's schema:
--   mariadb -h 127.0.0.1 -u root -e 'CREATE DATABASE emu'
--   mariadb -h 127.0.0.1 -u root emu < src/main/resources/tps-schema.sql
--   mariadb -h 127.0.0.1 -u root emu < examples/emu/emu-db-example.sql
INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'demo', 'emu', 'EMU stations');

-- The unit of units/unit-extended.properties: station number TEST1 (its device id), equipment
-- number 55501 (serial_number), dialling in from 127.0.0.1. The tdcemu entry copies the
-- instation's daily files of TEST1 from examples/emu/gc into psdl://EMU1.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, ip_address, serverpath, nameconvention, number_of_retries, autopollaction, props,
    coord_lat, coord_lng)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'EMU-TEST1', 1, 'tdcemu', 'psdl://EMU1',
    'TEST1', '127.0.0.1', 'examples/emu/gc', 'N', 1, 1, 'serial_number=55501', -33.8688, 151.2093);
