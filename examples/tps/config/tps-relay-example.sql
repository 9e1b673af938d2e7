-- Example rows for config/tps-relay.cfg and tps-relay-isinc.cfg: the counter ST1 of the client
-- 'demo' twice, as the loggers ST1 and ST1IMG in the schedule groups 'relay' and 'relayimage',
-- posting to the GEOCOUNTS relay of the country US (props relayserver), supply chain 'demo-sc'.
-- Load once, after the schema, into its own database:
--   mariadb -h 127.0.0.1 -u root tps_relay < examples/tps/config/tps-relay-example.sql
INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'demo', 'relay', 'Loggers posting to the relay');

-- ST1: a simulated counter; each file in examples/tps/remote/ST1 is one data file to download.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, serverpath, nameconvention, number_of_retries, autopollaction, props, coord_lng, coord_lat)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'ST1', 1, 'transmetricrandom', 'psdl://ST1',
    'ST1', 'examples/tps/remote/ST1', 'N', 3, 1,
    'postdestination=geocounts_relay\nrelayserver=US\nsupplychain=demo-sc\n', -84.388, 33.749);

INSERT INTO polling_sched (pg_id, client_id, pg_name, pg_desc)
  VALUES (NEXTVAL(seq_pgid), 'demo', 'relayimage', 'Loggers posting images to the relay');

-- The same counter, its files landed by day: <yyyyMMdd>/images/<name>. Its own device id ST1IMG:
-- the DB store finds an event's logger by client and device id.
INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder,
    device_id, serverpath, nameconvention, number_of_retries, autopollaction, props, coord_lng, coord_lat)
  VALUES (NEXTVAL(seq_loggerid), LASTVAL(seq_pgid), 'demo', 'ST1', 1, 'transmetricrandom', 'psdl://ST1',
    'ST1IMG', 'examples/tps/remote/ST1', 'D<yyyyMMdd>/@<images>/N', 3, 1,
    'postdestination=geocounts_relay\nrelayserver=US\nsupplychain=demo-sc\n', -84.388, 33.749);
