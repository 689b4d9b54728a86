-- Stand-in for the customer's ERP database "Movex" (M3): the real one is a Microsoft SQL Server
-- that can't be had, so this PostgreSQL database (movex) holds the tables and columns that the
-- customer's code (com.valdador.client) and its P0009.* queries (client.properties) read. Numbers that M3
-- keeps as decimals (dates yyyyMMdd, times HHmmss, company, voucher and status numbers) stay
-- numeric here; texts are varchar. Idempotent: applied by stubs/setup-db.sh to database movex.

-- Supplier invoice ledger (closing of e-invoice tasks, invoice data for UpdateTemporaryM3Table)
CREATE TABLE IF NOT EXISTS fpledg (
	epcono numeric(3) NOT NULL DEFAULT 1,     -- company
	epdivi varchar(3) NOT NULL DEFAULT '',    -- division
	epvono numeric(8) NOT NULL,               -- voucher (journal) number
	epsuno varchar(10) NOT NULL DEFAULT '',   -- supplier number
	epsino varchar(24) NOT NULL DEFAULT '',   -- supplier invoice number
	epivdt numeric(8) NOT NULL DEFAULT 0,     -- invoice date yyyyMMdd
	epcucd varchar(3) NOT NULL DEFAULT '',    -- currency
	epcuam numeric(15,2) NOT NULL DEFAULT 0,  -- gross amount
	epvtam numeric(15,2) NOT NULL DEFAULT 0,  -- VAT amount
	eppuno varchar(10) NOT NULL DEFAULT '',   -- purchase order number
	eptepy varchar(3) NOT NULL DEFAULT '',    -- payment terms
	epresp varchar(10) NOT NULL DEFAULT '',   -- responsible user
	eprgdt numeric(8) NOT NULL DEFAULT 0,     -- entry date yyyyMMdd
	eprgtm numeric(6) NOT NULL DEFAULT 0      -- entry time HHmmss
);
CREATE INDEX IF NOT EXISTS fpledg_invoice_idx ON fpledg (epcono, epdivi, epsuno, epsino, epivdt);

-- General ledger (accounting of an invoice, MovexDataMethods.getAccountigForInvoices)
CREATE TABLE IF NOT EXISTS fgledg (
	egcono numeric(3) NOT NULL DEFAULT 1,
	egdivi varchar(3) NOT NULL DEFAULT '',
	egvono numeric(8) NOT NULL,               -- voucher number
	egacdt numeric(8) NOT NULL DEFAULT 0,     -- accounting date yyyyMMdd
	egait1 varchar(8) NOT NULL DEFAULT '',    -- accounting dimensions 1-7
	egait2 varchar(8) NOT NULL DEFAULT '',
	egait3 varchar(8) NOT NULL DEFAULT '',
	egait4 varchar(8) NOT NULL DEFAULT '',
	egait5 varchar(8) NOT NULL DEFAULT '',
	egait6 varchar(8) NOT NULL DEFAULT '',
	egait7 varchar(8) NOT NULL DEFAULT '',
	egvtxt varchar(40) NOT NULL DEFAULT '',   -- voucher text
	egvtcd numeric(2) NOT NULL DEFAULT 0,     -- VAT code
	egacam numeric(15,2) NOT NULL DEFAULT 0,  -- amount
	egdbcr varchar(1) NOT NULL DEFAULT ''     -- D / C
);
CREATE INDEX IF NOT EXISTS fgledg_vono_idx ON fgledg (egcono, egdivi, egvono);

-- Supplier master, address, supplier data, bank accounts
CREATE TABLE IF NOT EXISTS cidmas (
	idcono numeric(3) NOT NULL DEFAULT 1,
	idsuno varchar(10) NOT NULL,              -- supplier number
	idsunm varchar(36) NOT NULL DEFAULT '',   -- name
	idsuty numeric(1) NOT NULL DEFAULT 0,     -- supplier type
	idcscd varchar(3) NOT NULL DEFAULT '',    -- country
	idvrno varchar(16) NOT NULL DEFAULT '',   -- VAT number (NIP)
	idphno varchar(16) NOT NULL DEFAULT '',   -- phone
	idtfno varchar(16) NOT NULL DEFAULT '',   -- fax
	idstat numeric(2) NOT NULL DEFAULT 20,    -- status (90 = blocked)
	PRIMARY KEY (idcono, idsuno)
);

CREATE TABLE IF NOT EXISTS cidadr (
	sacono numeric(3) NOT NULL DEFAULT 1,
	sasuno varchar(10) NOT NULL,
	saadr2 varchar(36) NOT NULL DEFAULT '',   -- street
	saadr3 varchar(36) NOT NULL DEFAULT '',   -- "postcode city"
	saadr4 varchar(36) NOT NULL DEFAULT '',   -- country
	PRIMARY KEY (sacono, sasuno)
);

CREATE TABLE IF NOT EXISTS cidven (
	iicono numeric(3) NOT NULL DEFAULT 1,
	iisuno varchar(10) NOT NULL,
	iipyme varchar(3) NOT NULL DEFAULT '',    -- payment method
	iitepy varchar(3) NOT NULL DEFAULT '',    -- payment terms
	PRIMARY KEY (iicono, iisuno)
);

CREATE TABLE IF NOT EXISTS cbanac (
	bccono numeric(3) NOT NULL DEFAULT 1,
	bcbktp numeric(1) NOT NULL DEFAULT 3,     -- 3 = supplier account
	bcacho varchar(10) NOT NULL,              -- account holder (supplier number)
	bcbaf3 varchar(34) NOT NULL DEFAULT ''    -- bank account number
);
CREATE INDEX IF NOT EXISTS cbanac_acho_idx ON cbanac (bcacho);

-- Customer master
CREATE TABLE IF NOT EXISTS ocusma (
	okcono numeric(3) NOT NULL DEFAULT 1,
	okcuno varchar(10) NOT NULL,
	okcunm varchar(36) NOT NULL DEFAULT '',
	okcutp numeric(1) NOT NULL DEFAULT 0,     -- customer type
	okcscd varchar(3) NOT NULL DEFAULT '',
	okvrno varchar(16) NOT NULL DEFAULT '',
	okphno varchar(16) NOT NULL DEFAULT '',
	okphn2 varchar(16) NOT NULL DEFAULT '',
	okcua2 varchar(36) NOT NULL DEFAULT '',
	okcua3 varchar(36) NOT NULL DEFAULT '',
	okcua4 varchar(36) NOT NULL DEFAULT '',
	okpycd varchar(3) NOT NULL DEFAULT '',
	oktepy varchar(3) NOT NULL DEFAULT '',
	okstat numeric(2) NOT NULL DEFAULT 20,
	PRIMARY KEY (okcono, okcuno)
);

-- Purchase order head (buyer, P0009.Zapytanie)
CREATE TABLE IF NOT EXISTS mphead (
	iacono numeric(3) NOT NULL DEFAULT 1,
	iapuno varchar(10) NOT NULL,
	iasuno varchar(10) NOT NULL DEFAULT '',
	iabuye varchar(10) NOT NULL DEFAULT '',   -- buyer
	PRIMARY KEY (iacono, iapuno)
);

-- Purchase order lines and item master (P0009.ZapytaniePz)
CREATE TABLE IF NOT EXISTS mpline (
	ibcono numeric(3) NOT NULL DEFAULT 1,
	ibpuno varchar(10) NOT NULL,
	ibpnli numeric(5) NOT NULL,               -- line number
	ibitno varchar(15) NOT NULL DEFAULT '',   -- item number
	ibpuun varchar(3) NOT NULL DEFAULT '',    -- purchase unit
	ibpupr numeric(17,6) NOT NULL DEFAULT 0,  -- unit price
	PRIMARY KEY (ibcono, ibpuno, ibpnli)
);

CREATE TABLE IF NOT EXISTS mitmas (
	mmcono numeric(3) NOT NULL DEFAULT 1,
	mmitno varchar(15) NOT NULL,
	mmitds varchar(60) NOT NULL DEFAULT '',   -- item name
	mmcfi3 varchar(40) NOT NULL DEFAULT '',   -- FSC information
	PRIMARY KEY (mmcono, mmitno)
);

-- Goods receipts of purchase order lines: one PZ (receiving number) per receipt
CREATE TABLE IF NOT EXISTS mplind (
	iccono numeric(3) NOT NULL DEFAULT 1,
	icrepn numeric(10) NOT NULL,              -- receiving number (PZ)
	icpuno varchar(10) NOT NULL,
	icpnli numeric(5) NOT NULL,
	icsuno varchar(10) NOT NULL DEFAULT '',
	icitno varchar(15) NOT NULL DEFAULT '',
	icsudo varchar(20) NOT NULL DEFAULT '',   -- delivery note (transport document)
	icrpqa numeric(15,6) NOT NULL DEFAULT 0,  -- received quantity
	iccawe numeric(15,6) NOT NULL DEFAULT 0,  -- received weight
	icresp varchar(10) NOT NULL DEFAULT '',   -- receiving user
	ictrdt numeric(8) NOT NULL DEFAULT 0,     -- transaction date yyyyMMdd
	icrgdt numeric(8) NOT NULL DEFAULT 0,     -- entry date yyyyMMdd
	icrgtm numeric(6) NOT NULL DEFAULT 0      -- entry time HHmmss
);
CREATE INDEX IF NOT EXISTS mplind_rg_idx ON mplind (iccono, icrgdt, icrgtm);
