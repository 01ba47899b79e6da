-- Schema of the general ledger's own tables.
-- A column that references another entity says so in its comment: ref:<entity>.

-- the GL book of an org and book type, which uses its account table from startperiod on
CREATE TABLE IF NOT EXISTS gl_accountbook (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    bookstype BIGINT COMMENT 'ref:bd_accountbookstype',
    periodtype BIGINT COMMENT 'ref:bd_periodtype',
    accounttable BIGINT COMMENT 'ref:bd_accounttable',
    startperiod BIGINT COMMENT 'ref:bd_period',
    curperiod BIGINT COMMENT 'ref:bd_period',
    basecurrency BIGINT COMMENT 'ref:bd_currency',
    exratetable BIGINT COMMENT 'ref:bd_exratetable',
    -- cash flow kept in original currency from this date on; null: off
    cforicurdate DATE
);

-- assist groups: one row for each dimension (flex field) of a group
CREATE TABLE IF NOT EXISTS gl_assist_bd (
    id BIGINT PRIMARY KEY,
    hg BIGINT,
    asstype VARCHAR(50),
    assval BIGINT
);

-- balances: a row holds from period up to, not including, endperiod (99999999999 while it still
-- holds); begin/debit/credit are those of its own period, yeardebit/yearcredit the year's up to
-- it, end its closing balance; pldebitlocal/plcreditlocal the profit-and-loss transfer's part
CREATE TABLE IF NOT EXISTS gl_balance (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    booktype BIGINT COMMENT 'ref:bd_accountbookstype',
    accounttable BIGINT COMMENT 'ref:bd_accounttable',
    account BIGINT COMMENT 'ref:bd_accountview',
    assgrp BIGINT DEFAULT 0,
    currency BIGINT COMMENT 'ref:bd_currency',
    measureunit BIGINT DEFAULT 0 COMMENT 'ref:bd_measureunits',
    comassist1 BIGINT DEFAULT 0,
    comassist2 BIGINT DEFAULT 0,
    comassist3 BIGINT DEFAULT 0,
    period BIGINT COMMENT 'ref:bd_period',
    endperiod BIGINT DEFAULT 99999999999 COMMENT 'ref:bd_period',
    beginlocal DECIMAL(23, 2) DEFAULT 0,
    debitlocal DECIMAL(23, 2) DEFAULT 0,
    creditlocal DECIMAL(23, 2) DEFAULT 0,
    yeardebitlocal DECIMAL(23, 2) DEFAULT 0,
    yearcreditlocal DECIMAL(23, 2) DEFAULT 0,
    endlocal DECIMAL(23, 2) DEFAULT 0,
    beginfor DECIMAL(23, 2) DEFAULT 0,
    debitfor DECIMAL(23, 2) DEFAULT 0,
    creditfor DECIMAL(23, 2) DEFAULT 0,
    yeardebitfor DECIMAL(23, 2) DEFAULT 0,
    yearcreditfor DECIMAL(23, 2) DEFAULT 0,
    endfor DECIMAL(23, 2) DEFAULT 0,
    beginqty DECIMAL(23, 4) DEFAULT 0,
    debitqty DECIMAL(23, 4) DEFAULT 0,
    creditqty DECIMAL(23, 4) DEFAULT 0,
    yeardebitqty DECIMAL(23, 4) DEFAULT 0,
    yearcreditqty DECIMAL(23, 4) DEFAULT 0,
    endqty DECIMAL(23, 4) DEFAULT 0,
    pldebitlocal DECIMAL(23, 2) DEFAULT 0,
    plcreditlocal DECIMAL(23, 2) DEFAULT 0
);

CREATE TABLE IF NOT EXISTS gl_cashflowitem (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

-- an assist group as an entity: its value lists its dimensions, flex:value, by flex
CREATE OR REPLACE VIEW gl_assistgroup AS
    SELECT hg AS id, LISTAGG(asstype || ':' || assval, ',') WITHIN GROUP (ORDER BY asstype) AS "VALUE"
    FROM gl_assist_bd GROUP BY hg;

CREATE TABLE IF NOT EXISTS gl_voucher (
    id BIGINT PRIMARY KEY,
    billno VARCHAR(50),
    bookeddate DATE,
    description VARCHAR(500),
    org BIGINT COMMENT 'ref:bos_org',
    booktype BIGINT COMMENT 'ref:bd_accountbookstype',
    period BIGINT COMMENT 'ref:bd_period',
    vouchertype BIGINT COMMENT 'ref:bd_vouchertype',
    submitter BIGINT COMMENT 'ref:bos_user',
    sourcesys BIGINT COMMENT 'ref:bd_sourcesys',
    -- A saved, B submitted, C audited
    billstatus CHAR(1) DEFAULT 'A',
    ispost BOOLEAN DEFAULT FALSE,
    ischeck BOOLEAN DEFAULT FALSE
);

-- voucher entries; comassist<n> holds an id of the entity of the book's n-th common assist
CREATE TABLE IF NOT EXISTS gl_voucher_entries (
    id BIGINT PRIMARY KEY,
    parentid BIGINT,
    seq INT,
    edescription VARCHAR(500),
    account BIGINT COMMENT 'ref:bd_accountview',
    assgrp BIGINT DEFAULT 0 COMMENT 'ref:gl_assistgroup',
    descassgrp BIGINT DEFAULT 0 COMMENT 'ref:gl_assistgroup',
    currency BIGINT COMMENT 'ref:bd_currency',
    -- 1 debit, -1 credit
    entrydc VARCHAR(2),
    ebizdate DATE,
    localrate DECIMAL(23, 10) DEFAULT 1,
    debitori DECIMAL(23, 2) DEFAULT 0,
    creditori DECIMAL(23, 2) DEFAULT 0,
    debitlocal DECIMAL(23, 2) DEFAULT 0,
    creditlocal DECIMAL(23, 2) DEFAULT 0,
    expiredate DATE,
    businessnum VARCHAR(100),
    biznumrecord VARCHAR(100),
    price DECIMAL(23, 10),
    quantity DECIMAL(23, 10),
    measureunit BIGINT DEFAULT 0 COMMENT 'ref:bd_measureunits',
    eorg BIGINT COMMENT 'ref:bos_org',
    eperiod BIGINT COMMENT 'ref:bd_period',
    maincfitem BIGINT DEFAULT 0 COMMENT 'ref:gl_cashflowitem',
    maincfassgrp BIGINT DEFAULT 0,
    maincfamount DECIMAL(23, 2) DEFAULT 0,
    maincfcurrency BIGINT DEFAULT 0 COMMENT 'ref:bd_currency',
    maincforiamount DECIMAL(23, 2) DEFAULT 0,
    suppcfitem BIGINT DEFAULT 0 COMMENT 'ref:gl_cashflowitem',
    suppcfamount DECIMAL(23, 2) DEFAULT 0,
    suppcforiamount DECIMAL(23, 2) DEFAULT 0,
    comassist1 BIGINT DEFAULT 0,
    comassist2 BIGINT DEFAULT 0,
    comassist3 BIGINT DEFAULT 0
);

CREATE OR REPLACE VIEW t_gl_voucherentry AS
    SELECT id AS fentryid, parentid AS fid, comassist1 AS fcomassist1id, comassist2 AS fcomassist2id, comassist3 AS fcomassist3id
    FROM gl_voucher_entries;

-- periods before a book's current period that are opened again
CREATE TABLE IF NOT EXISTS gl_openedperiod (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    booktype BIGINT COMMENT 'ref:bd_accountbookstype',
    period BIGINT COMMENT 'ref:bd_period'
);

-- current-account items: the outstanding amount (debit positive) of each item by its business date
CREATE TABLE IF NOT EXISTS gl_acccurrent (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    booktype BIGINT COMMENT 'ref:bd_accountbookstype',
    account BIGINT COMMENT 'ref:bd_accountview',
    assgrp BIGINT DEFAULT 0,
    currency BIGINT COMMENT 'ref:bd_currency',
    bizdate DATE,
    amountlocal DECIMAL(23, 2) DEFAULT 0,
    amountfor DECIMAL(23, 2) DEFAULT 0
);

-- cash-flow amounts of a period by cash-flow item
CREATE TABLE IF NOT EXISTS gl_cashflow (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    booktype BIGINT COMMENT 'ref:bd_accountbookstype',
    period BIGINT COMMENT 'ref:bd_period',
    cfitem BIGINT COMMENT 'ref:gl_cashflowitem',
    assgrp BIGINT DEFAULT 0,
    currency BIGINT COMMENT 'ref:bd_currency',
    amountlocal DECIMAL(23, 2) DEFAULT 0,
    amountfor DECIMAL(23, 2) DEFAULT 0
);

-- vouchers synchronised to another tenant: one row for each source voucher (id)
CREATE TABLE IF NOT EXISTS gl_voucher_synrelation (
    id BIGINT PRIMARY KEY,
    targetvoucherid BIGINT,
    sourcetenant VARCHAR(100),
    sourceaccount VARCHAR(100),
    targettenant VARCHAR(100),
    targetaccount VARCHAR(100)
);
