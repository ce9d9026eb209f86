-- The example object mall1 of the README, for the stand-ins: its users, areas, a due push, devices
-- of both kinds, monitor points and a few area visits of today. Load it after object.sql.
USE IndoorRouteBase;
INSERT IGNORE INTO ObjectGroups (ID, android_package) VALUES (1, 'com.example.indoor');
INSERT IGNORE INTO ObjectsLocation (ObjectID, group_id, pushes_enabled) VALUES ('mall1', 1, 1);
INSERT INTO IR_Users (email, role) VALUES ('admin1@example.com', 'sysadmin'), ('admin2@example.com', 'sysadmin'), ('guest@example.com', 'user');
INSERT IGNORE INTO IR_UsersObjects SELECT u.id, o.id FROM IR_Users u, ObjectsLocation o WHERE o.ObjectID = 'mall1' AND u.email LIKE '%@example.com';

USE mall1;
INSERT INTO Areas (id, z, Poly) VALUES (1, 1, GeomFromText('POLYGON((0 0,100 0,100 100,0 100,0 0))')), (2, 1, GeomFromText('POLYGON((50 0,150 0,150 100,50 100,50 0))'));
INSERT INTO PushesPeriod VALUES (1, 0);
INSERT INTO Scopes (ID, query) VALUES (1, 'select uuid from APNS');
INSERT INTO PUSHES (text, number, scope_id, push_period, valid_from, valid_until, time_from, time_until) VALUES ('Sale on floor 1', 3, 1, 1, current_date(), current_date() + INTERVAL 30 DAY, '00:00:00', '23:59:59');
INSERT INTO APNS (uuid, token, OS) VALUES ('u1', '0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef', 'IOS'), ('u2', 'APA91bH_example-token', 'A'), ('u3', 'refused token!', 'A');
INSERT INTO MonitorPoints (ID, IP, state, last_update) VALUES (1, '192.0.2.1', 0, now()), (2, '192.0.2.2', 1, now());
INSERT INTO AreaStatTemp VALUES ('00:11:22:33:44:01', current_date() + INTERVAL 10 HOUR, 1, current_date()), ('00:11:22:33:44:01', current_date() + INTERVAL 11 HOUR, 2, current_date()), ('00:11:22:33:44:02', current_date() + INTERVAL 10 HOUR, 2, current_date());
