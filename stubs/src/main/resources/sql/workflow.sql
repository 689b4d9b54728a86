-- Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
-- the workflow tables, named and shaped as the project's own SQL reads them. Idempotent.
--
-- States (processes.state / activities.state):
--   process  1000000 open.running, 1000002 open.not_running.not_started
--   activity 1000001 open.not_running.not_started, 1000003 open.running, 1000005 closed.completed
-- Times (created, started, activated, laststatetime, timestamp) are epoch milliseconds.

SET client_min_messages = warning;

CREATE SEQUENCE IF NOT EXISTS wf_process_id_seq;
CREATE SEQUENCE IF NOT EXISTS wf_activity_id_seq;

-- Users (login, password for connecting, name) and positions (a position's user and its higher position).
CREATE TABLE IF NOT EXISTS users (
	id bigserial PRIMARY KEY,
	username varchar(255) NOT NULL UNIQUE,
	password varchar(255),
	firstname varchar(255),
	lastname varchar(255),
	email varchar(255)
);

CREATE TABLE IF NOT EXISTS positions (
	id bigserial PRIMARY KEY,
	name varchar(255) NOT NULL,
	username varchar(255) REFERENCES users (username) ON DELETE SET NULL,
	higherpositionid bigint REFERENCES positions (id) ON DELETE SET NULL
);

-- XPDL packages loaded from the repository folder (setting XpdlRepository); version grows on each refresh.
CREATE TABLE IF NOT EXISTS xpdlpackages (
	packageid varchar(255) PRIMARY KEY,
	name varchar(255),
	filename varchar(1000) NOT NULL,
	version integer NOT NULL DEFAULT 1,
	loaded bigint NOT NULL
);

-- Process definitions: name is '<packageid>#<processdefinitionid>'; what assignmentstable.activityprocessdefname holds.
CREATE TABLE IF NOT EXISTS processdefinitions (
	name varchar(512) PRIMARY KEY,
	packageid varchar(255) NOT NULL,
	processdefinitionid varchar(255) NOT NULL,
	processdefinitionname varchar(255),
	UNIQUE (packageid, processdefinitionid)
);

-- A definition's variables (XPDL data fields) with their initial values.
CREATE TABLE IF NOT EXISTS processdefinitionvariables (
	processdefinitionname varchar(512) NOT NULL REFERENCES processdefinitions (name) ON DELETE CASCADE,
	variableid varchar(255) NOT NULL,
	variablename varchar(255),
	initialvalue text,
	PRIMARY KEY (processdefinitionname, variableid)
);

-- A definition's activities; isstart marks those created when a process starts; performer may name a user.
CREATE TABLE IF NOT EXISTS activitydefinitions (
	processdefinitionname varchar(512) NOT NULL REFERENCES processdefinitions (name) ON DELETE CASCADE,
	activitydefinitionid varchar(255) NOT NULL,
	name varchar(255),
	performer varchar(255),
	isstart boolean NOT NULL DEFAULT false,
	PRIMARY KEY (processdefinitionname, activitydefinitionid)
);

CREATE TABLE IF NOT EXISTS processes (
	id varchar(255) PRIMARY KEY,
	name varchar(255),
	processdefinitionname varchar(512) NOT NULL REFERENCES processdefinitions (name),
	packageid varchar(255) NOT NULL,
	processdefinitionid varchar(255) NOT NULL,
	state bigint NOT NULL,
	created bigint,
	started bigint,
	laststatetime bigint,
	creator varchar(255)
);

-- Process variables as text. Those whose name (lower case) is a column of pm_idx_<processdefinitionid>
-- (processid + one text column per defined variable, created with the first process) are mirrored there.
CREATE TABLE IF NOT EXISTS processvariables (
	processid varchar(255) NOT NULL REFERENCES processes (id) ON DELETE CASCADE,
	name varchar(255) NOT NULL,
	value text,
	PRIMARY KEY (processid, name)
);

CREATE TABLE IF NOT EXISTS activities (
	id varchar(512) PRIMARY KEY,
	processid varchar(255) NOT NULL REFERENCES processes (id) ON DELETE CASCADE,
	activitydefinitionid varchar(255) NOT NULL,
	name varchar(255),
	state bigint NOT NULL,
	activated bigint,
	laststatetime bigint,
	performer varchar(255),
	action varchar(255)
);
CREATE INDEX IF NOT EXISTS activities_processid_idx ON activities (processid);

-- Assignments of open activities to users (resourceid = users.username); removed when the activity closes.
CREATE TABLE IF NOT EXISTS assignmentstable (
	id bigserial PRIMARY KEY,
	activityid varchar(512) NOT NULL REFERENCES activities (id) ON DELETE CASCADE,
	activityprocessid varchar(255) NOT NULL,
	activityprocessdefname varchar(512) NOT NULL,
	resourceid varchar(255)
);
CREATE INDEX IF NOT EXISTS assignmentstable_activityid_idx ON assignmentstable (activityid);

CREATE TABLE IF NOT EXISTS comments (
	id bigserial PRIMARY KEY,
	processid varchar(255) NOT NULL REFERENCES processes (id) ON DELETE CASCADE,
	activityid varchar(512),
	userid varchar(255),
	timestamp bigint,
	comment text
);

-- The platform's default administrator (settings DEFAULT_ADMINISTRATOR_* and SchedulerToolAgent.shark* in client.properties).
INSERT INTO users (username, password, firstname, lastname) VALUES ('admin', 'admin', 'Administrator', 'Systemu')
	ON CONFLICT (username) DO NOTHING;
