-- Traffic Polling System database (MariaDB 10.3 or later): every table, column and sequence that
-- the statements of com.wellalin.pollingsystem.db.impl.SQLCommands and SQLCommandUpdates use.
-- Load it into an empty database:
--   mariadb -h 127.0.0.1 -u root -e 'CREATE DATABASE tps'
--   mariadb -h 127.0.0.1 -u root tps < src/main/resources/tps-schema.sql

-- Key sequences, read with NEXTVAL by PooledConnection.GEN_ID (names from STANDARD_SEQUENCE).
CREATE SEQUENCE seq_pgid;
CREATE SEQUENCE seq_loggerid;
CREATE SEQUENCE seq_eventid;
CREATE SEQUENCE seq_batchid;
CREATE SEQUENCE seq_alarmid;

-- Polling schedule groups; the config's pollingsystem.dbschedgroups.<client>.<n> names pg_name.
CREATE TABLE polling_sched (
  pg_id BIGINT NOT NULL PRIMARY KEY,
  client_id VARCHAR(64) NOT NULL,
  pg_name VARCHAR(128) NOT NULL,
  schedule VARCHAR(255),
  starttime DATETIME,
  pg_desc VARCHAR(255)
);

-- Loggers to poll. status is an EnumLoggerStatus key, autopollaction an EnumAutoPollAction key
-- (0 ping, 1 download, 2 reset_modem, 3 rtrelay, 4 manual); props holds java.util.Properties text
-- (priority, dsname, modem.port, modem.username, modem.password, ...).
CREATE TABLE loggers (
  logger_id BIGINT NOT NULL PRIMARY KEY,
  pg_id BIGINT,
  client_id VARCHAR(64) NOT NULL,
  site_ownerid VARCHAR(64),
  connection_type VARCHAR(16),
  isactive TINYINT NOT NULL DEFAULT 0,
  device_type VARCHAR(64),
  timezone_offset VARCHAR(64),
  download_folder VARCHAR(255),
  device_id VARCHAR(64),
  phone_number VARCHAR(32),
  ip_address VARCHAR(255),
  ip_port_number INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  status_message TEXT,
  last_status_check DATETIME,
  autopollaction INT NOT NULL DEFAULT 1,
  number_of_retries INT NOT NULL DEFAULT 1,
  user_name VARCHAR(64),
  password VARCHAR(64),
  serverpath VARCHAR(255),
  nameconvention VARCHAR(255),
  comm_port VARCHAR(32),
  baud_rate INT NOT NULL DEFAULT 0,
  resource_lock_id INT NOT NULL DEFAULT 0,
  props BLOB,
  coord_lng DOUBLE NOT NULL DEFAULT 0,
  coord_lat DOUBLE NOT NULL DEFAULT 0,
  KEY loggers_client_device (client_id, device_id),
  KEY loggers_pg (pg_id)
);

-- One row per poll event; batch_id groups the events of one run. severity: 0 normal, 1 unknown,
-- 2 error.
CREATE TABLE polling_activity (
  log_id BIGINT NOT NULL PRIMARY KEY,
  logger_id BIGINT NOT NULL,
  action VARCHAR(32),
  severity SMALLINT NOT NULL DEFAULT 0,
  entry_date DATETIME(3) NOT NULL,
  entry TEXT,
  file_name VARCHAR(255),
  batch_id INT,
  call_id INT,
  attempt_id INT,
  KEY polling_activity_logger_date (logger_id, entry_date),
  KEY polling_activity_batch (batch_id)
);

-- Settings by client; the client 'sys' holds the schema version.
CREATE TABLE frodo (
  client_id VARCHAR(64) NOT NULL,
  frodo_key VARCHAR(64) NOT NULL,
  frodo_value VARCHAR(255),
  PRIMARY KEY (client_id, frodo_key)
);

CREATE TABLE polling_services (
  client_id VARCHAR(64) NOT NULL PRIMARY KEY,
  gcprojectid BIGINT,
  tdcrelayport INT,
  gcregioncode VARCHAR(16),
  tsurl VARCHAR(255),
  tsinstanceid VARCHAR(64),
  tpsstatus SMALLINT DEFAULT 1
);

-- Asset inventory: components and their scans. compcon is a DeviceComponentCondition ordinal.
CREATE TABLE components (
  client_id VARCHAR(64) NOT NULL,
  refscanid BIGINT NOT NULL DEFAULT 0,
  assetclass VARCHAR(64),
  comptype VARCHAR(64),
  modelnum VARCHAR(64),
  serialnum VARCHAR(64) NOT NULL,
  lotnum VARCHAR(64),
  photourl VARCHAR(255),
  owner VARCHAR(64),
  ownerassetid VARCHAR(64),
  purchasevalue INT NOT NULL DEFAULT 0,
  comment VARCHAR(255),
  lifemeasure DOUBLE NOT NULL DEFAULT 0,
  compcon INT NOT NULL DEFAULT 0,
  operator VARCHAR(64),
  keyvalue VARCHAR(128),
  weightkg INT,
  password VARCHAR(128),
  PRIMARY KEY (client_id, serialnum)
);

CREATE TABLE componentscans (
  client_id VARCHAR(64) NOT NULL,
  scanid BIGINT NOT NULL PRIMARY KEY,
  serialnum VARCHAR(64),
  scantime DATETIME NOT NULL,
  coord_lng DOUBLE NOT NULL DEFAULT 0,
  coord_lat DOUBLE NOT NULL DEFAULT 0,
  gcuserid BIGINT NOT NULL DEFAULT 0,
  attype VARCHAR(64),
  atserialnum VARCHAR(64),
  props BLOB,
  scantypeid VARCHAR(64),
  KEY componentscans_serial (client_id, serialnum)
);

-- almtypeid is an AlarmTypeEnum code.
CREATE TABLE alarms (
  client_id VARCHAR(64) NOT NULL,
  almid BIGINT NOT NULL PRIMARY KEY,
  almcreated DATETIME NOT NULL,
  almlast DATETIME NOT NULL,
  almrep INT NOT NULL DEFAULT 1,
  almtypeid INT NOT NULL,
  logger_id BIGINT NOT NULL,
  almdetails TEXT,
  almsnooze DATETIME NULL,
  ownercasenum VARCHAR(64)
);

-- The schema version that PsProperties.getDBVersion reads: every column of SQLCommandUpdates'
-- steps (up to exec_5) is already here.
INSERT INTO frodo (client_id, frodo_key, frodo_value) VALUES ('sys', 'dbversion', '5');
