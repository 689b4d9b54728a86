-- Tabele modulu Plus E-faktura (baza platformy). Mozna uruchamiac wielokrotnie.

-- identyfikatory wiadomosci (Constants.MESSAGE_ID_SEQUENCE_NAME, opcja UseSequenceAsMessageIdGenerator)
CREATE SEQUENCE IF NOT EXISTS pm_efakt_mailid_seq;

-- szablony dostawcow (xpdl.Templates); wiersz bez pliku (file_id, path puste) to sam adres dostawcy
CREATE TABLE IF NOT EXISTS pm_efakt_templates (
	id bigserial PRIMARY KEY,
	email varchar(255) NOT NULL,
	receiving_email varchar(255),
	phrase varchar(1000),
	phrase_location varchar(20),
	priority integer NOT NULL DEFAULT 1,
	file_id bigint,
	path varchar(1000)
);
CREATE INDEX IF NOT EXISTS pm_efakt_templates_email_idx ON pm_efakt_templates (lower(email));

-- reguly obslugi zalacznikow niebedacych fakturami (attachment.Attachment)
CREATE TABLE IF NOT EXISTS pm_efakt_attachments (
	id bigserial PRIMARY KEY,
	from_email varchar(255) NOT NULL,
	detection_type varchar(50) NOT NULL,
	detection_value varchar(1000),
	action_type varchar(50) NOT NULL,
	action_value varchar(255)
);
CREATE INDEX IF NOT EXISTS pm_efakt_attachments_from_idx ON pm_efakt_attachments (from_email);

-- wiadomosci juz odczytane (SeenMails)
CREATE TABLE IF NOT EXISTS pm_efakt_seenmails (
	id bigserial PRIMARY KEY,
	message_uid varchar(1000) NOT NULL,
	email varchar(255) NOT NULL
);
CREATE INDEX IF NOT EXISTS pm_efakt_seenmails_uid_idx ON pm_efakt_seenmails (message_uid, email);

-- raporty z przetworzenia wiadomosci (report.Report)
CREATE TABLE IF NOT EXISTS pm_efakt_reports (
	id bigserial PRIMARY KEY,
	email_id varchar(1000),
	mailbox varchar(255),
	sender varchar(255),
	subject varchar(2000),
	status varchar(50),
	document_ids varchar(2000),
	non_invoices integer NOT NULL DEFAULT 0,
	process_date timestamp
);

-- licencja modulu (license.License)
CREATE TABLE IF NOT EXISTS pm_efakt_license (
	id bigserial PRIMARY KEY,
	path varchar(1000) NOT NULL,
	date_of_addition timestamp,
	checksum varchar(255)
);
