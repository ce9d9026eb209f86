-- One object's own database, named by its ObjectID. Every statement ends its line with ';' and a
-- procedure's body is one statement, so the file loads with the mysql client and over JDBC alike.

-- Pushes
CREATE TABLE IF NOT EXISTS APNS (
	id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	uuid varchar(64) NOT NULL,
	token varchar(255) NOT NULL,
	OS varchar(8) NOT NULL
);
-- value: seconds before a push goes again to the same device; 0 sends it once
CREATE TABLE IF NOT EXISTS PushesPeriod (
	id int NOT NULL PRIMARY KEY,
	value int NOT NULL
);
-- query returns a uuid column; a %d in it takes the push's node_id
CREATE TABLE IF NOT EXISTS Scopes (
	ID bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	query text
);
CREATE TABLE IF NOT EXISTS Actions (
	ID bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	group_id bigint,
	type varchar(16)
);
-- number is the badge
CREATE TABLE IF NOT EXISTS PUSHES (
	ID bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	text varchar(1024) NOT NULL,
	number int NOT NULL DEFAULT 0,
	node_id bigint NOT NULL DEFAULT 0,
	action_id bigint NOT NULL DEFAULT 0,
	scope_id bigint NOT NULL,
	push_period int NOT NULL,
	valid_from date NOT NULL,
	valid_until date NOT NULL,
	time_from time NOT NULL,
	time_until time NOT NULL
);
CREATE TABLE IF NOT EXISTS PUSHES_LOG (
	apn_id bigint NOT NULL,
	push_id bigint NOT NULL,
	last_push timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (apn_id, push_id)
);

-- Monitor points (MonitorPointsStatLog is made by WatcherWorker); state 0 is down
CREATE TABLE IF NOT EXISTS MonitorPoints (
	ID bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	IP varchar(64) NOT NULL,
	state tinyint(1) NOT NULL,
	last_update datetime
);
-- points_down_email_body, points_down_email_title
CREATE TABLE IF NOT EXISTS CONFIG (
	NAME varchar(64) NOT NULL PRIMARY KEY,
	VALUE text
);

-- Areas and positions
CREATE TABLE IF NOT EXISTS Areas (
	id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	z int NOT NULL,
	Poly polygon NOT NULL,
	isFrontier tinyint(1) NOT NULL DEFAULT 0,
	isPointArea tinyint(1) NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS WifiStationMonitoring (
	MAC varchar(17) NOT NULL,
	X int NOT NULL,
	Y int NOT NULL,
	Z int NOT NULL,
	R int NOT NULL,
	QUALITY int NOT NULL,
	ACCURATE tinyint(1) NOT NULL,
	SERVER_TIME bigint NOT NULL,
	FIRST_TIME bigint NOT NULL,
	STAT_HOUR int NOT NULL,
	STAT_DATE date NOT NULL,
	PRIMARY KEY (MAC, FIRST_TIME),
	KEY (SERVER_TIME)
);
CREATE TABLE IF NOT EXISTS AreaStatTemp (
	mac varchar(17) NOT NULL,
	time datetime NOT NULL,
	area_id bigint NOT NULL,
	stat_date date NOT NULL,
	PRIMARY KEY (mac, time, area_id)
);
CREATE TABLE IF NOT EXISTS AreaStatDump LIKE AreaStatTemp;

-- Statistics
CREATE TABLE IF NOT EXISTS AreaStat (
	stat_date date NOT NULL,
	stat_hour tinyint NOT NULL,
	area_id bigint NOT NULL,
	mac varchar(17) NOT NULL,
	first_time datetime NOT NULL,
	last_time datetime NOT NULL,
	count int NOT NULL,
	PRIMARY KEY (stat_date, stat_hour, area_id, mac)
);
CREATE OR REPLACE VIEW AreaStatSessions AS SELECT DISTINCT mac, area_id, stat_date FROM AreaStat;
CREATE TABLE IF NOT EXISTS Sessions (
	length int NOT NULL,
	stat_date date NOT NULL,
	mac varchar(17) NOT NULL,
	PRIMARY KEY (mac, stat_date)
);
CREATE TABLE IF NOT EXISTS day_statistic (
	stat_date date NOT NULL PRIMARY KEY,
	visitors int NOT NULL
);
CREATE TABLE IF NOT EXISTS hour_statistic (
	stat_hour int NOT NULL,
	visitors int NOT NULL,
	floor int NOT NULL,
	PRIMARY KEY (stat_hour, floor)
);
CREATE TABLE IF NOT EXISTS MacRetention (
	mac varchar(17) NOT NULL PRIMARY KEY,
	cnt int NOT NULL
);
CREATE TABLE IF NOT EXISTS MacLog (
	mac varchar(17) NOT NULL PRIMARY KEY,
	min_date date NOT NULL,
	max_date date NOT NULL
);
CREATE TABLE IF NOT EXISTS AreaDailyStat (
	stat_date date NOT NULL,
	visitors int NOT NULL,
	area_id bigint NOT NULL,
	PRIMARY KEY (stat_date, area_id)
);
CREATE TABLE IF NOT EXISTS AreaHourStat (
	stat_hour int NOT NULL,
	visitors int NOT NULL,
	area_id bigint NOT NULL,
	PRIMARY KEY (stat_hour, area_id)
);
CREATE TABLE IF NOT EXISTS AreaSessions (
	length int NOT NULL,
	stat_date date NOT NULL,
	mac varchar(17) NOT NULL,
	area_id bigint NOT NULL,
	PRIMARY KEY (mac, stat_date, area_id)
);
CREATE TABLE IF NOT EXISTS MacAreaRetention (
	mac varchar(17) NOT NULL,
	area_id bigint NOT NULL,
	cnt int NOT NULL,
	PRIMARY KEY (mac, area_id)
);
CREATE TABLE IF NOT EXISTS AreasIntersect (
	a_area_id bigint NOT NULL,
	b_area_id bigint NOT NULL,
	`intersect` int NOT NULL,
	stat_date date NOT NULL,
	visitors int NOT NULL,
	PRIMARY KEY (a_area_id, b_area_id, stat_date)
);
-- the hours of a day, for the hourly area statistic
CREATE TABLE IF NOT EXISTS intervals (
	num tinyint NOT NULL PRIMARY KEY
);
INSERT IGNORE INTO intervals VALUES (1),(2),(3),(4),(5),(6),(7),(8),(9),(10),(11),(12),(13),(14),(15),(16),(17),(18),(19),(20),(21),(22),(23),(24);

-- Recalculation from Mongo
CREATE TABLE IF NOT EXISTS WiFiRaw (
	MAC varchar(17) NOT NULL,
	X int NOT NULL,
	Y int NOT NULL,
	Z int NOT NULL,
	SERVER_TIME bigint NOT NULL,
	stat_date date NOT NULL,
	PRIMARY KEY (MAC, SERVER_TIME)
);
CREATE TABLE IF NOT EXISTS WiFiRawAreas (
	mac varchar(17) NOT NULL,
	server_time bigint NOT NULL,
	area_id bigint NOT NULL,
	stat_date date NOT NULL,
	PRIMARY KEY (mac, server_time, area_id)
);
CREATE TABLE IF NOT EXISTS WiFiRawAreasIntersect (
	mac varchar(17) NOT NULL,
	a_area_id bigint NOT NULL,
	b_area_id bigint NOT NULL,
	stat_date date NOT NULL,
	PRIMARY KEY (mac, a_area_id, b_area_id, stat_date)
);

-- Runs under ObjectsStatisticsWorker's lock of AreaStatTemp and AreaStatDump, after the copy.
CREATE OR REPLACE PROCEDURE cleanup_stat_temp() DELETE FROM AreaStatTemp;
-- One AreaStat row per day, hour, area and mac, recomputed from the latest stored day on.
CREATE OR REPLACE PROCEDURE aggregate_area_stat() INSERT INTO AreaStat (stat_date, stat_hour, area_id, mac, first_time, last_time, count) SELECT stat_date, HOUR(time), area_id, mac, MIN(time), MAX(time), COUNT(*) FROM AreaStatDump WHERE stat_date >= (SELECT IFNULL(MAX(stat_date), '0000-00-00') FROM AreaStat) GROUP BY stat_date, HOUR(time), area_id, mac ON DUPLICATE KEY UPDATE first_time = VALUES(first_time), last_time = VALUES(last_time), count = VALUES(count);
