-- Stand-in schema of the platform's and the finance base-data module's tables.
-- A column that references another entity says so in its comment: ref:<entity>.

CREATE TABLE IF NOT EXISTS bos_entityobject (
    id VARCHAR(100) PRIMARY KEY,
    number VARCHAR(100),
    name VARCHAR(200)
);

-- the platform's entities that an assist type or a common assist can name as its value source
MERGE INTO bos_entityobject (id, number, name) KEY (id) VALUES ('bos_org', 'bos_org', '组织'),
    ('bos_assistantdata_detail', 'bos_assistantdata_detail', '辅助资料'), ('bd_customer', 'bd_customer', '客户');

-- an org is its own master (masterid, as base data has)
CREATE TABLE IF NOT EXISTS bos_org (
    id BIGINT PRIMARY KEY,
    masterid BIGINT GENERATED ALWAYS AS (id),
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bd_accountbookstype (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    accounttype VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS bd_periodtype (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

-- ids order chronologically
CREATE TABLE IF NOT EXISTS bd_period (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    periodtype BIGINT COMMENT 'ref:bd_periodtype',
    periodyear INT,
    periodnumber INT,
    isadjustperiod BOOLEAN DEFAULT FALSE,
    begindate DATE,
    enddate DATE
);

CREATE TABLE IF NOT EXISTS bd_accounttable (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

-- accounts of an account table, a tree: longnumber joins the numbers from the root with '_'
CREATE TABLE IF NOT EXISTS bd_accountview (
    id BIGINT PRIMARY KEY,
    masterid BIGINT,
    number VARCHAR(50),
    name VARCHAR(200),
    longnumber VARCHAR(500),
    accounttable BIGINT COMMENT 'ref:bd_accounttable',
    parent BIGINT COMMENT 'ref:bd_accountview',
    "LEVEL" INT,
    isleaf BOOLEAN,
    isspecial BOOLEAN DEFAULT FALSE,
    -- nocurrency: local only; descurrency: the currencies of currencyentry; else all currencies
    acctcurrency VARCHAR(20) DEFAULT 'allcurrency',
    isassist BOOLEAN DEFAULT FALSE,
    isqty BOOLEAN DEFAULT FALSE,
    accheck BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS bd_accountview_currencyentry (
    id BIGINT PRIMARY KEY,
    parentid BIGINT,
    seq INT,
    currency BIGINT COMMENT 'ref:bd_currency'
);

CREATE TABLE IF NOT EXISTS bd_currency (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    amtprecision INT DEFAULT 2
);

CREATE TABLE IF NOT EXISTS bd_exratetable (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

-- exchange rates of a table from the effective date on: orgcur (original) to cur (local);
-- quotetype 0 direct (local = original * rate), 1 indirect (local = original / rate)
CREATE TABLE IF NOT EXISTS bd_exrate (
    id BIGINT PRIMARY KEY,
    exratetable BIGINT COMMENT 'ref:bd_exratetable',
    orgcur BIGINT COMMENT 'ref:bd_currency',
    cur BIGINT COMMENT 'ref:bd_currency',
    excval DECIMAL(23, 10),
    quotetype VARCHAR(10) DEFAULT '0',
    effectdate DATE
);

CREATE TABLE IF NOT EXISTS bd_measureunits (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    -- rounding of quantities: 2 down, 3 up, else half up
    precisionaccount VARCHAR(10),
    precision INT DEFAULT 2
);

CREATE TABLE IF NOT EXISTS bos_assistantdatagroup (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bos_assistantdata_detail (
    id BIGINT PRIMARY KEY,
    masterid BIGINT,
    number VARCHAR(50),
    name VARCHAR(200),
    "GROUP" BIGINT COMMENT 'ref:bos_assistantdatagroup'
);

-- assist dimension types: valuetype 1 = base data of valuesource, 2 = assistant data of assistanttype
CREATE TABLE IF NOT EXISTS bd_asstacttype (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    flexfield VARCHAR(50),
    flexid BIGINT,
    valuetype VARCHAR(10),
    valuesource VARCHAR(100) COMMENT 'ref:bos_entityobject',
    assistanttype BIGINT COMMENT 'ref:bos_assistantdatagroup'
);

CREATE TABLE IF NOT EXISTS bd_comassist (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    valuesource VARCHAR(100) COMMENT 'ref:bos_entityobject',
    assistanttype BIGINT COMMENT 'ref:bos_assistantdatagroup'
);

-- a base-data entity with classification: standards, a group tree and the values in each group
CREATE TABLE IF NOT EXISTS bd_customer (
    id BIGINT PRIMARY KEY,
    masterid BIGINT,
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bd_customergroupstandard (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bd_customergroup (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    parent BIGINT COMMENT 'ref:bd_customergroup',
    isleaf BOOLEAN
);

CREATE TABLE IF NOT EXISTS bd_customergroupdetail (
    id BIGINT PRIMARY KEY,
    "GROUP" BIGINT COMMENT 'ref:bd_customergroup',
    standard BIGINT COMMENT 'ref:bd_customergroupstandard',
    customer BIGINT COMMENT 'ref:bd_customer'
);

-- the common assists of an org and book type: field comassist<seq> holds the common assist
CREATE TABLE IF NOT EXISTS bd_comassistconfig (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    booktype BIGINT COMMENT 'ref:bd_accountbookstype',
    seq INT,
    comassist BIGINT COMMENT 'ref:bd_comassist'
);

CREATE TABLE IF NOT EXISTS bos_user (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bd_vouchertype (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bd_sourcesys (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

-- flex properties: the entity that the values of each flex field come from
CREATE OR REPLACE VIEW t_bas_flex_property AS
    SELECT flexfield AS fflexfield, CASE WHEN valuetype = '2' THEN 'bos_assistantdata_detail' ELSE valuesource END AS fvaluesource
    FROM bd_asstacttype;

-- open API configurations: the business object, and the response body fields (a tree by pid)
CREATE TABLE IF NOT EXISTS open_rest_api (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    app VARCHAR(50),
    bizobject VARCHAR(100) COMMENT 'ref:bos_entityobject',
    operation_number VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS open_rest_api_open_rest_resp_body (
    id BIGINT PRIMARY KEY,
    parentid BIGINT,
    seq INT,
    pid BIGINT,
    resp_body_name VARCHAR(100),
    resp_body_full_name VARCHAR(500)
);

-- operation definitions: each row requires field = requirevalue (else the object fails with the
-- message) and, when setvalue is given, sets field = setvalue once every row's requirement holds
CREATE TABLE IF NOT EXISTS bos_entityoperation (
    id BIGINT PRIMARY KEY,
    entity VARCHAR(100),
    operation VARCHAR(50),
    name VARCHAR(200),
    field VARCHAR(50),
    requirevalue VARCHAR(50),
    setvalue VARCHAR(50),
    message VARCHAR(500)
);

-- the assist dimensions that an account is kept by (entry of bd_accountview)
CREATE TABLE IF NOT EXISTS bd_accountview_checkitementry (
    id BIGINT PRIMARY KEY,
    parentid BIGINT,
    seq INT,
    asstactitem BIGINT COMMENT 'ref:bd_asstacttype',
    enaccheck BOOLEAN DEFAULT FALSE
);

CREATE OR REPLACE VIEW T_BD_Account AS
    SELECT id AS fid, number AS fnumber, accounttable AS faccounttableid FROM bd_accountview;

CREATE OR REPLACE VIEW T_BD_AccountAsstActItem AS
    SELECT parentid AS fid, asstactitem AS fasstactitemid FROM bd_accountview_checkitementry;
