-- Stand-in schema of the platform's and the finance base-data module's tables.
-- A column that references another entity says so in its comment: ref:<entity>.

CREATE TABLE IF NOT EXISTS bos_org (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS bd_accountbookstype (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200),
    accounttype VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS bd_comassist (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(200)
);
