-- Schema of the general ledger's own tables.
-- A column that references another entity says so in its comment: ref:<entity>.

CREATE TABLE IF NOT EXISTS gl_accountbook (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'ref:bos_org',
    bookstype BIGINT COMMENT 'ref:bd_accountbookstype',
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
