-- The customer's own tables in the platform database (plusworkflow). Idempotent: applied by
-- stubs/setup-db.sh after the platform's, archive's, workflow's and module's schemas.

SET client_min_messages = warning;

-- Contractors copied from Movex by DownloadContractorsFromMovex: one row per bank account,
-- replaced per typ ('SUPPLIER' / 'CUSTOMER') on each run.
CREATE TABLE IF NOT EXISTS pm_custom_kontrahenci (
	id bigserial PRIMARY KEY,
	typ_kontrahenta varchar(10),
	nr_kontrahenta varchar(20),
	nazwa_kontrahenta varchar(255),
	kod_kraju varchar(10),
	nip varchar(30),
	nr_telefonu varchar(40),
	nr_fax varchar(40),
	ulica varchar(255),
	miasto varchar(255),
	kraj varchar(255),
	metoda_platnosci varchar(10),
	termin_platnosci varchar(10),
	nr_konta varchar(50),
	waluta_konta varchar(3),
	typ varchar(10)
);
CREATE INDEX IF NOT EXISTS pm_custom_kontrahenci_nr_idx ON pm_custom_kontrahenci (nr_kontrahenta);
CREATE INDEX IF NOT EXISTS pm_custom_kontrahenci_typ_idx ON pm_custom_kontrahenci (typ);

-- Verification data per supplier (ProcessProvidersCardIndexes creates it the same way when missing).
CREATE TABLE IF NOT EXISTS pm_cust_contractor_verification_data (
	id bigserial NOT NULL,
	nr_kontrahenta character varying(255) NOT NULL,
	odpowiedzialny character varying(255) NOT NULL,
	data_ostatniej_weryfikacji character varying(10) NOT NULL,
	czestotliwosc_weryfikacji integer NOT NULL,
	jednorazowy integer NOT NULL,
	status character varying(255) NOT NULL,
	CONSTRAINT pm_cust_contractor_verification_data_pkey PRIMARY KEY (id)
);

-- PZ numbers still present in Movex (AutomaticMSSQLPzImporting.changeStateForDeletedPZ,
-- filled by P0009.ZapytanieNrPzInsertTempTable, read by P0009.ZapytanieAktualizacjiPz).
CREATE TABLE IF NOT EXISTS pm_cust_temp_pz (
	nr_pz varchar(20) NOT NULL
);

-- Invoice data copied from Movex by UpdateTemporaryM3Table (MovexDataTable.hbm.xml).
CREATE TABLE IF NOT EXISTS pm_cust_movex_data (
	id bigserial PRIMARY KEY,
	nrdziennika varchar(20),
	nrdostawcy varchar(20),
	odpowiedzialny varchar(50),
	nrfaktury varchar(50),
	nazwadostawcy varchar(255),
	nip varchar(30),
	nrkonta varchar(50),
	kupujacy varchar(50),
	nrzamzakupu varchar(20),
	terminzaplaty varchar(10),
	kwotanetto varchar(30),
	datafaktury varchar(10),
	waluta varchar(3)
);
CREATE INDEX IF NOT EXISTS pm_cust_movex_data_nr_idx ON pm_cust_movex_data (nrdziennika);
