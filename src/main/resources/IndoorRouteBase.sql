-- The shared database: the objects, their groups and the users of each object.
CREATE DATABASE IF NOT EXISTS IndoorRouteBase;
USE IndoorRouteBase;

CREATE TABLE IF NOT EXISTS ObjectGroups (
	ID bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	android_package varchar(255)
);

-- ObjectID also names the object's own database, loaded from object.sql.
CREATE TABLE IF NOT EXISTS ObjectsLocation (
	id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ObjectID varchar(64) NOT NULL UNIQUE,
	group_id bigint NOT NULL,
	pushes_enabled tinyint(1) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS IR_Users (
	id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
	email varchar(255) NOT NULL,
	role varchar(32) NOT NULL
);

-- object_id is ObjectsLocation.id
CREATE TABLE IF NOT EXISTS IR_UsersObjects (
	user_id bigint NOT NULL,
	object_id bigint NOT NULL,
	PRIMARY KEY (user_id, object_id)
);
