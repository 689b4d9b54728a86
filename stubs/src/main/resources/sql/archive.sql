-- Stands in for the workflow platform's archive schema (plain stand-in: the platform itself cannot be had).
-- Applied to database plusworkflow by stubs/setup-db.sh; idempotent.
--
-- Layout:
--   pm_docclasses        (id, docclassname, description)                 document classes
--   pm_docclassindexes   (id, docclassid, indexname, indextype)          indexes of a class; indextype is
--                        string | integer | float | date (anything else is kept as text)
--   pm_documents         (id, docclassid, description, username, createdate)
--   pm_files             (id, documentid, filename, path, version, filesize, username, createdate)
--                        path is relative to the setting ArchiveDirectory; the newest version is the current file
--   pm_idx000<classId>   (documentid, idx000<indexId> ...)               index values, one row per document
--   pm_docprocess        (id, documentid, fileid, processid, activityid, username, attachdate)
--                        documents attached to processes / activities
--   pm_actions           (id, actionname, actionsource, actiontype, actionvalue, actionvalue2, docclassid)
--                        archive actions (the DocumentClassAction entity)
--   pm_processdata       (packageid, processid, datakey, datavalue)      DBManagement.GetProcessData/saveProcessData
--
-- Defining a class with indexes is a plain insert; triggers keep pm_idx000<classId> in step:
--   INSERT INTO pm_docclasses (docclassname) VALUES ('Faktury') RETURNING id;                  -- creates pm_idx000<id>
--   INSERT INTO pm_docclassindexes (docclassid, indexname, indextype) VALUES (<id>, 'Nr', 'string') RETURNING id;
--                                                                                             -- adds column idx000<indexId>
--   INSERT INTO pm_actions (actionname, actionsource, actiontype, actionvalue, docclassid)
--          VALUES ('dolacz', 'newDocumentInArchive', 'runScript', '<DocumentEventHandler class>', <id>);
-- Deleting the class row removes its indexes, documents, files' rows, links, actions and its pm_idx000<id> table
-- (files on disk stay).

SET client_min_messages = warning;

CREATE TABLE IF NOT EXISTS pm_docclasses (
	id bigserial PRIMARY KEY,
	docclassname varchar(255) NOT NULL UNIQUE,
	description varchar(1000)
);

CREATE TABLE IF NOT EXISTS pm_docclassindexes (
	id bigserial PRIMARY KEY,
	docclassid bigint NOT NULL REFERENCES pm_docclasses(id) ON DELETE CASCADE,
	indexname varchar(255) NOT NULL,
	indextype varchar(30) NOT NULL DEFAULT 'string',
	UNIQUE (docclassid, indexname)
);

CREATE TABLE IF NOT EXISTS pm_documents (
	id bigserial PRIMARY KEY,
	docclassid bigint NOT NULL REFERENCES pm_docclasses(id) ON DELETE CASCADE,
	description varchar(1000),
	username varchar(255),
	createdate timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS pm_files (
	id bigserial PRIMARY KEY,
	documentid bigint NOT NULL REFERENCES pm_documents(id) ON DELETE CASCADE,
	filename varchar(1000) NOT NULL,
	path varchar(2000),
	version integer NOT NULL DEFAULT 1,
	filesize bigint,
	username varchar(255),
	createdate timestamp NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS pm_docprocess (
	id bigserial PRIMARY KEY,
	documentid bigint NOT NULL REFERENCES pm_documents(id) ON DELETE CASCADE,
	fileid bigint NOT NULL REFERENCES pm_files(id) ON DELETE CASCADE,
	processid varchar(255) NOT NULL,
	activityid varchar(255),
	username varchar(255),
	attachdate timestamp NOT NULL DEFAULT now()
);

-- HibernateUtil takes the sequence's own step (increment_size_mismatch_strategy FIX).
CREATE SEQUENCE IF NOT EXISTS pm_actions_id_seq;

CREATE TABLE IF NOT EXISTS pm_actions (
	id bigint PRIMARY KEY DEFAULT nextval('pm_actions_id_seq'),
	actionname varchar(255),
	actionsource varchar(100),
	actiontype varchar(100),
	actionvalue varchar(2000),
	actionvalue2 varchar(2000),
	docclassid bigint REFERENCES pm_docclasses(id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS pm_processdata (
	packageid varchar(255) NOT NULL,
	processid varchar(255) NOT NULL,
	datakey varchar(255) NOT NULL,
	datavalue text,
	PRIMARY KEY (packageid, processid, datakey)
);

-- Column type of an index type.
CREATE OR REPLACE FUNCTION pm_idx_column_type(indextype varchar) RETURNS varchar AS $$
	SELECT CASE lower(indextype)
		WHEN 'integer' THEN 'bigint'
		WHEN 'float' THEN 'double precision'
		WHEN 'date' THEN 'date'
		ELSE 'text' END;
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION pm_docclass_created() RETURNS trigger AS $$
BEGIN
	EXECUTE format('CREATE TABLE IF NOT EXISTS %I (documentid bigint PRIMARY KEY REFERENCES pm_documents(id) ON DELETE CASCADE)',
		'pm_idx000' || NEW.id);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION pm_docclass_deleted() RETURNS trigger AS $$
BEGIN
	EXECUTE format('DROP TABLE IF EXISTS %I', 'pm_idx000' || OLD.id);
	RETURN OLD;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION pm_docclassindex_created() RETURNS trigger AS $$
BEGIN
	IF to_regclass('pm_idx000' || NEW.docclassid) IS NULL THEN
		EXECUTE format('CREATE TABLE %I (documentid bigint PRIMARY KEY REFERENCES pm_documents(id) ON DELETE CASCADE)',
			'pm_idx000' || NEW.docclassid);
	END IF;
	EXECUTE format('ALTER TABLE %I ADD COLUMN IF NOT EXISTS %I ' || pm_idx_column_type(NEW.indextype),
		'pm_idx000' || NEW.docclassid, 'idx000' || NEW.id);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION pm_docclassindex_deleted() RETURNS trigger AS $$
BEGIN
	EXECUTE format('ALTER TABLE IF EXISTS %I DROP COLUMN IF EXISTS %I', 'pm_idx000' || OLD.docclassid, 'idx000' || OLD.id);
	RETURN OLD;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS pm_docclasses_ai ON pm_docclasses;
CREATE TRIGGER pm_docclasses_ai AFTER INSERT ON pm_docclasses FOR EACH ROW EXECUTE FUNCTION pm_docclass_created();
DROP TRIGGER IF EXISTS pm_docclasses_ad ON pm_docclasses;
CREATE TRIGGER pm_docclasses_ad AFTER DELETE ON pm_docclasses FOR EACH ROW EXECUTE FUNCTION pm_docclass_deleted();
DROP TRIGGER IF EXISTS pm_docclassindexes_ai ON pm_docclassindexes;
CREATE TRIGGER pm_docclassindexes_ai AFTER INSERT ON pm_docclassindexes FOR EACH ROW EXECUTE FUNCTION pm_docclassindex_created();
DROP TRIGGER IF EXISTS pm_docclassindexes_ad ON pm_docclassindexes;
CREATE TRIGGER pm_docclassindexes_ad AFTER DELETE ON pm_docclassindexes FOR EACH ROW EXECUTE FUNCTION pm_docclassindex_deleted();
