-- Stands in for the workflow platform: its core tables (plain stand-in). Applied to database plusworkflow.
-- Idempotent; see stubs/setup-db.sh.

-- (pm_actions, the archive actions of a document class, lives in archive.sql with its FK to pm_docclasses.)

-- Domain servers (com.valdador.pwfl.administration.user.Domain); the password is stored encrypted
CREATE SEQUENCE IF NOT EXISTS pm_domainservers_id_seq;
CREATE TABLE IF NOT EXISTS pm_domainservers (
    id                  bigint PRIMARY KEY DEFAULT nextval('pm_domainservers_id_seq'),
    domainname          varchar(255),
    domainserveradres   varchar(255),
    domainserverport    bigint,
    domainuser          varchar(255),
    domainuserpassword  varchar(1000),
    domainbasesearch    varchar(1000),
    usernametemplate    varchar(255)
);
